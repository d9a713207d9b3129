/*
 * Drives the player screen's image pages against a local test backend. Each test starts a fresh
 * process and backend, then opens MusicActivity on one song carrying the given image names. It
 * finds each page by the position stored in its fragment's arguments and checks what that page's
 * image view shows. The tests cover loading from the server, saving only the first image, setting
 * the wallpaper from a dialog, the offline fallback to a saved file or the default icon, and the
 * storage permission path. The backend is stopped after every test.
 */
package com.rentevan.android;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.rentevan.android.ui.activities.MusicActivity;
import com.rentevan.android.utils.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import app.constants.IntentKey;
import app.model.SongDetails;
import stub.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePagesTest {

    private BackendStandIn backend;
    private Application app;
    private MusicActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Every media source reports three seconds and no preparation delay, so the player can
        // prepare without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the player as a row tap does, on a song with these image pages. */
    private void open(String... images) {
        ArrayList<SongDetails> songs = new ArrayList<>();
        // The varargs array goes into the song as given, so the number and order of the names
        // decide which page each image lands on.
        songs.add(new SongDetails("om_namah.mp3", "N/A", "Om", "0:03", "ॐ", "1", images, "om_namah.png"));
        Intent intent = new Intent(app, MusicActivity.class)
                .putParcelableArrayListExtra(IntentKey.INTENT_FOR_MAIN_MODEL.getValue(), songs)
                .putExtra(IntentKey.INTENT_FOR_POSITION.getValue(), 0);
        // setup() runs the activity through create, start and resume and lays it out, so the page
        // fragments exist when the helpers search for them.
        screen = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
    }

    /**
     * Returns the view with this id inside the fragment whose arguments hold this position. It
     * returns null when no such fragment is attached, and shows() treats that as not yet true, so
     * waitFor keeps retrying instead of failing.
     */
    private ImageView page(int position, int id) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt(IntentKey.FRAG_POST_POSITION.getValue()) == position) {
                return fragment.getView().findViewById(id);
            }
        }
        return null;
    }

    /**
     * An Integer means the drawable must have been made from that resource. Any other value, such
     * as "bitmap", only asks for a BitmapDrawable holding a bitmap.
     */
    private boolean shows(int position, Object what) {
        ImageView view = page(position, R.id.id_image_view_child);
        return view != null && view.getDrawable() != null && (what instanceof Integer
                ? shadowOf(view.getDrawable()).getCreatedFromResId() == (Integer) what
                : view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
    }

    /**
     * Tapping the page image opens a dialog, and clicking the dialog's first list item asks for
     * the wallpaper to be set.
     */
    private void setWallpaper(int position) {
        page(position, R.id.id_image_view_child).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    @Test
    public void pagesShowTheServersImagesSaveTheFirstAndSetTheWallpaper() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("om_namah_1.png", "om_namah_2.png");
        // Both pages must show a loaded bitmap, and the first image must have been written to the
        // images folder with some content.
        assertTrue(AppHost.waitFor(() -> shows(0, "bitmap") && shows(1, "bitmap")
                && new File(StoragePaths.getImagesDir(), "om_namah_1.png").length() > 0));
        assertNotNull(((BitmapDrawable) page(0, R.id.id_image_view_parent).getDrawable()).getBitmap());
        // Only the first image is saved; the second page shows its image without leaving a file.
        assertTrue(!new File(StoragePaths.getImagesDir(), "om_namah_2.png").exists());

        setWallpaper(0);
        assertEquals("Wallpaper Set Successfully!!", ShadowToast.getTextOfLatestToast());
        assertNotNull(HostWallpaper.current);

        // Clearing the last toast and wallpaper means the second check can only pass on the new
        // set.
        ShadowToast.reset();
        HostWallpaper.current = null;
        setWallpaper(1);
        // For the second page the toast is polled for rather than read at once.
        assertTrue(AppHost.waitFor(() -> "Wallpaper Set Successfully!!".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(HostWallpaper.current);

        // circleImageView0 toggles between the subtitle and the image pager.
        screen.findViewById(R.id.circleImageView0).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_subtitle).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.id_view_pager).getVisibility());
        screen.findViewById(R.id.circleImageView0).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_view_pager).getVisibility());
    }

    @Test
    public void aNameTheServerLacksAndOfflineWithoutAFileShowTheDefaultIcon() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A name the backend does not serve falls back to the default user icon.
        open("missing.png");
        assertTrue(AppHost.waitFor(() -> shows(0, R.drawable.icon_user_default)));

        AppHost.setOnline(false);
        // With the network off, page 0 can only show this copied file; page 1 has no file and gets
        // the default icon.
        Files.copy(Paths.get("stubs/backend/pictures/shanti_1.png"), new File(StoragePaths.getImagesDir(), "shanti_1.png").toPath());
        open("shanti_1.png", "gayatri_1.png");
        assertTrue(AppHost.waitFor(() -> shows(0, "bitmap") && shows(1, R.drawable.icon_user_default)));
        // Asking for a wallpaper from the page with no image while offline shows the no internet
        // toast.
        setWallpaper(1);
        assertEquals(app.getString(R.string.connection_check_no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageThePagesAskAndAGrantLoadsWhileADenialCloses() throws Exception {
        // Without the grant, the screen requests WRITE_EXTERNAL_STORAGE, and after the looper
        // settles the page still has no image.
        open("om_namah_1.png");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        AppHost.settle();
        assertTrue(page(0, R.id.id_image_view_child).getDrawable() == null);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow does not answer the request itself, so the result is delivered by hand; the
        // grant is set first so the app's state and the result agree.
        screen.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.waitFor(() -> shows(0, "bitmap")));

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("om_namah_1.png");
        // A denial shows the denied-permission toast and finishes the screen.
        screen.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.string_message_denied_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
