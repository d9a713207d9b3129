/*
 * Callback with no arguments for a task that ended canceled.
 */
package app.task.impl;

public interface OnCanceledListener {
    void onCanceled();
}
