package com.rentevan.android;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.rentevan.android.ui.activities.FeedbackActivity;
import com.rentevan.android.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.prefs.SessionPrefs;
import stub.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private BackendStandIn backend;
    private Application app;
    private FeedbackActivity form;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backend = AppHost.startBackend();
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the menu item starts FeedbackActivity, whose intent is then taken from the
        // list activity's started activities.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.id_menu_feedback));
        form = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private EditText fill(int id, String text) {
        EditText field = form.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * Fills the four fields in form order and taps submit, so each call overwrites whatever the
     * previous call typed.
     */
    private void fillAll(String name, String number, String email, String message) {
        fill(R.id.id_name, name);
        fill(R.id.id_credentails_contact, number);
        fill(R.id.id_email, email);
        fill(R.id.id_msg, message);
        form.findViewById(R.id.id_submit_button).performClick();
    }

    @Test
    public void aFilledFormReachesTheBackendAndCloses() throws Exception {
        // The stored user id is expected in the UserId field of the record that is sent.
        new SessionPrefs(app).saveUserId("1001");
        fillAll("Asha", "9876543210", "asha@example.com", "Lovely songs");
        // Checked straight after the click: the progress bar shows while the request is pending
        // and is hidden again after success.
        assertEquals(View.VISIBLE, form.findViewById(R.id.id_progress_bar_linear).getVisibility());
        assertTrue(AppHost.waitFor(() -> form.isFinishing()));
        assertEquals("Submitted Successfully", ShadowToast.getTextOfLatestToast());
        Map<String, String> record = backend.records("feedback").get(0);
        assertEquals("Asha|9876543210|asha@example.com|Lovely songs|1001", record.get("Name") + "|" + record.get("Mobile")
                + "|" + record.get("Email") + "|" + record.get("Message") + "|" + record.get("UserId"));
        assertEquals(View.GONE, form.findViewById(R.id.id_progress_bar_linear).getVisibility());
    }

    @Test
    public void theFirstWrongFieldStopsTheFormAndTakesFocus() throws Exception {
        int error = app.getResources().getColor(R.color.colorErrorMessage);
        // Each case below corrects the earlier wrong field and breaks the next one, so the checks
        // run in order: name, number, email, message.
        fillAll("", "9876543210", "asha@example.com", "Hi");
        assertTrue(form.findViewById(R.id.id_name).isFocused());
        assertEquals(error, ((EditText) form.findViewById(R.id.id_name)).getCurrentHintTextColor());

        // Nine digits fail the length check and bring the Incorrect Number toast.
        fillAll("Asha", "987654321", "asha@example.com", "Hi");
        assertTrue(form.findViewById(R.id.id_credentails_contact).isFocused());
        assertEquals("Incorrect Number", ShadowToast.getTextOfLatestToast());

        // Ten digits starting with 6 are refused with a different toast, while the later cases
        // start with 8 and 7 and pass the number check.
        fillAll("Asha", "6876543210", "asha@example.com", "Hi");
        assertEquals(app.getString(R.string.string_number_should_be), ShadowToast.getTextOfLatestToast());
        assertEquals(error, ((EditText) form.findViewById(R.id.id_credentails_contact)).getCurrentTextColor());

        fillAll("Asha", "8876543210", "asha@example", "Hi");
        assertTrue(form.findViewById(R.id.id_email).isFocused());
        assertEquals(error, ((EditText) form.findViewById(R.id.id_email)).getCurrentTextColor());

        fillAll("Asha", "7876543210", "asha@example.com", "");
        assertTrue(form.findViewById(R.id.id_msg).isFocused());

        AppHost.settle();
        assertTrue(backend.records("feedback").isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void offlineTheFormSaysSoAndSendsNothing() throws Exception {
        // With no active network the form must stop before sending; settle then gives any stray
        // request time to arrive.
        AppHost.setOnline(false);
        fillAll("Asha", "9876543210", "asha@example.com", "Lovely songs");
        assertEquals(app.getString(R.string.connection_check_no_internet), ShadowToast.getTextOfLatestToast());
        AppHost.settle();
        assertTrue(backend.records("feedback").isEmpty());
    }
}
