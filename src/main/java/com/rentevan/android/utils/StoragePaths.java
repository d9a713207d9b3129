/*
 * Builds the app's folders under the external storage directory, each named below a shared
 * "Rentevan" folder.
 */
package com.rentevan.android.utils;

import android.os.Environment;

import java.io.File;

/**
 * The app's two folders on external storage. Each getter creates its folder when it is missing.
 */
public class StoragePaths {

    private static File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Rentevan" + File.separator + name);
        // The result of mkdirs is not checked, so the folder is returned whether or not it could
        // be created.
        dir.mkdirs();
        return dir;
    }

    public static File getImagesDir() {
        return folder("Images");
    }

    public static File getSongsDir() {
        return folder("Songs");
    }

}
