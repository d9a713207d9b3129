/*
 * A RuntimeException whose only content is the Throwable given as its cause.
 */
package app.task.impl;

/**
 * Wraps a continuation's failure; the target task sees the wrapped exception itself.
 */
public class TaskExecutionException extends RuntimeException {

    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
