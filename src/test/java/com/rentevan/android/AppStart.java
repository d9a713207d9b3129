/*
 * Prints what the app shows on start rather than asserting anything. The launcher activity named
 * in the manifest is built and resumed and its visible text printed. The activity it started is
 * then built the same way and printed once its list has rows.
 */
package com.rentevan.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stub.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host (README: the start command): the backend stand-in,
 * the manifest's launcher activity, then the screen it opens, printing what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = AppHost.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("== " + launcher.getClass().getSimpleName() + "\n" + AppHost.shownText(launcher.getWindow().getDecorView()));

        // Advances the main looper 2 s so that work the launcher posted with a delay runs; if it
        // has started no activity by then, next is null.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        final Activity list = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // The result of waitFor is not checked, so after 10 s without rows the screen is printed
        // anyway.
        AppHost.waitFor(() -> {
            RecyclerView rows = list.findViewById(R.id.for_all_one_recycler_view);
            return rows.getChildCount() > 0;
        });
        System.out.println("== " + list.getClass().getSimpleName() + "\n" + AppHost.shownText(list.getWindow().getDecorView()));
        backend.stop();
    }
}
