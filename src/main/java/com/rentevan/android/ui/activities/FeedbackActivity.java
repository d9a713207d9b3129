/*
 * Collects a name, a ten-digit contact number, an email and a message, checks them, and posts them
 * as JSON to a feedback endpoint. A tap on submit runs validateForm, which on success copies the
 * four texts into the Song held in form. Only then, and only with a connected network, does
 * submitFeedback read them back out of the same fields and queue a Volley POST. The reply goes to
 * onSubmitResponse, which closes the screen when the status is true.
 */
package com.rentevan.android.ui.activities;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import app.model.Song;
import app.network.ErrorMessageResolver;
import app.network.ImageLoaderManager;
import app.prefs.SessionPrefs;

import com.rentevan.android.R;
import com.rentevan.android.utils.ActivityViews;
import com.rentevan.android.utils.Messages;
import com.rentevan.android.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Shared view helper that validates fields and shows the progress indicator while the request
     * runs.
     */
    ActivityViews helper;
    /**
     * Carries the validated input from validateForm to submitFeedback: artist holds the name,
     * fileName the number, categoryId the email and duration the message.
     */
    Song form;

    /**
     * A reply without a usable status key does nothing, so the screen stays open. Status true
     * shows a toast and finishes; status false shows the generic error toast.
     */
    private void onSubmitResponse(JSONObject response) {
        try {
            if (response != null && hasValue(response, "status")) {
                boolean status = response.getBoolean("status");
                if (status) {
                    Messages.showToast(this, "Submitted Successfully");
                    finish();
                } else {
                    Messages.showErrorToast(this);
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * True only when the key exists and is not JSON null; a null object also gives false.
     */
    private boolean hasValue(JSONObject jsonObject, String key) {
        return jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key);
    }

    private void setupSubmitButton() {
        findViewById(R.id.id_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the connectivity check, so field errors show even when
                // offline.
                if (validateForm()) {
                    if (NetworkUtils.isConnected(FeedbackActivity.this)) {
                        submitFeedback();
                    } else {
                        Messages.showNoInternetToast(FeedbackActivity.this);
                    }
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar contactToolbar = (Toolbar) findViewById(R.id.id_contact_app_bar);
        contactToolbar.setTitle(R.string.string_activity_name_feedback);
        setSupportActionBar(contactToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void submitFeedback() {
        JSONObject jsonObject = new JSONObject();
        try {
            // This is the id saved by MainActivity.registerDevice; until that registration has
            // succeeded it is null and is sent as JSON null.
            Object userId = new SessionPrefs(this).getUserId();
            jsonObject.put("UserId", userId == null ? JSONObject.NULL : userId);
            jsonObject.put("DeviceId", getAndroidId());
            jsonObject.put("Mobile", form.getFileName());
            jsonObject.put("Name", form.getArtist());
            // The email slot is sent as JSON null when categoryId is null, for example when
            // validateForm has never completed.
            jsonObject.put("Email", form.getCategoryId() == null ? JSONObject.NULL : form.getCategoryId());
            jsonObject.put("Message", form.getDuration());
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        // Shown before queuing; both the success and the error listener hide it again.
        helper.showProgress();

        RequestQueue requestQueue = ImageLoaderManager.getInstance().getRequestQueue();
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                "https://backend.example/feedback.php",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onSubmitResponse(response);
                helper.hideProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorMessageResolver resolver = new ErrorMessageResolver(FeedbackActivity.this);
                resolver.getErrorMessage(error);
                helper.hideProgress();
            }
        }) {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.NORMAL;
            }
        };
        // Uses an 8000 ms timeout and one retry with backoff multiplier 1.0, so the second try
        // also waits 8000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
        requestQueue.add(request);

    }

    /**
     * Checks the fields top to bottom and stops at the first failure, focusing that field and
     * returning false. The values stored in form change only when every check passes.
     */
    private boolean validateForm() {
        EditText nameEdit = (EditText) findViewById(R.id.id_name);
        EditText credentialsEdit = (EditText) findViewById(R.id.id_credentails_contact);
        EditText emailEdit = (EditText) findViewById(R.id.id_email);
        EditText msgEdit = (EditText) findViewById(R.id.id_msg);

        // validating name field

        if (helper.validateField(
                nameEdit,
                String.valueOf(nameEdit.getText()))) {
            // A true result from validateField means the field is rejected, hence the focus and
            // the early return.
            nameEdit.requestFocus();
            return false;
        }


        // validating contact number field


        if (helper.validateField(
                credentialsEdit,
                String.valueOf(credentialsEdit.getText()))) {
            credentialsEdit.requestFocus();
            return false;
        }


        // The number must be exactly ten characters and start with 7, 8 or 9. "9876543210" passes,
        // "987654321" fails on length, and "6876543210" fails on the first digit. The length check
        // comes first, so charAt(0) is never read on empty text.
        if (String.valueOf(credentialsEdit.getText()).length() != 10) {
            credentialsEdit.setTextColor(getResources().getColor(R.color.colorErrorMessage));
            credentialsEdit.setSelected(true);
            Toast.makeText(this,
                    "Incorrect Number",
                    Toast.LENGTH_LONG).show();

            credentialsEdit.requestFocus();
            return false;
        } else if (!(((String.valueOf(credentialsEdit.getText()).charAt(0))) == '7'
                || ((String.valueOf(credentialsEdit.getText()).charAt(0))) == '8'
                || ((String.valueOf(credentialsEdit.getText()).charAt(0))) == '9')) {
            credentialsEdit.setTextColor(getResources().getColor(R.color.colorErrorMessage));
            credentialsEdit.setSelected(true);
            Toast.makeText(this,
                    R.string.string_number_should_be,
                    Toast.LENGTH_LONG).show();

            credentialsEdit.requestFocus();
            return false;

        } else {
            // Clears the error highlight left by an earlier failed attempt; the error text colour
            // is replaced only once all checks pass.
            credentialsEdit.setSelected(false);
        }

        // validating email field


        if (helper.validateField(
                emailEdit,
                String.valueOf(emailEdit.getText()))) {
            emailEdit.requestFocus();
            return false;
        }


        // A non-empty value such as "name@" passes validateField but still fails this pattern.
        if (!(Patterns.EMAIL_ADDRESS.matcher(String.valueOf(emailEdit.getText())).matches())) {
            emailEdit.setSelected(true);
            emailEdit.setTextColor(getResources().getColor(R.color.colorErrorMessage));
            emailEdit.requestFocus();
            return false;
        } else {
            emailEdit.setSelected(false);
        }


        // validating message field

        if (helper.validateField(
                msgEdit,
                String.valueOf(msgEdit.getText()))) {
            msgEdit.requestFocus();
            return false;
        }

        // Reached only when every check passed. The number and email switch to the success colour,
        // and the four values are copied into form for submitFeedback.
        credentialsEdit.setTextColor(getResources().getColor(R.color.colorTextSuccess));
        emailEdit.setTextColor(getResources().getColor(R.color.colorTextSuccess));
        form.setArtist(nameEdit.getText().toString());
        form.setFileName(String.valueOf(credentialsEdit.getText()));
        form.setCategoryId(emailEdit.getText().toString());
        form.setDuration(msgEdit.getText().toString());

        return true;
    }

    public String getAndroidId() {
        // String concatenation turns a null lookup into the text "null" rather than returning
        // null.
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return "" + id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // helper and form must exist before the submit button can be tapped, so they are created
        // before setupSubmitButton.
        helper = new ActivityViews(this);
        form = new Song();

        setupToolbar();
        setupSubmitButton();
    }

}
