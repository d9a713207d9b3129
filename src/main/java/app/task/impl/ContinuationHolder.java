/*
 * Registered on a source Task, it hands the finished task, together with its continuation and
 * target completion source, to a TaskRunnable on the chosen executor.
 */
package app.task.impl;

import java.util.concurrent.Executor;

/**
 * Chains a continuation that returns a plain value; the target completes with that value.
 */
final class ContinuationHolder<TResult, TContinuationResult> implements OnCompleteListener<TResult> {

    private final Executor executor;
    final Continuation<TResult, TContinuationResult> continuation;
    final TaskCompletionSource<TContinuationResult> target;

    ContinuationHolder(Executor executor, Continuation<TResult, TContinuationResult> continuation,
                       TaskCompletionSource<TContinuationResult> target) {
        this.executor = executor;
        this.continuation = continuation;
        this.target = target;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Runs for every outcome, whether success, failure or cancellation; nothing is filtered
        // here before the executor receives the work.
        this.executor.execute(new TaskRunnable(this, task));
    }
}
