/*
 * Static helpers that show short toasts, with fixed resource text or caller text, and write debug
 * log lines under one fixed tag.
 */
package com.rentevan.android.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.rentevan.android.R;

public class Messages {

    public static void showNoInternetToast(Context context) {
        Toast.makeText(context, context.getString(R.string.connection_check_no_internet), Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        // Concatenating an empty string turns a null message into the text null instead of passing
        // null to makeText.
        Toast.makeText(context, message + "", Toast.LENGTH_SHORT).show();
    }

    public static void logDebug(String message) {
        String TAG = "Jamun";
        Log.d(TAG, " " + message);
    }

    public static void showErrorToast(Context context) {
        Toast.makeText(context, context.getString(R.string.connection_something_went_wrong), Toast.LENGTH_SHORT).show();
    }

}
