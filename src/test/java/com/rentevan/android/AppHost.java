package com.rentevan.android;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stub.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for the app under Robolectric: the backend stand-in behind the JVM proxy
 * setting, and the main looper run until something the app waits for has happened.
 */
public final class AppHost {

    public static BackendStandIn startBackend() throws Exception {
        BackendStandIn backend = new BackendStandIn(Paths.get("stubs/backend"));
        int port = backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return backend;
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The text of every shown TextView under the view, one line each. */
    public static String shownText(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(shownText(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
