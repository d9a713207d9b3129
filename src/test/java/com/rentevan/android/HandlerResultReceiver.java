/*
 * Replaces ResultReceiver.send. It reads the receiver's mHandler field and, when a Handler is set,
 * posts the callback so the result arrives only when that Handler's looper runs. With no Handler,
 * it calls back at once on the sender's thread.
 */
package com.rentevan.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Sends as Android does: a receiver made with a Handler gets its results on that Handler's thread.
 * Robolectric's own ResultReceiver shadow calls the receiver at once on the sender's thread.
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiver {

    @RealObject
    private ResultReceiver receiver;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        // onReceiveResult is protected, so it is reached by reflection with its exact parameter
        // types, int and Bundle.
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
