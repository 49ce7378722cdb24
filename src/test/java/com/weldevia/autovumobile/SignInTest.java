/*
 * Checks sign-in against the test server: correct details reach a diary filled from the local
 * database, a wrong password keeps the form and shows the server's message, and a stored token the
 * server refuses sends the app back to the form.
 */
package com.weldevia.autovumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends ServerTestBase {

    @Test
    public void signInReachesTheDiaryWithTheUsersJobs() {
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        assertEquals("rep1", db().getMiscItem("UserName"));
        ListView list = diary.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The diary shows one row for each job that getAllDiary(false) returns.
        assertEquals(db().getAllDiary(false).size(), list.getAdapter().getCount());
        // The sync stored job 4001 locally.
        assertTrue(db().getJobId("4001").length() > 0);
    }

    @Test
    public void wrongPasswordStaysOnTheFormWithTheServersMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.username)).setText("rep1");
        ((EditText) main.findViewById(R.id.password)).setText("wrong");
        main.findViewById(R.id.sign_in).performClick();
        TextView message = main.findViewById(R.id.login_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Incorrect user name or password.", message.getText().toString());
        // No activity was started, and a failed sign-in stores no token.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", db().getMiscItem("Token"));
    }

    @Test
    public void refusedStoredSessionLandsOnTheForm() {
        // A stored session makes the launcher try the token; once the server refuses it, Status
        // becomes Fail and the form is shown.
        db().setMiscItem("UserName", "rep1");
        db().setMiscItem("Token", "expired");
        db().setMiscItem("Status", "Success");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertEquals("Fail", db().getMiscItem("Status"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
