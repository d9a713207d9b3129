/*
 * Delivers a failed task's exception to the ForwardingListener's failure listener. The null check
 * and the call both run under the owner's lock, and nothing is delivered once the listener is
 * null.
 */
package app.task.impl;

final class ResultRunnable implements Runnable {

    private final ForwardingListener owner;
    private final Task task;

    ResultRunnable(ForwardingListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.owner.lock) {
            if (this.owner.listener != null) {
                this.owner.listener.onFailure(this.task.getException());
            }
        }
    }
}
