/*
 * Records a single outcome under one lock and tells queued listeners once it is set. Every add
 * method wraps the caller's listener in a holder that is itself an OnCompleteListener, so one list
 * serves success, failure, cancel and continuation listeners alike. continueWith and
 * continueWithTask return the task of a fresh TaskCompletionSource, which the holder later
 * completes. complete() is package-private, so outcomes arrive through TaskCompletionSource.
 */
package app.task.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The outcome of some work: it completes once, with a result, an exception or a cancellation.
 * Listeners added after completion are told at once, each on the executor given.
 */
public class Task<TResult> {

    private final Object lock = new Object();
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            // A task completed with setException(null) counts as successful here, since only a
            // non-null exception marks failure; before completion this is false.
            return complete && !canceled && exception == null;
        }
    }

    public TResult getResult() {
        synchronized (lock) {
            // Null until completion, and also after a failure or cancellation, since those paths
            // store null.
            return result;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        return add(new ListenerHolder<>(executor, listener));
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return add(new ExceptionHolder<>(executor, listener));
    }

    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return add(new ForwardingListener<TResult>(executor, listener));
    }

    public Task<TResult> addOnCanceledListener(Executor executor, final OnCanceledListener listener) {
        // Built on addOnCompleteListener, so it is dispatched through the same holder and executor
        // and simply ignores success and failure.
        return addOnCompleteListener(executor, new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> task) {
                if (task.isCanceled()) {
                    listener.onCanceled();
                }
            }
        });
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(
            Executor executor, Continuation<TResult, TContinuationResult> continuation) {
        TaskCompletionSource<TContinuationResult> target = new TaskCompletionSource<>();
        add(new ContinuationHolder<>(executor, continuation, target));
        return target.getTask();
    }

    public <TContinuationResult> Task<TContinuationResult> continueWithTask(
            Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation) {
        TaskCompletionSource<TContinuationResult> target = new TaskCompletionSource<>();
        add(new ContinuationListener<>(executor, continuation, target));
        return target.getTask();
    }

    private Task<TResult> add(OnCompleteListener<TResult> listener) {
        // Either queues the listener or, when the task has already finished, calls it at once on
        // the caller's thread; the holder then moves the work to its executor. The check and the
        // append share the lock with complete(), so each listener is told exactly once and is
        // never both queued and missed.
        synchronized (lock) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    /**
     * Only the first completion counts; later ones are ignored.
     */
    void complete(TResult result, Exception exception, boolean canceled) {
        List<OnCompleteListener<TResult>> waiting;
        synchronized (lock) {
            if (complete) {
                return;
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
            // The list is copied and cleared under the lock, and listeners are called after the
            // lock is released. A listener that adds more listeners, or queries this task from
            // another thread, therefore does not wait on it.
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : waiting) {
            listener.onComplete(this);
        }
    }
}
