package io.fabric.sdk.android;

import c.a.a.a.c_2;

/**
 * Stand-in for the crash-reporting SDK's entry point (not served anywhere): Fabric.with is the
 * stand-in core's, which starts the kits and sends nothing.
 */
public class Fabric extends c_2 {
}
