/*
 * Links a first task to the task that its continuation returns. When the first task completes,
 * onComplete posts a ContinuationRunnable on the given executor. That runnable calls the
 * continuation and registers this same object on the returned task. The returned task's success,
 * failure or cancellation is then copied onto target through the other three callbacks.
 */
package app.task.impl;

import java.util.concurrent.Executor;

final class ContinuationListener<TResult, TContinuationResult> implements OnCanceledListener, OnFailureListener, OnSuccessListener<TContinuationResult>, OnCompleteListener<TResult> {

    private final Executor executor;
    final Continuation<TResult, Task<TContinuationResult>> continuation;
    final TaskCompletionSource<TContinuationResult> target;

    public ContinuationListener(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation, TaskCompletionSource<TContinuationResult> target) {
        this.executor = executor;
        this.continuation = continuation;
        this.target = target;
    }

    @Override
    public final void onCanceled() {
        this.target.setCanceled();
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        this.executor.execute(new ContinuationRunnable(this, task));
    }

    @Override
    public final void onFailure(Exception e) {
        this.target.setException(e);
    }

    @Override
    public final void onSuccess(TContinuationResult continuationResult) {
        this.target.setResult(continuationResult);
    }
}
