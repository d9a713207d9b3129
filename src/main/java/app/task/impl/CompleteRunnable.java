/*
 * Delivers a finished task to the owner's completion listener. It reads the listener under the
 * owner's lock, so a listener that is null by the time this runs is skipped.
 */
package app.task.impl;

final class CompleteRunnable implements Runnable {

    private final ListenerHolder owner;
    private final Task task;

    CompleteRunnable(ListenerHolder owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.owner.lock) {
            if (this.owner.listener != null) {
                this.owner.listener.onComplete(this.task);
            }
        }
    }
}
