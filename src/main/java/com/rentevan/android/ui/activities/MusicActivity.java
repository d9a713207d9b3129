/*
 * Runs the player screen for one list of songs. PlaySongService does the playback, and this
 * activity shows its state and passes taps on. onCreate takes the song list and index from saved
 * state or from the launching intent. It then fills the views, starts the service with a result
 * receiver, builds the image pager and the repeat spinner, and posts one play record. The service
 * answers through onServiceResult: it hands back its own receiver, which serviceMessenger keeps
 * for every later command, and it reports progress, track changes and pause. Every command goes
 * out in the one shared extras bundle, and position and currentSong move together whenever the
 * service switches track.
 */
package com.rentevan.android.ui.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.receiver.CallbackResultReceiver;
import app.receiver.ListenerResultReceiver;
import app.model.SongDetails;
import app.prefs.SessionPrefs;
import app.constants.IntentKey;
import app.wallpaper.ImageFragment;
import app.network.ErrorMessageResolver;
import app.network.ImageLoaderManager;

import com.rentevan.android.R;
import com.rentevan.android.services.get.PlaySongService;
import com.rentevan.android.utils.ActivityViews;
import com.rentevan.android.utils.MyApplication;
import com.rentevan.android.utils.Messages;
import com.rentevan.android.utils.NetworkUtils;
import com.rentevan.android.utils.PermissionChecker;
import com.rentevan.android.utils.StoragePaths;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, seek bar and service callback listener, so each of those paths ends in a
 * method of this class.
 */
public class MusicActivity extends AppCompatActivity implements View.OnClickListener, CallbackResultReceiver.Callback, SeekBar.OnSeekBarChangeListener {

    /**
     * Request code that onRequestPermissionsResult answers to; results for any other code are
     * ignored there.
     */
    private static final int PERMISSION_ALL = 123;

    private ActivityViews controller;
    /**
     * Index into songs of the song on screen; -1 from the intent means none was passed, and
     * onCreate then ends the activity.
     */
    private int position;
    private ArrayList<SongDetails> songs;
    private TextView titleView, startTimeView, descView, repeatTimesView, finalTimeView, subtitleView;
    private CircleImageView prevButton, nextButton;
    private ImageView infoButton;
    private ImageView playButton;
    private Spinner repeatSpinner;
    /**
     * Set by the first position-0 selection, so the spinner's initial callback is not sent to the
     * service as a user choice.
     */
    private boolean spinnerInitialized = false;
    private SongDetails currentSong;
    /**
     * Receiver the service handed back with code 11; null until then.
     */
    private ListenerResultReceiver serviceMessenger;
    /**
     * One bundle reused for every message to the service. Keys put for one send stay in it for
     * later sends. A put under an existing key replaces the old value even when the type differs:
     * INTENT_FOR_BUTTON_ACTION holds an int from the repeat spinner and a String from the player
     * buttons.
     */
    private Bundle extras;
    private SeekBar seekBar;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // This runs before the early return below, so it stays paired with clearForeground in
        // onDestroy, which still runs when onCreate calls finish().
        MyApplication.setForeground();
        if (savedInstanceState != null) {
            // getInt has no default here, so a missing key reads as 0 rather than -1.
            songs = savedInstanceState.getParcelableArrayList(IntentKey.INTENT_FOR_MAIN_MODEL.getValue());
            position = savedInstanceState.getInt(IntentKey.INTENT_FOR_POSITION.getValue());

        } else {
            songs = intent.getParcelableArrayListExtra(IntentKey.INTENT_FOR_MAIN_MODEL.getValue());
            position = intent.getIntExtra(IntentKey.INTENT_FOR_POSITION.getValue(), -1);
        }

        // Only -1 and a null list are caught; an index past the end of the list still throws at
        // songs.get below.
        if (position == -1 || songs == null) {
            Messages.showErrorToast(MusicActivity.this);
            finish();
            return;
        }

        setContentView(R.layout.activity_music_player);

        extras = new Bundle();

        // currentSong must be set before setupViewPager, because MusicPagerAdapter reads its image
        // names when it is built.
        currentSong = songs.get(position);
        controller = new ActivityViews(this);

        setupToolbar();
        bindViews();

        // bindViews must run first, because playMusic calls updateSongInfo, which writes to the
        // views it looks up.
        playMusic();
        setupViewPager();

        setupRepeatSpinner();

