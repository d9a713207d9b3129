/*
 * Runs on the ContinuationListener's executor. It applies the continuation to the completed task
 * and chains the task it returns into the listener's target.
 */
package app.task.impl;

final class ContinuationRunnable implements Runnable {

    private final ContinuationListener owner;
    private final Task task;

    ContinuationRunnable(ContinuationListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        Task result;
        try {
            // A TaskExecutionException is unwrapped so that target gets its cause when that cause
            // is an Exception. Any other cause leaves target with the wrapper itself.
            result = (Task) this.owner.continuation.apply(this.task);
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
        // A null result has nothing to listen to, so target is failed with a NullPointerException
        // through owner.onFailure.
        if (result == null) {
            this.owner.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        // The owner receives each outcome on the main-thread executor and copies it onto target.
        result.addOnSuccessListener(TaskExecutors.MAIN_THREAD, this.owner);
        result.addOnFailureListener(TaskExecutors.MAIN_THREAD, this.owner);
        result.addOnCanceledListener(TaskExecutors.MAIN_THREAD, this.owner);
    }
}
