/*
 * Callback given the exception a failed task ended with.
 */
package app.task.impl;

public interface OnFailureListener {
    void onFailure(Exception e);
}
