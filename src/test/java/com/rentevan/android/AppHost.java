package com.rentevan.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevan.android.utils.MyApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import stub.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for the app under Robolectric: the backend stand-in behind the JVM proxy
 * settings, its certificate trusted, and the main looper run until something the app waits for
 * has happened.
 */
public final class AppHost {

    public static BackendStandIn startBackend() throws Exception {
        // Serves the backend's data from the stubs/backend folder, relative to the working
        // directory.
        return startBackend(Paths.get("stubs/backend"));
    }

    public static BackendStandIn startBackend(Path dataDir) throws Exception {
        BackendStandIn backend = new BackendStandIn(dataDir);
        int port = backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.tunnelPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(BackendStandIn.clientSocketFactory());
        return backend;
    }

    /**
     * A new process for the next test: Robolectric keeps static fields between tests, so the app's
     * shared store, request queue, broadcast manager and flags are dropped, and the network is on.
     */
    public static void newProcess() throws Exception {
        for (String[] field : new String[][]{{"com.rentevan.android.utils.MyApplication", "client"},
                {"app.network.ImageLoaderManager", "instance"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"}}) {
            // Each pair names a class and one of its static fields, which is set to null by
            // reflection. Class.forName or getDeclaredField throws if either name no longer
            // exists.
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        MyApplication.setForeground();
        MyApplication.setActive();
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline leaves no active network at all, which NetworkUtils.isConnected reports as false
        // because it checks for null.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Runs the main looper, its clock 50 ms on each round, until the condition holds, for 10 s
     * at most.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return waitFor(condition, 200);
    }

    /** Gives whatever may still happen one second to happen. */
    public static void settle() throws Exception {
        waitFor(() -> false, 20);
    }

    /**
     * Checks after each looper step, then sleeps 50 ms of real time so the IntentService and
     * executor threads can progress. The looper is stepped once even when the condition already
     * holds, and settle's 20 rounds make its one second.
     */
    private static boolean waitFor(Callable<Boolean> condition, int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
        // A view that is not VISIBLE hides its whole subtree, since the recursion happens only
        // inside this check.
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
