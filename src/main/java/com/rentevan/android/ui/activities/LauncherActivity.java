/*
 * Shows a splash screen for two seconds and then opens MainActivity. When the device is offline
 * and no songs are stored locally, it shows a no-connection view with a retry button instead.
 * startSplash posts launchRunnable on a Handler, and onBackPressed and onDestroy remove it so
 * MainActivity is not started after the user has left. Notification channels are created once,
 * guarded by a SessionPrefs flag.
 */
package com.rentevan.android.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.prefs.SessionPrefs;

import com.rentevan.android.R;
import com.rentevan.android.utils.MyApplication;
import com.rentevan.android.utils.NetworkUtils;
import com.rentevan.android.utils.NotificationChannels;

public class LauncherActivity extends AppCompatActivity {

    Handler handler;
    /**
     * Starts MainActivity and finishes this screen, so pressing back does not return to the
     * splash.
     */
    Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(LauncherActivity.this, MainActivity.class));
            finish();
        }
    };

    private void hideStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }

    private void applyStatusBarColor() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Only a connected network moves on from here; the stored-songs condition checked in onCreate
     * is not rechecked.
     */
    public void retryLoad() {
        if (NetworkUtils.isConnected(LauncherActivity.this)) {
            startSplash();
        } else {
            TextView content = ((TextView) findViewById(R.id.id_no_internt_content));
            content.setText("Sorry, Unable to connect to the Network! Try Again");
        }
    }

    public void startSplash() {
        hideStatusBar();
        findViewById(R.id.id_no_internet_view).setVisibility(View.GONE);
        findViewById(R.id.id_screent_saver_view).setVisibility(View.VISIBLE);

        handler = new Handler();
        // Runs once: after markMantraFirstTime, isMantraFirstTime reports true and the block is
        // skipped on later launches.
        if(!new SessionPrefs(this).isMantraFirstTime()){
            new NotificationChannels(this);
            new SessionPrefs(this).markMantraFirstTime();
        }


        // The runnable is posted with a 2000 ms delay, and the handler field keeps the reference
        // so the callback can be removed.
        handler.postDelayed(launchRunnable, 2000);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // handler is null when startSplash never ran, as on the no-internet view.
        if (handler != null) {
            handler.removeCallbacks(launchRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(launchRunnable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);


        hideStatusBar();

        // Offline with songs already in the store still goes to the splash, since MainActivity can
        // show the stored list.
        if (!NetworkUtils.isConnected(LauncherActivity.this) &&
                MyApplication.getClient().isEmpty()) {
            applyStatusBarColor();

            findViewById(R.id.id_screent_saver_view).setVisibility(View.GONE);
            findViewById(R.id.id_no_internet_view).setVisibility(View.VISIBLE);


            findViewById(R.id.id_try_again_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryLoad();
                }
            });


        } else {
            // Normal start of the splash process
            startSplash();
        }

    }
}
