/*
 * Lists songs in a RecyclerView and opens MusicActivity on a tapped row. When online, the songs
 * come as JSON from a list endpoint; when offline, they are loaded from the SongStore. parseSongs
 * turns the reply into SongDetails, saves them to the store and refreshes the list. Each row shows
 * a cover from local storage when storageReady is set and from the network when connected, writing
 * downloaded covers back to storage. Play state comes from a local broadcast, with the position
 * saved in SessionPrefs as the fallback. Each start also registers the device once, producing the
 * user id that FeedbackActivity sends.
 */
package com.rentevan.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import app.constants.IntentKey;
import app.constants.PrefKey;
import app.model.SongDetails;
import app.network.ErrorMessageResolver;
import app.network.ImageLoaderManager;
import app.prefs.SessionPrefs;
import app.song.store.SongStore;

import com.rentevan.android.R;
import com.rentevan.android.utils.ActivityViews;
import com.rentevan.android.utils.MyApplication;
import com.rentevan.android.utils.Messages;
import com.rentevan.android.utils.NetworkUtils;
import com.rentevan.android.utils.PermissionChecker;
import com.rentevan.android.utils.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private ActivityViews helper;


    /**
     * Backs the adapter; it is also saved into the instance-state bundle and passed whole to
     * MusicActivity.
     */
    private ArrayList<SongDetails> songs;
    private RecyclerView recyclerView;
    private SongAdapter adapter;
    /**
     * Kept so onDestroy can cancel a list request that is still in flight.
     */
    private JsonObjectRequest listRequest;
    SessionPrefs session;

    /**
     * The same store LauncherActivity checks through MyApplication.getClient().
     */
    private SongStore songStore;

    /**
     * A reply is used only when status is true and data is present. An entry is skipped unless it
     * has FileName, Duration, Name, Icon and the array under key "0". Entries are appended to
     * songs, and the whole list is saved to the store before the view refreshes.
     */
    private void parseSongs(JSONObject response) {
        if (response != null && hasValue(response, "status")) {

            try {
                boolean status = response.getBoolean("status");

                if (!status) return;

                if (hasValue(response, "data")) {
                    JSONArray songArray = response.getJSONArray("data");

                    for (int i = 0; i < songArray.length(); i++) {
                        JSONObject song = songArray.getJSONObject(i);

                        if (hasValue(song, "FileName") && hasValue(song, "Duration") && hasValue(song, "Name")
                                && hasValue(song, "0") && hasValue(song, "Icon")) {

                            // Image names come from the array stored under the key "0".
                            JSONArray imageArray = song.getJSONArray("0");
                            String[] imageNames = new String[imageArray.length()];
                            for (int j = 0; j < imageArray.length(); j++)
                                imageNames[j] = imageArray.getString(j);
                            // "N/A" is the marker that bindView tests for when showing an unknown
                            // artist.
                            String lyrics = hasValue(song, "Lyrics") ? song.getString("Lyrics") : "N/A";
                            String artist = hasValue(song, "Artist") ? song.getString("Artist") : "N/A";

                            SongDetails details = new SongDetails(song.getString("FileName"), artist,
                                    song.getString("Name"), song.getString("Duration"), lyrics,
                                    hasValue(song, "CategoryId") ? song.getString("CategoryId") : null, imageNames,
                                    song.getString("Icon"));

                            songs.add(details);
                        }
                    }
                    songStore.saveSongs(songs, true);
                    refreshView();
                }
            } catch (JSONException e2) {
                // A parse failure part-way leaves the entries added so far in songs and skips the
                // store save.
                e2.printStackTrace();
                refreshView();
            }
        }
    }

    private boolean hasValue(JSONObject jsonObject, String key) {
        return jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key);
    }

    private void setupRecycler() {
        recyclerView = helper.setupRecyclerView();
        adapter = new SongAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * With a null or empty list, the RecyclerView is hidden and the empty message is shown in its
     * place.
     */
    private void refreshView() {
        if (songs != null && songs.size() > 0) {
            adapter.notifyItemChanged(songs.size());
        } else {
            recyclerView.setVisibility(View.GONE);
            helper.showEmptyOrErrorView(getString(R.string.inbox_empty));
        }
    }

    /**
     * Online, the network list is fetched and later saved to the store. Offline, the stored list
     * replaces songs, and an empty store leaves everything as it is.
     */
    private void loadSongs() {
        if (NetworkUtils.isConnected(this)) {
            requestSongs();
            helper.showProgress();
        } else {
            if (!songStore.isEmpty()) {
                songs = songStore.loadSongs();
                refreshView();
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
    }

    private void requestSongs() {
        listRequest = new JsonObjectRequest(Request.Method.GET,
                "http://backend.example/getlist.php",
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Progress is hidden before parsing, so it is gone even when the reply is
                // rejected.
                helper.hideProgress();
                parseSongs(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Messages.logDebug(error.getMessage());
                helper.hideProgress();

                ErrorMessageResolver resolver = new ErrorMessageResolver(MainActivity.this);
                resolver.getErrorMessage(error);

            }
        });

        // Uses a 5000 ms timeout and one retry with backoff multiplier 1.0.
        listRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        RequestQueue requestQueue = ImageLoaderManager.getInstance().getRequestQueue();
        requestQueue.add(listRequest);

    }

    public String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // For SDK 28 with release "9", this gives "Android SDK: 28 (9)".
        return "Android SDK: " + sdkVersion + " (" + release + ")";
    }

    public String getAndroidId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Concatenation turns a null lookup into the text "null".
        return "" + id;
    }

    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "Maker" with model "Maker Z1" gives "Maker Z1",
        // and with model "Z1" it also gives "Maker Z1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * The market search intent only tests whether any activity handles market links. If one does,
     * the details page for this package opens; otherwise a toast is shown. Any exception becomes
     * the generic error toast.
     */
    public void rateApp() {
        try {
            Intent rateIntent = new Intent();
            rateIntent.setAction(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("market://search?q=foo"));

            if (getPackageManager().queryIntentActivities(rateIntent, 0).size() > 0) {
                rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(rateIntent);
            } else {
                Messages.showToast(getApplicationContext(), "Sorry!! Your Play Store is Missing!!");
            }

        } catch (Exception e2) {
            Messages.showErrorToast(MainActivity.this);
        }
    }


    // whether song images may be read from and written to local storage
    boolean storageReady = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Paired with clearActive in onDestroy.
        MyApplication.setActive();

        helper = new ActivityViews(this);
        songs = new ArrayList<>();
        session = new SessionPrefs(this);
        songStore = MyApplication.getClient();
        // Must be set before the adapter binds rows, because loadImage uses it.
        imageLoader = ImageLoaderManager.getInstance().getImageLoader();


        setupToolbar();
        setupRecycler();
        // After recreation, the saved list is shown as it is, without a network request.
        if (savedInstanceState != null) {
            ArrayList<SongDetails> list = savedInstanceState.getParcelableArrayList(IntentKey.INTENT_FOR_MAIN_MODEL.getValue());
            songs = list;
            refreshView();
        } else {
            // Up to KitKat, storage is treated as ready at once. On later versions, songs load
            // here only if PermissionChecker reports permission; otherwise
            // onRequestPermissionsResult calls loadSongs.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                storageReady = true;
                loadSongs();
            } else {
                if (PermissionChecker.checkStoragePermission(this)) {
                    loadSongs();
                    storageReady = true;
                }

            }
        }
        // Registered here and unregistered in onDestroy, so play-state updates keep arriving for
        // the whole life of the activity, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("JamunUpdates"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.clearActive();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        // A cancelled Volley request delivers to neither listener, so the list callbacks never
        // touch a destroyed activity.
        if (listRequest != null)
            listRequest.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.id_menu_feedback:
                startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
                return true;
            case R.id.id_menu_rate_us:
                rateApp();
                return true;
            case R.id.id_menu_share_app:
                shareApp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // position and play/pause state last broadcast by the player
    int playingPosition = -1;
    int playingState = -1;

    /**
     * Stores the position and play state from each "JamunUpdates" broadcast, using -1 when an
     * extra is missing, then rebinds every row so the highlight moves.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playingPosition = intent.getIntExtra(IntentKey.INTENT_FOR_POSITION.getValue(), -1);
            playingState = intent.getIntExtra(PrefKey.SHARED_SONG_PLAY_PAUSE.getValue(), -1);
            adapter.notifyDataSetChanged();
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {

            // storageReady follows the first grant result, but loadSongs runs either way; without
            // storage, the rows simply skip local covers.
            storageReady = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            loadSongs();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the list without fetching it again.
        outState.putParcelableArrayList(IntentKey.INTENT_FOR_MAIN_MODEL.getValue(), songs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; registerDevice itself does nothing once a user id is saved.
        registerDevice();
    }

    public void shareApp() {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "\nDownload 100% ad free Mantra App \n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            Intent chooseShare = Intent.createChooser(sharingIntent, "Choose for Share App");
            if (sharingIntent.resolveActivity(this.getPackageManager()) != null) {
                startActivity(chooseShare);
            } else {
                Messages.showToast(getApplicationContext(), "Sorry!! No App Found For Share");
            }
        } catch (Exception e2) {
        }
    }

    private ImageLoader imageLoader;
    /**
     * Sends the device id, model, app version and OS version, but only when no user id is stored
     * and a network is connected. The "data" of a successful reply is saved as the user id, which
     * stops later calls and is sent by FeedbackActivity.
     */
    public void registerDevice(){
        final SessionPrefs prefs = new SessionPrefs(this);
        if(prefs.getUserId() == null){
            if(NetworkUtils.isConnected(MainActivity.this)){
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("DeviceId", getAndroidId());
                    jsonObject.put("Model",getDeviceModel());
                    jsonObject.put("AppVersion", getString(R.string.app_version));
                    jsonObject.put("OsVersion", getOsVersion());
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                        "https://backend.example/register.php",
                        jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response != null && hasValue(response, "data")){
                                prefs.saveUserId(response.getString("data"));
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorMessageResolver resolver = new ErrorMessageResolver(MainActivity.this);
                        resolver.getErrorMessage(error);
                    }
                });

                RequestQueue requestQueue = ImageLoaderManager.getInstance().getRequestQueue();
                requestQueue.add(request);

            }
        }
    }

    class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

        /**
         * Fetches the cover from the pictures endpoint through the shared ImageLoader, and a
         * failure falls back to the default icon. When storage is ready, a downloaded bitmap is
         * written to the row's localFile: JPEG for .jpg names and PNG for .png, at quality 90.
         * Write errors are ignored, leaving the network image on screen.
         */
        private void loadImage(final String fileName, final SongViewHolder holder) {
            imageLoader.get("http://backend.example/pictures/" + fileName,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.coverImage.setImageResource(R.drawable.icon_user_default);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap icon = response.getBitmap();
                            // the immediate answer of an uncached image has no bitmap yet
                            if (icon == null) return;
                            holder.coverImage.setImageBitmap(icon);

                            if (storageReady && holder.localFile != null) {
                                try {
                                    FileOutputStream out = new FileOutputStream(holder.localFile);
                                    if (fileName.endsWith(".jpg")) {
                                        icon.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    } else if (fileName.endsWith(".png")) {
                                        icon.compress(Bitmap.CompressFormat.PNG, 90, out);
                                    }
                                    out.flush();
                                    out.close();
                                } catch (Exception e2) {
                                }
                            }
                        }
                    });
        }

        /**
         * Returns the file only when its canonical path lies inside the images directory, and null
         * otherwise. The separator is appended so a sibling directory sharing the prefix does not
         * match. With base /x/images, "a.jpg" resolves to /x/images/a.jpg and is returned, while
         * "../a.jpg" resolves to /x/a.jpg and gives null.
         */
        private File imageFileFor(String fileName) {
            File base = new File(StoragePaths.getImagesDir(), ".");
            File file = new File(StoragePaths.getImagesDir(), fileName);
            try {
                String basePath = base.getCanonicalPath();
                if (!basePath.endsWith(File.separator)) {
                    basePath = basePath + File.separator;
                }
                if (file.getCanonicalPath().startsWith(basePath)) {
                    return file;
                }
            } catch (IOException e2) {
            }
            return null;
        }

        /**
         * Shows the play/pause icon in place of the duration and marks the row selected.
         */
        private void updatePlayState(SongViewHolder holder, int currentState) {
            holder.itemView.setSelected(true);
            holder.playPauseIcon.setVisibility(View.VISIBLE);
            holder.durationView.setVisibility(View.GONE);
            // state 0 is shown with the play icon, any other with the pause icon
            if (currentState == 0) {
                holder.playPauseIcon.setImageResource(R.drawable.icon_main_play);
            } else {
                holder.playPauseIcon.setImageResource(R.drawable.icon_main_pause);
            }
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        /**
         * Holders are recycled, so every view is reset on each bind; cover, play state and divider
         * are set on all paths.
         */
        public void bindView(SongViewHolder holder, int position) {
            SongDetails song = songs.get(position);


            if (song.getArtist().equals("N/A"))
                holder.descView.setText("Artist : Unknown");
            else
                holder.descView.setText("Artist : " + song.getArtist());

            holder.titleView.setText(song.getName());

            // The default is set first, so a recycled row never keeps another song's cover. The
            // stored file, and then the network image, replace it.
            holder.coverImage.setImageResource(R.drawable.icon_user_default);
            if (storageReady) {
                holder.localFile = imageFileFor(song.getImageName());
                if (holder.localFile != null && holder.localFile.exists()) {
                    holder.coverImage.setImageBitmap(BitmapFactory.decodeFile(
                            holder.localFile.getAbsolutePath()));
                }
            }

            if (NetworkUtils.isConnected(MainActivity.this)) {
                loadImage(song.getImageName(), holder);
            }

            // The live broadcast state takes precedence. The position saved in SessionPrefs is
            // used only until a usable broadcast has arrived, and a row matching neither shows its
            // duration.
            if (playingPosition != -1 && playingPosition == position && playingState != -1) {
                updatePlayState(holder, playingState);

            } else if (session.getSongPosition() != -1 &&
                    session.getSongPosition() == position && session.getSongPlayPause() != -1) {
                updatePlayState(holder, session.getSongPlayPause());

            } else {
                holder.itemView.setSelected(false);
                holder.playPauseIcon.setVisibility(View.GONE);
                holder.durationView.setVisibility(View.VISIBLE);
                holder.durationView.setText(song.getDuration());
            }

            // no divider below the last row
            int size = songs.size() - 1;
            // With 5 songs, size is 4, so positions 0 to 3 show the divider and position 4 hides
            // it.
            View view = holder.divider;
            if ((position < size)) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SongViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_main_recycler_adapter, parent, false));
        }

        @Override
        public void onBindViewHolder(SongViewHolder holder, int position) {
            bindView(holder, position);
        }

        class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * Target for saving the downloaded cover. It is assigned in bindView only when storage
             * is ready, and is null when the name resolves outside the images directory.
             */
            File localFile;
            View divider;
            TextView titleView, descView;
            ImageView coverImage, playPauseIcon;
            TextView durationView;

            SongViewHolder(View view) {
                super(view);

                divider = view.findViewById(R.id.id_view);
                playPauseIcon = (ImageView) view.findViewById(R.id.id_play_pause);
                coverImage = (ImageView) view.findViewById(R.id.id_image);
                titleView = (TextView) view.findViewById(R.id.id_title);
                durationView = (TextView) view.findViewById(R.id.id_duration);
                descView = (TextView) view.findViewById(R.id.id_desc);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Passes the full song list and the tapped row's adapter position to
                // MusicActivity.
                startActivity(new Intent(MainActivity.this, MusicActivity.class)
                        .putParcelableArrayListExtra(IntentKey.INTENT_FOR_MAIN_MODEL.getValue(), songs)
                        .putExtra(IntentKey.INTENT_FOR_POSITION.getValue(), getAdapterPosition()));
            }
        }
    }

}
