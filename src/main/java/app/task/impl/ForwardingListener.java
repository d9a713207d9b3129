/*
 * Acts on a completed task only when it failed without being cancelled. In that case it posts a
 * ResultRunnable on the executor to hand the task's exception to listener.
 */
package app.task.impl;

import java.util.concurrent.Executor;

final class ForwardingListener<TResult> implements OnCompleteListener<TResult> {

    final Object lock = new Object();
    private final Executor executor;
    OnFailureListener listener;

    public ForwardingListener(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        if (!task.isSuccessful() && !task.isCanceled()) {
            synchronized (this.lock) {
                // This check only avoids posting a runnable when no listener is set.
                // ResultRunnable reads the non-final field again under the same lock when it runs.
                if (this.listener == null) {
                    return;
                }
            }
            this.executor.execute(new ResultRunnable(this, task));
        }
    }
}
