package io.fabric.sdk.android.services.common;

/**
 * Stand-in for the crash-reporting SDK's device id manager; nothing here reads an id.
 */
public class IdManager {
}
