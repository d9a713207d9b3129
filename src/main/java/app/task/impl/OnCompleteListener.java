/*
 * Callback given the finished Task itself, whatever its outcome.
 */
package app.task.impl;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
