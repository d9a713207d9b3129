package com.crashlytics.android;

import c.a.a.a.i;

/**
 * Stand-in for the crash-reporting kit (not served anywhere): it starts as a kit and reports
 * nothing.
 */
public class Crashlytics extends i<Void> {

    @Override
    public String n() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String p() {
        return "stand-in";
    }

    @Override
    protected Void c() {
        return null;
    }
}
