/*
 * Checks the launcher screen in a fresh process. Online, it shows the splash, marks a first run
 * and creates the notification channel; after two seconds of main looper time it starts the song
 * list and finishes. Offline with nothing cached, it shows the no internet view, and try again
 * either repeats the message or, once online, brings back the splash and its delayed start.
 */
package com.rentevan.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rentevan.android.ui.activities.LauncherActivity;
import com.rentevan.android.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.prefs.SessionPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
    }

    @Test
    public void onlineShowsSplashThenOpensTheListOnFirstRunSetUp() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.id_screent_saver_view).getVisibility());
        assertTrue(new SessionPrefs(launcher).isMantraFirstTime());
        NotificationManager manager = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("com.rentevan.android.channel.one"));

        // At 1900 ms nothing has started yet. The next 100 ms, 2000 ms in all, starts the list
        // activity, so the delay is pinned between those two points.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void offlineWithNoCachedSongsShowsNoInternetAndTryAgainSaysSo() {
        AppHost.setOnline(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.id_no_internet_view).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.id_screent_saver_view).getVisibility());

        // Still offline, try again replaces the text with the retry message.
        launcher.findViewById(R.id.id_try_again_button).performClick();
        assertEquals("Sorry, Unable to connect to the Network! Try Again",
                ((TextView) launcher.findViewById(R.id.id_no_internt_content)).getText().toString());

        AppHost.setOnline(true);
        launcher.findViewById(R.id.id_try_again_button).performClick();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.id_screent_saver_view).getVisibility());
        // Two seconds of looper time let the delayed start fire after the second try.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
    }
}
