/*
 * Applies a continuation to a completed task and sets the owner's target from it. A cancelled task
 * cancels the target without calling the continuation. A thrown exception fails the target, with a
 * TaskExecutionException unwrapped to its cause when that cause is an Exception. Any returned
 * value, null included, becomes the target's result.
 */
package app.task.impl;

final class TaskRunnable implements Runnable {

    private final ContinuationHolder owner;
    private final Task task;

    TaskRunnable(ContinuationHolder owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.isCanceled()) {
            this.owner.target.setCanceled();
            return;
        }
        Object result;
        try {
            result = this.owner.continuation.apply(this.task);
        } catch (TaskExecutionException e) {
            if (e.getCause() instanceof Exception) {
                this.owner.target.setException((Exception) e.getCause());
            } else {
                this.owner.target.setException(e);
            }
            return;
        } catch (Exception e2) {
            this.owner.target.setException(e2);
            return;
        }
        this.owner.target.setResult(result);
    }
}
