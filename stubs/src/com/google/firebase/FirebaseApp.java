package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app start (not served for this build): it keeps the context and sends
 * nothing.
 */
public class FirebaseApp {

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        // Makes a new instance on every call and loads no options, unlike Firebase, which reads
        // the app's options from its resources and registers a default app.
        return new FirebaseApp(context.getApplicationContext());
    }
}
