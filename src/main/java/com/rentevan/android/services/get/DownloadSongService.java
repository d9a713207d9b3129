/*
 * Runs on the IntentService worker thread, one intent at a time. It fetches one song over HTTP
 * into a temporary file, renames that file into the songs folder and sends a code to the caller's
 * ResultReceiver.
 */
package com.rentevan.android.services.get;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.constants.IntentKey;

import com.rentevan.android.utils.Messages;
import com.rentevan.android.utils.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads the song named by INTENT_FOR_FILE_NAME into the songs folder and reports 1 on success
 * or 2 on failure to the receiver in TAG_RECEIVER.
 */
public class DownloadSongService extends IntentService {

    public DownloadSongService() {
        super("DownloadSongService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(IntentKey.TAG_RECEIVER.getValue());
        String fileName = intent.getStringExtra(IntentKey.INTENT_FOR_FILE_NAME.getValue());
        File target = new File(StoragePaths.getSongsDir(), fileName);
        // The song is written beside its final name first, so a broken download never looks
        // like a song on disk.
        File partial = new File(target.getPath() + ".part");
        // Starts as the failure code, and only a completed rename turns it into 1. A non-200
        // reply, an exception or a failed rename all report 2.
        int result = 2;
        try {
            // URLEncoder turns a space into a plus sign, which the replace then turns into %20 for
            // the path; "my song.mp3" is requested as "my%20song.mp3".
            HttpURLConnection connection = (HttpURLConnection) new URL("http://backend.example/songs/"
                    + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20")).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
                if (partial.renameTo(target)) {
                    result = 1;
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            Messages.logDebug(e.getMessage() + " download");
        }
        // After a successful rename the partial path no longer exists, so this only removes what a
        // failed download left behind.
        partial.delete();
        receiver.send(result, new Bundle());
    }

}
