package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the crash-reporting kit (not served anywhere): it starts as a kit and reports
 * nothing.
 */
public class Crashlytics extends Kit<Void> {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    protected Void doInBackground() {
        // Does nothing in this stub, whereas the real Crashlytics kit sets up crash reporting in
        // this step.
        return null;
    }
}
