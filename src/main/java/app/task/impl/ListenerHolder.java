/*
 * Adapts a completion listener so that every outcome is passed, with this holder, to a
 * CompleteRunnable on the given executor instead of running on the completing thread.
 */
package app.task.impl;

import java.util.concurrent.Executor;

final class ListenerHolder<TResult> implements OnCompleteListener<TResult> {

    final Object lock = new Object();
    private final Executor executor;
    OnCompleteListener<TResult> listener;

    ListenerHolder(Executor executor, OnCompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        this.executor.execute(new CompleteRunnable(this, task));
    }
}
