package io.fabric.sdk.android;

/**
 * Stand-in for the crash-reporting SDK's kit start callback; the kit only keeps it.
 */
public interface InitializationCallback<Result> {
}