        // Records only the song the activity opened with; later track changes reported by the
        // service don't call this again.
        recordSongPlay();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.clearForeground();
    }

    /**
     * Dims a control and disables its taps together, for example 0.3f and false at either end of
     * the list.
     */
    private void setButtonState(CircleImageView ivButton, Float alpha, boolean clickable) {

        ivButton.setAlpha(alpha);
        ivButton.setClickable(clickable);
    }

    /**
     * The elapsed time goes into finalTimeView, because startTimeView holds the track counter set
     * in updateSongInfo.
     */
    private void updateProgress(String currentSeconds, int seekProgress) {

        finalTimeView.setText(currentSeconds);
        seekBar.setProgress(seekProgress);

    }

    private void showRepeatTimes(int repeat) {

        repeatTimesView.setVisibility(View.VISIBLE);
        repeatTimesView.setText(String.valueOf(repeat));

    }

    /**
     * Maps a repeat count from the service or the spinner back to a spinner entry and the count
     * badge. 0 picks the first entry and hides the badge. 11, 21, 108 and 1001 pick entries 1 to 4
     * and show the count. Any other value only shows the count and leaves the spinner where it
     * was; for example, 5 shows "5" with no spinner change.
     */
    private void selectRepeatOption(int repeat) {


        switch (repeat) {

            case 0:
                repeatSpinner.setSelection(0);
                repeatTimesView.setVisibility(View.GONE);
                break;
            case 11:
                repeatSpinner.setSelection(1);
                showRepeatTimes(repeat);
                break;

            case 21:
                repeatSpinner.setSelection(2);
                showRepeatTimes(repeat);
                break;

            case 108:
                repeatSpinner.setSelection(3);
                showRepeatTimes(repeat);
                break;

            case 1001:
                repeatSpinner.setSelection(4);
                showRepeatTimes(repeat);
                break;

            default:
                showRepeatTimes(repeat);
                break;
        }

    }

    private void bindViews() {

        titleView = (TextView) findViewById(R.id.id_title);
        repeatTimesView = (TextView) findViewById(R.id.id_repeat_times);
        descView = (TextView) findViewById(R.id.id_desc);
        subtitleView = (TextView) findViewById(R.id.id_subtitle);

        // Lets long lyrics scroll inside the text view.
        subtitleView.setMovementMethod(new ScrollingMovementMethod());

        // The font file must exist under assets/fonts, or createFromAsset throws.
        Typeface castFont = Typeface.createFromAsset(getAssets(), "fonts/hindi.ttf");

        subtitleView.setTypeface(castFont);

        // The overflow, info, count badge and the three player buttons all share onClick, which
        // branches on the view id.
        findViewById(R.id.id_overflow).setOnClickListener(this);

        infoButton = (ImageView) findViewById(R.id.circleImageView0);
        infoButton.setOnClickListener(this);
        repeatTimesView.setOnClickListener(this);

        nextButton = (CircleImageView) findViewById(R.id.circleImageView3);
        prevButton = (CircleImageView) findViewById(R.id.circleImageView1);
        playButton = (ImageView) findViewById(R.id.circleImageView2);


        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.id_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        finalTimeView = (TextView) findViewById(R.id.id_final_time);
        startTimeView = (TextView) findViewById(R.id.id_start_time);

        viewPager = (ViewPager) findViewById(R.id.id_view_pager);
        tabLayout = (TabLayout) findViewById(R.id.id_tablayout);

    }

    private void showPlayIcon() {
        playButton.setImageResource(R.drawable.icon_music_play);
    }

    private void showPauseIcon() {
        playButton.setImageResource(R.drawable.icon_music_pause);
    }

    /**
     * The adapter is built from currentSong; onServiceResult replaces it on each track change
     * instead of updating this one.
     */
    private void setupViewPager() {

        final MusicPagerAdapter adapter = new MusicPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * Points the default ringtone at the current song's downloaded file through MediaStore. Any
     * exception is only logged, so a failure shows no toast.
     */
    private void setRingtone() {
        try {
            String message;
            File source = new File(StoragePaths.getSongsDir(), currentSong.getFileName());
            if (source.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, source.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, currentSong.getName());
                values.put(MediaStore.MediaColumns.SIZE, source.length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.Audio.Media.ARTIST, currentSong.getArtist());
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                // Any row for the same path is deleted before the insert, so repeated use keeps
                // one row for the file, and the new row's Uri becomes the ringtone.
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(source.getAbsolutePath());
                getContentResolver()
                        .delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{source.getAbsolutePath()});
                Uri newUri = getContentResolver().insert(uri, values);
                RingtoneManager.setActualDefaultRingtoneUri(MusicActivity.this, RingtoneManager.TYPE_RINGTONE,
                                                            newUri);

                message = "Set Successfully";
            } else {
                message = "Sorry, File Missing!!";
            }
            Messages.showToast(MusicActivity.this, message);
        } catch (Exception e) {
            Messages.logDebug(e.getMessage() + " ringtone");
        }

    }

    private void setupRepeatSpinner() {

        repeatSpinner = (Spinner) findViewById(R.id.id_spinner);
        // onItemSelected maps these entries by index to the counts 0, 11, 21, 108 and 1001, so
        // entry 0 sends 0.
        String[] repeatText = new String[]{"1 Times", "11 Times", "21 Times", "108 Times", "1001 Times"};

        ArrayAdapter<String> adapter = controller.setupSpinner(repeatSpinner, repeatText);
        repeatSpinner.setAdapter(adapter);
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int repeat = 0;
                switch (position) {
                    case 0:
                        // the first selection comes from setting the adapter, not from the user
                        if (!spinnerInitialized) {
                            spinnerInitialized = true;
                            return;
                        }
                        // After the first time, picking entry 0 sends a count of 0.
                        break;
                    case 1:
                        repeat = 11;
                        break;
                    case 2:
                        repeat = 21;
                        break;
                    case 3:
                        repeat = 108;
                        break;
                    case 4:
                        repeat = 1001;
                        break;
                    default:
                        return;
                }
                sendRepeatChoice(repeat);

            }

            // Updates the badge first, then stores the count as an int and sends code 12. With no
            // messenger yet, the badge still changes but the service is told nothing.
            private void sendRepeatChoice(int repeat) {
                selectRepeatOption(repeat);

                extras.putInt("INTENT_FOR_BUTTON_ACTION", repeat);
                if (serviceMessenger != null) serviceMessenger.send(12, extras);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_app_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Refreshes the screen from position and currentSong, which callers must set first. With 3
     * songs at position 2, prev stays enabled, next is dimmed to 0.3 and unclickable, and the
     * counter reads "3 / 3"; a one-song list disables both buttons.
     */
    private void updateSongInfo() {

        if (position == 0) {
            setButtonState(prevButton, 0.3f, false);
        } else {
            setButtonState(prevButton, 1f, true);
        }

        if (position == songs.size() - 1) {
            setButtonState(nextButton, 0.3f, false);
        } else {
            setButtonState(nextButton, 1f, true);
        }

        // getName's result is shown as the title.
        titleView.setText(currentSong.getName());

        // "N/A" marks a missing value. getArtist and getLyrics must not return null, since
        // equals is called on them.
        if (currentSong.getArtist().equals("N/A")) {
            descView.setText("Artist : Unknown");
        } else {
            descView.setText("Artist : "+currentSong.getArtist());
        }

        // When the lyrics are missing, the info button is hidden, so the lyrics panel can't be
        // opened for this song.
        if (currentSong.getLyrics().equals("N/A")) {
            // an open subtitle panel goes back to the images before its button is hidden
            if (subtitleView.getVisibility() == View.VISIBLE) onClick(infoButton);

            infoButton.setVisibility(View.GONE);
        } else {

            infoButton.setVisibility(View.VISIBLE);
            subtitleView.setText(currentSong.getLyrics());
        }


        startTimeView.setText((position + 1) + " / " + songs.size());

    }

    /**
     * Hands the downloaded file to another app as audio/mp3 through a file Uri. resolveActivity
     * keeps startActivity from running when no app accepts the intent, and exceptions are only
     * logged.
     */
    private void shareSong() {

        try {
            File source = new File(StoragePaths.getSongsDir(), currentSong.getFileName());

            if (source.exists()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/mp3");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(source));

                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(shareIntent);
                }
            } else {
                Messages.showToast(MusicActivity.this, "Sorry, File Missing!!");
            }
        } catch (Exception e) {
            Messages.logDebug(e.getMessage() + " Share");
        }
    }

    /**
     * The service reports back through this receiver. serviceMessenger is only set when the
     * service answers with code 11, and every send in this class goes through it; until then a
     * tap sends nothing.
     */
    private void startPlayService() {

        CallbackResultReceiver callbackResultReceiver = new CallbackResultReceiver(new Handler());
        callbackResultReceiver.setCallback(this);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, PlaySongService.class);
        intent.putExtra(IntentKey.TAG_RECEIVER.getValue(), callbackResultReceiver);
        intent.putParcelableArrayListExtra(IntentKey.INTENT_FOR_MAIN_MODEL.getValue(), songs);
        intent.putExtra(IntentKey.INTENT_FOR_POSITION.getValue(), position);
        startService(intent);
    }

    /**
     * A null bundle is ignored whatever the code, and codes not listed here do nothing.
     */
    @Override
    public void onServiceResult(int resultCode, Bundle resultData) {

        if (resultData != null) {

            switch (resultCode) {
                // Code 6 hides the progress indicator, shows an error toast and ends the activity;
                // code 13 ends it with no message.
                case 6:
                    controller.hideProgress();
                    Messages.showErrorToast(MusicActivity.this);
                    finish();
                    break;
                case 5:
                    controller.showProgress();
                    break;
                case 4:
                    controller.hideProgress();
                    break;
                case 13:
                    finish();
                    break;
                case 3:
                    String current = resultData.getString(IntentKey.INTENT_TIME.getValue());
                    // Progress arrives as a decimal string, so "42" puts the bar at 42 on the 0 to
                    // 100 scale set in playMusic. A non-numeric value throws NumberFormatException
                    // here.
                    int progress = Integer.parseInt(resultData.getString(IntentKey.INTENT_PROGRESS.getValue()));

                    updateProgress(current, progress);
                    break;
                case 7:
                    // The action string must be present, because a switch on a null String throws
                    // NullPointerException; any other action is ignored.
                    switch (resultData.getString("INTENT_FOR_MUSIC_ACTIONS")) {
                        case "RESULT_PLAY_MUSIC":
                            // position changes before currentSong and the views, because all of
                            // them read it.
                            position = Integer.parseInt(resultData.getString(IntentKey.INTENT_FOR_POSITION.getValue()));
                            currentSong = songs.get(position);
                            updateSongInfo();
                            showPauseIcon();
                            int repeat = resultData.getInt("INTENT_FOR_BUTTON_ACTION");
                            selectRepeatOption(repeat);
                            // A new adapter picks up the new song's images, but only while
                            // MyApplication reports the app in the foreground; otherwise the pager
                            // keeps the previous song's pages.
                            if (MyApplication.isForeground()){
                                MusicPagerAdapter adapter = new MusicPagerAdapter(getSupportFragmentManager());
                                viewPager.setAdapter(adapter);
                            }
                            break;
                        case "RESULT_PAUSE_MUSIC":
                            showPlayIcon();
                            break;
                    }
                    break;
                case 11:

                    // From here on, taps, seeks and menu actions reach the service.
                    serviceMessenger = resultData.getParcelable(IntentKey.TAG_RECEIVER.getValue());
                    break;
            }
        }
    }

    /**
     * String.valueOf turns a null id into the text "null", so the request always carries a string.
     */
    public String getAndroidId() {

        return String.valueOf(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * updateSongInfo runs before the permission check, so the screen is filled even when playback
     * can't start. The bar is reset to 0 of 100 before each start, and exceptions are only logged.
     */
    public void playMusic() {
        try {
            updateSongInfo();
            if (PermissionChecker.checkStoragePermission(MusicActivity.this)) {
                seekBar.setProgress(0);
                seekBar.setMax(100);
                // On a later grant, onRequestPermissionsResult calls playMusic again, which
                // reaches this start.
                startPlayService();
            } else {
                Messages.showToast(MusicActivity.this, "Sorry!! Permission Necessary");
            }
        } catch (Exception e) {
            Messages.logDebug("Error media player" + e.getMessage());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Code 9 is sent when a drag starts and code 10 when it ends; moves in between are not
        // sent.
        if (serviceMessenger != null) serviceMessenger.send(9, extras);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Progress goes as a string, so releasing the bar at 40 sends "40" under
        // INTENT_FOR_PROGRESS_POS.
        extras.putString(IntentKey.INTENT_FOR_PROGRESS_POS.getValue(), String.valueOf(seekBar.getProgress()));
        if (serviceMessenger != null) serviceMessenger.send(10, extras);
    }

    /**
     * Posts one play record unless tracking is turned off in SessionPrefs or there is no
     * connection; in either case nothing is sent and no message is shown.
     */
    public void recordSongPlay() {
        final SessionPrefs sessionPrefs = new SessionPrefs(this);
        if (!sessionPrefs.isTrackingDisabled()) {
            if (NetworkUtils.isConnected(MusicActivity.this)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // If a put throws, the exception is printed and the request still goes out
                    // with the fields put so far.
                    jsonObject.put("UserId", sessionPrefs.getUserId());
                    jsonObject.put("Song", currentSong.getFileName());
                    jsonObject.put("DeviceId", getAndroidId());
                    jsonObject.put("Type", 1);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String url = "https://app.example/entersongexp.php";

                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                                                                     new Response.Listener<JSONObject>() {
                                                                         @Override
                                                                         public void onResponse(JSONObject response) {
                                                                         }
                                                                     }
                        , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error is passed to the resolver, but nothing is shown on screen
                        // here.
                        ErrorMessageResolver errorMessageResolver = new ErrorMessageResolver(MusicActivity.this);
                        errorMessageResolver.getErrorMessage(error);
                    }
                });

                // Sent on the request queue held by ImageLoaderManager.
                ImageLoaderManager.getInstance().getRequestQueue().add(jsonRequest);
            }
        }
    }

    /**
     * Branches on the view id: overflow opens the menu, the count badge opens the spinner, and the
     * other ids send a button command or toggle the lyrics panel.
     */
    @Override
    public void onClick(View view) {

        Bundle bundle;
        int id = view.getId();

        if (id == R.id.id_overflow) {
            PopupMenu popup = new PopupMenu(MusicActivity.this, view);

            popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.id_menu_set_ring:
                            setRingtone();
                            break;
                        case R.id.id_menu_share:
                            shareSong();
                            break;
                        case R.id.id_menu_refresh:
                            // Code 14 goes out with whatever extras holds at that moment.
                            if (serviceMessenger != null) serviceMessenger.send(14, extras);
                            break;
                    }
                    return true;
                }
            });
            popup.show();

        } else if (id == R.id.id_repeat_times) {
            // A tap on the count badge opens the same repeat spinner.
            repeatSpinner.performClick();
        } else {
            switch (id) {
                case R.id.circleImageView1:
                    // All three player buttons send code 8 and differ only in the action string:
                    // BUTTON_FIRST for prev, BUTTON_SECOND for play and BUTTON_THIRD for next.
                    bundle = extras;
                    bundle.putString("INTENT_FOR_BUTTON_ACTION", "BUTTON_FIRST");
                    if (serviceMessenger != null) serviceMessenger.send(8, bundle);
                    break;

                case R.id.circleImageView2:
                    bundle = extras;
                    bundle.putString("INTENT_FOR_BUTTON_ACTION", "BUTTON_SECOND");
                    if (serviceMessenger != null) serviceMessenger.send(8, bundle);
                    break;

                case R.id.circleImageView3:
                    bundle = extras;
                    bundle.putString("INTENT_FOR_BUTTON_ACTION", "BUTTON_THIRD");
                    if (serviceMessenger != null) serviceMessenger.send(8, bundle);
                    break;
                case R.id.circleImageView0:
                    // Swaps the lyrics panel with the image pager and tabs; the icon tint shows
                    // which of the two is on screen.
                    if (subtitleView.getVisibility() == View.VISIBLE) {
                        subtitleView.setVisibility(View.GONE);
                        infoButton.setColorFilter(ContextCompat.getColor(this, R.color.colorTextPrimary));

                        viewPager.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.circleImageView0).setSelected(true);
                        infoButton.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));

                        subtitleView.setVisibility(View.VISIBLE);

                        viewPager.setVisibility(View.GONE);
                        tabLayout.setVisibility(View.GONE);

                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == PERMISSION_ALL) {
            // Only the first result is checked, and anything other than DENIED counts as a grant.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                playMusic();
            } else {
                Messages.showToast(MusicActivity.this, getString(R.string.string_message_denied_permission));
            }
            // The image pages asked through this activity, so the answer is handed on to them.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the list and index lets onCreate rebuild the same song after recreation without
        // reading the intent again.
        outState.putParcelableArrayList(IntentKey.INTENT_FOR_MAIN_MODEL.getValue(), songs);
        outState.putInt(IntentKey.INTENT_FOR_POSITION.getValue(), position);
    }

    /**
     * Pager of ImageFragment pages, one for each image name of the song that was current when the
     * adapter was built.
     */
    private class MusicPagerAdapter extends FragmentStatePagerAdapter {

        String[] imageNames;

        MusicPagerAdapter(FragmentManager fm) {
            super(fm);
            // Read once here, so a later track change needs a new adapter.
            imageNames = currentSong.getImagesNames();
        }

        @Override
        public int getCount() {

            return imageNames.length;
        }

        @Override
        public Fragment getItem(int position) {
            return ImageFragment.newInstance(imageNames[position], position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as gone whenever it rechecks, so
            // pages are rebuilt rather than reused.
            return POSITION_NONE;
        }
    }
}
