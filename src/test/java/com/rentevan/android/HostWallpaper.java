/*
 * Replaces WallpaperManager.setBitmap by keeping the last bitmap in a static field, so tests can
 * read it and reset it to null between steps.
 */
package com.rentevan.android;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's wallpaper service: it keeps the bitmap set last. Robolectric 4.18.1's own
 * WallpaperManager shadow names an SDK 36 class and fails to load on SDK 35.
 */
@Implements(WallpaperManager.class)
public class HostWallpaper {

    static Bitmap current;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        current = bitmap;
    }
}
