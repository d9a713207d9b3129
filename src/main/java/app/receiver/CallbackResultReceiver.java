/*
 * Passes each result delivered to this ResultReceiver on to the Callback set with setCallback, on
 * the given Handler's thread; results that arrive while no callback is set are dropped.
 */
package app.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class CallbackResultReceiver extends ResultReceiver {

    private Callback callback;

    public CallbackResultReceiver(Handler handler) {
        super(handler);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    public interface Callback {
        void onServiceResult(int resultCode, Bundle data);
    }
    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        if (callback != null) {
            callback.onServiceResult(resultCode, data);
        }
    }
}
