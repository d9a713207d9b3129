/*
 * Callback given the result of a task that finished successfully.
 */
package app.task.impl;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
