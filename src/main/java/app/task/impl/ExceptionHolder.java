/*
 * Wraps an OnSuccessListener as a completion listener. When the task finished successfully, it
 * passes itself and the task to an ExceptionRunnable on the executor.
 */
package app.task.impl;

import java.util.concurrent.Executor;

/**
 * Holds a success listener: only a successful task reaches it.
 */
final class ExceptionHolder<TResult> implements OnCompleteListener<TResult> {

    final Object lock = new Object();
    private final Executor executor;
    OnSuccessListener<? super TResult> listener;

    ExceptionHolder(Executor executor, OnSuccessListener<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Failed and canceled tasks end here with nothing queued.
        if (task.isSuccessful()) {
            this.executor.execute(new ExceptionRunnable(this, task));
        }
    }
}
