package app.network;

import android.content.Context;

import b.a.a.j;
import b.a.a.l;
import b.a.a.m;
import b.a.a.s;
import b.a.a.t;
import b.a.a.u;

import com.rentevan.android.R;

public class ErrorMessageResolver {
    private Context context;

    public ErrorMessageResolver(Context context) {
        this.context = context;

    }

    /**
     * The first matching type wins, so order matters. t, l and s all map to the timeout message.
     * Any other error type returns an empty string.
     */
    public String getErrorMessage(u error) {
        if (error instanceof t|| error instanceof l) {
            return context.getString(R.string.conection_time_out);
        } else if (error instanceof b.a.a.a_2) {
            return context.getString(R.string.connection_not_authorized);
        } else if (error instanceof s) {
            return context.getString(R.string.conection_time_out);
        } else if (error instanceof j) {
            return context.getString(R.string.connection_network_failure);
        } else if (error instanceof m) {
            return context.getString(R.string.connection_something_went_wrong);
        }
        return "";
    }
}
