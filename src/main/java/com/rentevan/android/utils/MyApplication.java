/*
 * Process-wide Application subclass whose onCreate starts crash reporting and Firebase, then saves
 * the instance so static callers can reach the application context and a lazily built SongStore.
 * Two static flags, both true at start, are set and cleared by other code through the paired
 * methods.
 */
package com.rentevan.android.utils;

import android.app.Application;
import android.content.Context;
import android.support.v7.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;

import app.song.store.SongStore;
import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {

    private static MyApplication instance;
    private static SongStore client;

    private static boolean foreground = true;
    private static boolean active = true;

    static {
        // Runs once when the class loads, before any activity inflates a layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static void setForeground() {
        foreground = true;
    }
    public static void clearForeground() {
        foreground = false;
    }
    public static void setActive() {
        active = true;
    }
    public static void clearActive() {
        active = false;
    }


    public static Context getAppContext() {
        // Works only after onCreate has stored instance, and earlier calls throw
        // NullPointerException.
        return MyApplication.instance.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls build only one SongStore.
     */
    public static synchronized SongStore getClient() {
        if(client == null) {
            client = new SongStore(getAppContext());
        }
        return client;
    }

    public static boolean isActive() {
        return active;
    }
    public static boolean isForeground() {
        return foreground;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp(this);
        MyApplication.instance = this;
    }

}
