/*
 * Turns a Volley request error into a user-facing message taken from the string resources of the
 * context given at construction.
 */
package app.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.rentevan.android.R;

public class ErrorMessageResolver {
    /**
     * Used only to look up string resources, and held for as long as the resolver lives.
     */
    private Context context;

    public ErrorMessageResolver(Context context) {
        this.context = context;

    }

    /**
     * The first matching type wins, so order matters. TimeoutError, NoConnectionError and ServerError all map to the timeout message.
     * Any other error type returns an empty string.
     */
    public String getErrorMessage(VolleyError error) {
        if (error instanceof TimeoutError|| error instanceof NoConnectionError) {
            return context.getString(R.string.conection_time_out);
        } else if (error instanceof AuthFailureError) {
            return context.getString(R.string.connection_not_authorized);
        } else if (error instanceof ServerError) {
            return context.getString(R.string.conection_time_out);
        } else if (error instanceof NetworkError) {
            return context.getString(R.string.connection_network_failure);
        } else if (error instanceof ParseError) {
            return context.getString(R.string.connection_something_went_wrong);
        }
        return "";
    }
}
