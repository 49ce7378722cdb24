/*
 * Tests the two-factor sign-in paths for rep3. A pending six-digit code holds a dialog that cannot
 * be cancelled until the server's code is cleared, and nothing is imported until then. An account
 * registered on another device is signed out and sent back to the login form. rep3 reads that
 * user's record from the server state, which the tests change before or during sign-in.
 */
package com.weldevia.autovumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class TwoFactorTest extends ServerTestBase {

    private JSONObject rep3() throws Exception {
        return server.state().getJSONObject("Users").getJSONObject("rep3");
    }

    @Test
    public void pendingCodeHoldsTheScreenUntilThePortalClearsIt() throws Exception {
        ListView list = launchSignedIn("rep3", "secret3").findViewById(R.id.listview);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so the screen stays held until the code clears.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Confirm this code to continue: 123456", shadowOf(dialog).getMessage().toString());
        // Nothing is imported while the code is pending.
        assertTrue(db().getAllDiary(false).isEmpty());

        // The portal confirms the code; the sync retries 3 s after Begin2FA and gets "0".
        synchronized (server) {
            rep3().put("SixDigitCode", "0");
        }
        // Moves the main looper's clock 3 s forward, so the delayed retry runs without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> !dialog.isShowing());
        waitFor(() -> !db().getAllDiary(false).isEmpty());
        // After confirmation the stored code reads as the text "null".
        assertEquals("null", db().getMiscItem("SixDigitCode"));
        // The diary redraws with the imported jobs, with no pull.
        waitFor(() -> list.getCount() > 0);
    }

    @Test
    public void accountRegisteredOnAnotherDeviceIsSignedOut() throws Exception {
        // Changed before sign-in, so the first sync already sees the other device.
        rep3().put("RegisteredDeviceID", "another-device");
        DiaryPageActivity diary = launchSignedIn("rep3", "secret3");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This account has signed in on another device.", ShadowToast.getTextOfLatestToast());
        assertEquals("Fail", db().getMiscItem("Status"));
        // Sign-out clears the stored user name and token, as well as setting Status to Fail.
        assertEquals("", db().getMiscItem("UserName"));
        assertEquals("", db().getMiscItem("Token"));

        // The diary's own refresh also leaves for MainActivity, without flags.
        Intent signedOut;
        // Skips the started intents with no flags and stops at the first flagged one.
        do {
            signedOut = shadowOf(diary).getNextStartedActivity();
        } while (signedOut.getFlags() == 0);
        assertEquals(MainActivity.class.getName(), signedOut.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK makes the login screen replace the whole back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, signedOut.getFlags());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signedOut).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_form).getVisibility());
    }
}
