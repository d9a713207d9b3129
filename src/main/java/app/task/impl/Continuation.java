/*
 * Turns a finished Task into a value of a new type and may throw any exception while doing so.
 */
package app.task.impl;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult apply(Task<TResult> task) throws Exception;
}
