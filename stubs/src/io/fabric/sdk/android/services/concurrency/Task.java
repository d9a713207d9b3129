package io.fabric.sdk.android.services.concurrency;

/**
 * Stand-in for the crash-reporting SDK's task type, which a kit's start task lists as dependencies.
 */
public interface Task {
}
