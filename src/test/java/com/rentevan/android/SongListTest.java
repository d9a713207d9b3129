/*
 * Covers the song list screen against a local test backend. It checks loading rows online and
 * caching them, reading the cache offline and across recreation, the handling of incomplete song
 * entries, the update receiver's lifetime, a row tap into the player, one-time device
 * registration, the options menu with and without matching apps, and the mapping of Volley errors
 * to messages. Every test starts a fresh process with storage granted. Tests that need the backend
 * start it themselves, some from a temporary folder holding a hand-written songs.json, and
 * tearDown stops it only if one was started.
 */
package com.rentevan.android;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.rentevan.android.ui.activities.FeedbackActivity;
import com.rentevan.android.ui.activities.MainActivity;
import com.rentevan.android.ui.activities.MusicActivity;
import com.rentevan.android.utils.MyApplication;
import com.rentevan.android.utils.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.constants.IntentKey;
import app.network.ErrorMessageResolver;
import app.prefs.SessionPrefs;
import stub.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {

    /**
     * Gives each test its own folder for a custom songs.json.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendStandIn backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    private MainActivity openList() throws Exception {
        final MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns once three rows are laid out or the wait gives up; callers then read rows by
        // position.
        AppHost.waitFor(() -> rows(list).getChildCount() == 3);
        return list;
    }

    private static RecyclerView rows(MainActivity list) {
        return list.findViewById(R.id.for_all_one_recycler_view);
    }

    /**
     * Joins the title, artist line and duration with " | " so one comparison checks a whole row.
     * The row must be laid out, or the view holder is null.
     */
    private static String row(MainActivity list, int position) {
        View row = rows(list).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.id_title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.id_desc)).getText() + " | "
                + ((TextView) row.findViewById(R.id.id_duration)).getText();
    }

    @Test
    public void onlineListComesFromTheBackendIsCachedAndCoversSavedUnderTheIconName() throws Exception {
        backend = AppHost.startBackend();
        MainActivity list = openList();
        assertEquals("Om Namah Shivaya | Artist : Temple Choir | 0:03", row(list, 0));
        assertEquals("Gayatri Mantra | Artist : Unknown | 0:03", row(list, 1));
        // After the online load, the client's cache holds all three songs.
        assertEquals(3, MyApplication.getClient().loadSongs().size());
        // Covers are saved under the song's icon name, so shanti.png appears and nothing is saved
        // under the mp3 name.
        assertTrue(AppHost.waitFor(() -> new File(StoragePaths.getImagesDir(), "shanti.png").length() > 0));
        assertTrue(!new File(StoragePaths.getImagesDir(), "shanti.mp3").exists());
    }

    @Test
    public void offlineRowsComeFromTheCacheAndRotationKeepsThem() throws Exception {
        backend = AppHost.startBackend();
        openList();
        // The backend is stopped and cleared so tearDown skips it. With the network off, the new
        // list can only fill from the cache the first list wrote.
        backend.stop();
        backend = null;
        AppHost.setOnline(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> rows(controller.get()).getChildCount() == 3);
        assertEquals("Shanti Path | Artist : Ashram Singers | 0:03", row(controller.get(), 2));

        // With the cache emptied, the three rows shown after recreate cannot come from it.
        MyApplication.getClient().saveSongs(new java.util.ArrayList<>(), true);
        controller.recreate();
        AppHost.waitFor(() -> rows(controller.get()).getChildCount() == 3);
        assertEquals("Shanti Path | Artist : Ashram Singers | 0:03", row(controller.get(), 2));
    }

    @Test
    public void songsMissingARequiredFieldAreSkippedAndNothingLeftShowsTheEmptyView() throws Exception {
        // The only song lacks an Icon field, so it is dropped; the empty view shows and the list
        // is hidden.
        Files.write(folder.getRoot().toPath().resolve("songs.json"), ("[{\"FileName\": \"a.mp3\", \"Duration\": \"0:03\","
                + " \"Name\": \"No icon\", \"0\": [\"a.png\"], \"Lyrics\": \"N/A\", \"Artist\": \"N/A\", \"CategoryId\": \"1\"}]")
                .getBytes(StandardCharsets.UTF_8));
        backend = AppHost.startBackend(folder.getRoot().toPath());
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> list.findViewById(R.id.id_volley_error_linear_inbox_empty).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, rows(list).getVisibility());
    }

    @Test
    public void aSongWithoutLyricsArtistCategoryOrImagesIsShownAndCached() throws Exception {
        // Only FileName, Duration, Name, an empty "0" list and Icon are given. The row still
        // shows, with the Unknown artist, and the cached song gets N/A lyrics.
        Files.write(folder.getRoot().toPath().resolve("songs.json"), ("[{\"FileName\": \"a.mp3\", \"Duration\": \"0:03\","
                + " \"Name\": \"Bare\", \"0\": [], \"Icon\": \"a.png\"}]").getBytes(StandardCharsets.UTF_8));
        backend = AppHost.startBackend(folder.getRoot().toPath());
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> rows(list).getChildCount() == 1));
        assertEquals("Bare | Artist : Unknown | 0:03", row(list, 0));
        assertEquals("N/A", MyApplication.getClient().loadSongs().get(0).getLyrics());
    }

    @Test
    public void aClosedListTakesNoMorePlayerUpdates() {
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // After destroy, no receiver is registered for JamunUpdates, so
        // LocalBroadcastManager.sendBroadcast returns false.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("JamunUpdates")));
    }

    @Test
    public void tappingARowOpensThePlayerOnThatSong() throws Exception {
        backend = AppHost.startBackend();
        MainActivity list = openList();
        rows(list).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the tapped position and the whole list of three songs.
        assertEquals(1, intent.getIntExtra(IntentKey.INTENT_FOR_POSITION.getValue(), -1));
        assertEquals(3, intent.getParcelableArrayListExtra(IntentKey.INTENT_FOR_MAIN_MODEL.getValue()).size());
    }

    @Test
    public void theDeviceRegistersOnceAndKeepsItsUserId() throws Exception {
        backend = AppHost.startBackend();
        SessionPrefs prefs = new SessionPrefs(app);
        // With a first run marked, opening the list sends one register request and saves the
        // returned user id.
        prefs.markMantraFirstTime();
        openList();
        assertTrue(AppHost.waitFor(() -> prefs.getUserId() != null));
        assertEquals(1, backend.records("register").size());
        assertEquals(prefs.getUserId(), "1001");

        // A second list, after settling, sends no second register request.
        openList();
        AppHost.settle();
        assertEquals(1, backend.records("register").size());
    }

    @Test
    public void menuOpensFeedbackAndRateAndShareFallBackToToastsWithoutApps() throws Exception {
        backend = AppHost.startBackend();
        MainActivity list = openList();
        // A RoboMenuItem carrying each menu id stands in for tapping that option.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.id_menu_feedback));
        assertEquals(FeedbackActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // With no app able to handle the market link or sharing, each option falls back to a
        // toast.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.id_menu_rate_us));
        assertEquals("Sorry!! Your Play Store is Missing!!", ShadowToast.getTextOfLatestToast());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.id_menu_share_app));
        assertEquals("Sorry!! No App Found For Share", ShadowToast.getTextOfLatestToast());

        // Registers one activity for VIEW on the market scheme and one for SEND of text/plain,
        // both in the default category, so the same options now resolve.
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            Intent intent = new Intent(action);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (action.equals(Intent.ACTION_VIEW)) {
                intent.setData(android.net.Uri.parse("market://search?q=foo"));
                filter.addDataScheme("market");
            } else {
                filter.addDataType("text/plain");
            }
            // The class name is built from the action, so the two registered components differ.
            ComponentName store = new ComponentName("store.app", "store.app." + action);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        }
        list.onOptionsItemSelected(new RoboMenuItem(R.id.id_menu_rate_us));
        // Rate opens the app's market details link, and share goes through a chooser.
        assertEquals("market://details?id=com.rentevan.android", shadowOf(list).getNextStartedActivity().getDataString());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.id_menu_share_app));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void volleyErrorsMapToTheirMessages() {
        ErrorMessageResolver resolver = new ErrorMessageResolver(app);
        // Timeout, no connection and server errors share one message, and a plain VolleyError maps
        // to an empty string.
        assertEquals(app.getString(R.string.conection_time_out), resolver.getErrorMessage(new TimeoutError()));
        assertEquals(app.getString(R.string.conection_time_out), resolver.getErrorMessage(new NoConnectionError()));
        assertEquals(app.getString(R.string.conection_time_out), resolver.getErrorMessage(new ServerError()));
        assertEquals(app.getString(R.string.connection_not_authorized), resolver.getErrorMessage(new AuthFailureError()));
        assertEquals(app.getString(R.string.connection_network_failure), resolver.getErrorMessage(new NetworkError()));
        assertEquals(app.getString(R.string.connection_something_went_wrong), resolver.getErrorMessage(new ParseError()));
        assertEquals("", resolver.getErrorMessage(new VolleyError()));
    }
}
