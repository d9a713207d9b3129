/*
 * Exercises playback end to end. Setup opens the song list against a local test backend and waits
 * for three rows and a saved cover. Each test then taps a row, builds the MusicActivity the tap
 * started and the PlaySongService that screen started, and checks the screen's text and icons as
 * the main looper runs. A download runs only when a test builds the DownloadSongService the player
 * asked for; copying the fixture songs first means playback needs no download. MediaStoreProvider
 * records ringtone inserts for the overflow menu test, and the last test checks
 * ProgressCalculator's arithmetic directly.
 */
package com.rentevan.android;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.rentevan.android.services.get.DownloadSongService;
import com.rentevan.android.services.get.PlaySongService;
import com.rentevan.android.ui.activities.MainActivity;
import com.rentevan.android.ui.activities.MusicActivity;
import com.rentevan.android.utils.ProgressCalculator;
import com.rentevan.android.utils.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.constants.IntentKey;
import app.prefs.SessionPrefs;
import stub.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private BackendStandIn backend;
    private Application app;
    private MainActivity list;
    private MusicActivity screen;
    private PlaySongService service;
    private Intent started;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // what the device's decoder would report for each song file: three seconds long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        backend = AppHost.startBackend();
        list = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup waits until the list shows three rows and the shanti.png cover has been saved, so
        // every test starts from a loaded list.
        AppHost.waitFor(() -> rows().getChildCount() == 3
                && new File(StoragePaths.getImagesDir(), "shanti.png").length() > 0);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private RecyclerView rows() {
        return list.findViewById(R.id.for_all_one_recycler_view);
    }

    /** Taps the row, opens the screen it asks for, and starts the service the screen asks for. */
    private void open(int position) throws Exception {
        // findViewHolderForAdapterPosition only finds rows that are laid out, which the setup wait
        // for three children provides.
        rows().findViewHolderForAdapterPosition(position).itemView.performClick();
        // Robolectric records started activities without launching them, so the intent the tap
        // recorded is built into the screen by hand.
        screen = Robolectric.buildActivity(MusicActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        started = shadowOf(app).getNextStartedService();
        assertEquals(PlaySongService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, running the service as if the system
        // had started it.
        service = Robolectric.buildService(PlaySongService.class, started).create().startCommand(0, 1).get();
    }

    /** Runs the download the service asked for, as the host would. */
    private void runDownload() throws Exception {
        // The next started service after the player must be the download it asked for, or the
        // assertion fails.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadSongService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownloadSongService.class, download).create().startCommand(0, 1);
    }

    /**
     * With these files already in the songs folder, the tests that copy them expect playback
     * without running a download.
     */
    private void copySongs() throws Exception {
        for (String name : new String[]{"om_namah.mp3", "gayatri.mp3", "shanti.mp3"}) {
            Files.copy(Paths.get("stubs/backend/songs", name), new File(StoragePaths.getSongsDir(), name).toPath());
        }
    }

    /** The list of the popup menu that the overflow button showed. */
    private ListView menu() {
        // The popup's content can be wrapped in other views, so this follows first children down
        // until it reaches the ListView. Each wrapper on the way must be a ViewGroup.
        View view = shadowOf(app).getLatestPopupWindow().getContentView();
        while (!(view instanceof ListView)) {
            view = ((android.view.ViewGroup) view).getChildAt(0);
        }
        return (ListView) view;
    }

    private int playIcon() {
        // Reads which resource the play/pause button's drawable came from: icon_music_pause while
        // playing, icon_music_play while paused.
        return shadowOf(((ImageView) screen.findViewById(R.id.circleImageView2)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void idle(long millis) {
        // Advances the main looper clock by this many milliseconds and runs whatever falls due,
        // which drives progress updates and song completion.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void aRowTapDownloadsAMissingSongThenPlaysItWithProgressAndRecordsThePlay() throws Exception {
        // This saved id must appear in the play record the backend receives.
        new SessionPrefs(app).saveUserId("42");
        open(1);
        assertEquals("Gayatri Mantra", text(R.id.id_title));
        assertEquals("Artist : Unknown", text(R.id.id_desc));
        // The position text is one-based over three songs, so row 1 reads "2 / 3".
        assertEquals("2 / 3", text(R.id.id_start_time));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_progress_bar_linear).getVisibility());

        runDownload();
        assertTrue(AppHost.waitFor(() -> playIcon() == R.drawable.icon_music_pause));
        assertTrue(new File(StoragePaths.getSongsDir(), "gayatri.mp3").length() > 0);
        assertEquals(View.GONE, screen.findViewById(R.id.id_progress_bar_linear).getVisibility());
        // After 1100 ms of a 3000 ms song, the time reads 0:01 of 0:03 and the seek bar shows 33,
        // a third of the song.
        idle(1100);
        assertEquals("0:01 / 0:03", text(R.id.id_final_time));
        assertEquals(33, ((SeekBar) screen.findViewById(R.id.id_seekbar)).getProgress());
        // The backend's entersongexp record carries the file name and the saved user id.
        assertTrue(AppHost.waitFor(() -> backend.records("entersongexp").size() == 1));
        assertEquals("gayatri.mp3", backend.records("entersongexp").get(0).get("Song"));
        assertEquals("42", backend.records("entersongexp").get(0).get("UserId"));
    }

    @Test
    public void aFailedDownloadClosesTheScreenWithTheErrorToast() throws Exception {
        open(0);
        // Stopping the backend before the download runs makes the download fail, and the screen
        // then finishes with the generic error toast.
        backend.stop();
        runDownload();
        assertTrue(AppHost.waitFor(() -> screen.isFinishing()));
        assertEquals(app.getString(R.string.connection_something_went_wrong), ShadowToast.getTextOfLatestToast());
        // tearDown stops whatever backend is current, so a running one is put back.
        backend = AppHost.startBackend();
    }

    @Test
    public void buttonsRepeatAndSeekDriveThePlayback() throws Exception {
        copySongs();
        open(0);
        assertEquals(R.drawable.icon_music_pause, playIcon());
        // On the first song, the previous button is not clickable.
        assertFalse(screen.findViewById(R.id.circleImageView1).isClickable());

        // circleImageView2 toggles between pause and play, and each tap needs a short idle before
        // the icon changes.
        screen.findViewById(R.id.circleImageView2).performClick();
        idle(10);
        assertEquals(R.drawable.icon_music_play, playIcon());
        screen.findViewById(R.id.circleImageView2).performClick();
        idle(10);
        assertEquals(R.drawable.icon_music_pause, playIcon());

        Spinner repeat = screen.findViewById(R.id.id_spinner);
        // The second spinner item sets a repeat count shown as 11. After one full three-second
        // play, the same song starts again at 1 / 3 and the count drops to 10.
        repeat.setSelection(1);
        idle(10);
        assertEquals("11", text(R.id.id_repeat_times));
        screen.findViewById(R.id.id_repeat_times).performClick();
        // Tapping the count opens a popup.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        idle(3100);
        assertEquals("1 / 3", text(R.id.id_start_time));
        assertEquals("10", text(R.id.id_repeat_times));

        SeekBar seekBar = screen.findViewById(R.id.id_seekbar);
        // While a touch is tracked, the time text stays frozen. Releasing at 50 seeks to half of
        // 3000 ms, read as 0:01.
        screen.onStartTrackingTouch(seekBar);
        idle(10);
        String stopped = text(R.id.id_final_time);
        idle(1000);
        assertEquals(stopped, text(R.id.id_final_time));
        seekBar.setProgress(50);
        screen.onStopTrackingTouch(seekBar);
        idle(150);
        assertEquals("0:01 / 0:03", text(R.id.id_final_time));

        // Next moves to song 2 and hides the repeat count.
        screen.findViewById(R.id.circleImageView3).performClick();
        idle(10);
        assertEquals("2 / 3", text(R.id.id_start_time));
        assertEquals(View.GONE, screen.findViewById(R.id.id_repeat_times).getVisibility());

        // With the subtitle shown, moving to the next song switches back to the image pages.
        screen.findViewById(R.id.circleImageView0).performClick();
        screen.findViewById(R.id.circleImageView3).performClick();
        idle(10);
        assertEquals(View.GONE, screen.findViewById(R.id.id_subtitle).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_view_pager).getVisibility());
    }

    @Test
    public void focusComesBackOnlyToASongThatItsLossPaused() throws Exception {
        copySongs();
        open(0);
        // A transient loss pauses playback and the following gain resumes it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(10);
        assertEquals(R.drawable.icon_music_pause, playIcon());

        // Once the user has paused, a ducking loss, a transient loss and a gain in turn still
        // leave the song paused.
        screen.findViewById(R.id.circleImageView2).performClick();
        idle(10);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(10);
        assertEquals(R.drawable.icon_music_play, playIcon());
    }

    @Test
    public void beforeTheServiceAnswersTheControlsSendNothing() throws Exception {
        // With storage denied and no service built, the screen's controls are used before any
        // service has answered. The test passes if none of them throws and the spinner still sets
        // its count to 11.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        screen = Robolectric.buildActivity(MusicActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        for (int button : new int[]{R.id.circleImageView2, R.id.circleImageView3}) {
            screen.findViewById(button).performClick();
        }
        SeekBar seekBar = screen.findViewById(R.id.id_seekbar);
        screen.onStartTrackingTouch(seekBar);
        screen.onStopTrackingTouch(seekBar);
        ((Spinner) screen.findViewById(R.id.id_spinner)).setSelection(1);
        idle(10);
        assertEquals("11", text(R.id.id_repeat_times));
    }

    @Test
    public void completionMovesOnAndWrapsButButtonsStopAtTheEnds() throws Exception {
        copySongs();
        open(2);
        // On the last song, the next button is not clickable.
        assertFalse(screen.findViewById(R.id.circleImageView3).isClickable());
        Bundle next = new Bundle();
        next.putString("INTENT_FOR_BUTTON_ACTION", "BUTTON_THIRD");
        // A result bundle naming BUTTON_THIRD goes straight to the service's onResult; on the last
        // song it stays at 3 / 3.
        service.onResult(8, next);
        idle(10);
        assertEquals("3 / 3", text(R.id.id_start_time));
        // Completion after three seconds wraps from the last song to the first.
        idle(3100);
        assertEquals("1 / 3", text(R.id.id_start_time));
        Bundle previous = new Bundle();
        previous.putString("INTENT_FOR_BUTTON_ACTION", "BUTTON_FIRST");
        // BUTTON_FIRST on the first song stays put instead of wrapping.
        service.onResult(8, previous);
        idle(10);
        assertEquals("1 / 3", text(R.id.id_start_time));
    }

    @Test
    public void theNotificationActionsControlPlaybackAndCancelClosesAll() throws Exception {
        copySongs();
        open(0);
        // A second start command, start id 2, leaves a foreground notification with four actions,
        // used below as previous, play/pause, next and cancel.
        service.onStartCommand(started, 0, 2);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, notification.actions.length);
        assertEquals("Pause", notification.actions[1].title.toString());

        // Sending an action's PendingIntent runs the same path as the button, and the play/pause
        // title flips from Pause to Play.
        notification.actions[1].actionIntent.send();
        idle(10);
        assertEquals(R.drawable.icon_music_play, playIcon());
        assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[1].title.toString());
        // The notification is fetched again after each change because the service posts a new one.
        shadowOf(service).getLastForegroundNotification().actions[2].actionIntent.send();
        idle(10);
        assertEquals("2 / 3", text(R.id.id_start_time));
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idle(10);
        assertEquals("1 / 3", text(R.id.id_start_time));

        // Cancel finishes the screen, stops the service, and leaves the saved play/pause value at
        // 1 and the position at 0.
        shadowOf(service).getLastForegroundNotification().actions[3].actionIntent.send();
        idle(10);
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, new SessionPrefs(app).getSongPlayPause());
        assertEquals(0, new SessionPrefs(app).getSongPosition());
    }

    @Test
    public void theListShowsThePlayStateOnThePlayingRow() throws Exception {
        // A JamunUpdates local broadcast with position 1 and play/pause value 1 makes row 1 show
        // the pause icon and hide its duration.
        Intent update = new Intent("JamunUpdates");
        update.putExtra(IntentKey.INTENT_FOR_POSITION.getValue(), 1);
        update.putExtra("SHARED_SONG_PLAY_PAUSE", 1);
        LocalBroadcastManager.getInstance(app).sendBroadcast(update);
        AppHost.waitFor(() -> rows().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.id_play_pause).getVisibility() == View.VISIBLE);
        View row = rows().findViewHolderForAdapterPosition(1).itemView;
        assertEquals(R.drawable.icon_main_pause, shadowOf(((ImageView) row.findViewById(R.id.id_play_pause)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row.findViewById(R.id.id_duration).getVisibility());

        // A saved state of position 2 and value 0 is read by a new list, which shows the play icon
        // on row 2.
        new SessionPrefs(app).saveSongState(2, 0);
        list = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> rows().getChildCount() == 3);
        row = rows().findViewHolderForAdapterPosition(2).itemView;
        assertEquals(R.drawable.icon_main_play, shadowOf(((ImageView) row.findViewById(R.id.id_play_pause)).getDrawable()).getCreatedFromResId());
    }

    /** The device's media store, as much of it as setting a ringtone uses. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Keeps inserts in order; insert answers with the uri plus the new row count as its id, so
         * the first row is /1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps the one-based id back to its row (id 1 is index 0) and returns that row's MIME
            // type. An id above the row count throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void overflowMenuSetsTheRingtoneSharesAndDownloadsAgain() throws Exception {
        // Registered under the media authority, so the app's ringtone insert lands in this
        // provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        open(0);
        screen.findViewById(R.id.id_overflow).performClick();
        // Item 0 sets the ringtone, and before the download it reports the file missing.
        menu().performItemClick(null, 0, 0);
        assertEquals("Sorry, File Missing!!", ShadowToast.getTextOfLatestToast());

        runDownload();
        assertTrue(AppHost.waitFor(() -> playIcon() == R.drawable.icon_music_pause));
        screen.findViewById(R.id.id_overflow).performClick();
        menu().performItemClick(null, 0, 0);
        assertEquals("Set Successfully", ShadowToast.getTextOfLatestToast());
        // The inserted row is flagged as a ringtone. The system ringtone setting points at the
        // content uri for that row's file path, followed by the id 1 that insert returned.
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE),
                MediaStore.Audio.Media.getContentUriForPath(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)) + "/1");

        screen.findViewById(R.id.id_overflow).performClick();
        // Item 2 starts the download service again.
        menu().performItemClick(null, 2, 2);
        idle(10);
        assertEquals(DownloadSongService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void progressRules() {
        ProgressCalculator calculator = new ProgressCalculator();
        assertEquals(15000, calculator.scaleByPercent(50, 30000));
        assertEquals(2000, calculator.scaleByPercent(25, 10000));
        assertEquals(49, calculator.percentOf(90500, 181000));
        // Seconds are padded to two digits but minutes are not when hours are shown: 3725000 ms is
        // 1 h 2 min 5 s, written 1:2:05.
        assertEquals("1:05", calculator.formatDuration(65000));
        assertEquals("1:2:05", calculator.formatDuration(3725000));
    }
}
