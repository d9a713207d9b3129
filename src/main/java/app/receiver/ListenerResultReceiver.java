/*
 * Relays results sent to this ResultReceiver to the registered Listener on the constructor's
 * Handler thread; with no listener set, or after setting null, results are discarded.
 */
package app.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ListenerResultReceiver extends ResultReceiver {

    private Listener listener;

    public ListenerResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
    public interface Listener {
        void onResult(int resultCode, Bundle data);
    }
    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        if (listener != null) {
            listener.onResult(resultCode, data);
        }
    }
}
