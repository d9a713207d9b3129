/*
 * Passes the task's result to the owner's listener through onSuccess, with the null check and the
 * call both made under the owner's lock. It does nothing once that listener is null.
 */
package app.task.impl;

final class ExceptionRunnable implements Runnable {

    private final ExceptionHolder owner;
    private final Task task;

    ExceptionRunnable(ExceptionHolder owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.owner.lock) {
            if (this.owner.listener != null) {
                this.owner.listener.onSuccess(this.task.getResult());
            }
        }
    }
}
