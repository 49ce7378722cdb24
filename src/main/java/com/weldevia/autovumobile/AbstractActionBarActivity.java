package com.weldevia.autovumobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It sets the layout given to the constructor, makes the layout's
 * toolbar the action bar, and offers the database and the dialogs the screens share.
 */
public abstract class AbstractActionBarActivity extends AppCompatActivity {

    private final int layoutResId;

    /**
     * Buttons switched off by toggleControls(false). Only these are switched on again, so a button
     * that was already disabled stays disabled.
     */
    private final List<View> disabledControls = new ArrayList<>();

    /**
     * Shown from Begin2FA until End2FA: the code the user confirms elsewhere (the web portal).
     */
    private AlertDialog twoFactorDialog;

    /**
     * Receives the two-factor broadcasts UpdateDataTask sends while this screen is shown.
     */
    private final BroadcastReceiver twoFactorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Begin2FA".equals(intent.getAction())) {
                // The sync sends this again every 3 s while the code is pending.
                if (twoFactorDialog == null)
                    twoFactorDialog = new AlertDialog.Builder(AbstractActionBarActivity.this)
                            .setTitle("Two-factor authentication")
                            // Created without a message, the message view stays hidden.
                            .setMessage("")
                            .setCancelable(false)
                            .create();
                twoFactorDialog.setMessage("Confirm this code to continue: "
                        + getDatabase().getMiscItem("SixDigitCode"));
                twoFactorDialog.show();
            } else if ("End2FA".equals(intent.getAction())) {
                // Every sync with no code pending sends this; only the one that closes the prompt
                // redraws, so the redraw's own sync does not start another.
                if (twoFactorDialog != null && twoFactorDialog.isShowing()) {
                    twoFactorDialog.dismiss();
                    onTwoFactorConfirmed();
                }
            } else {
                Toast.makeText(context, intent.getStringExtra("Message"), Toast.LENGTH_LONG).show();
                signOut();
            }
        }
    };

    public AbstractActionBarActivity(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        // Every layout has a toolbar with this id; screens call getSupportActionBar() straight
        // after this.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("Begin2FA");
        filter.addAction("End2FA");
        filter.addAction("Logout2FA");
        // The broadcasts carry no package; from API 33 a runtime receiver must say it is not
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(twoFactorReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(twoFactorReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(twoFactorReceiver);
    }

    /**
     * Sign-out drops the messaging token and clears the stored user. The flags empty the back
     * stack, so Back cannot return to the screen.
     */
    protected void signOut() {
        FirebaseMessaging.getInstance().deleteToken();
        SQLlite db = getDatabase();
        db.setMiscItem("Status", "Fail");
        db.setMiscItem("UserName", "");
        db.setMiscItem("Token", "");
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Runs once the two-factor prompt has closed: the sync's retry then imports the data. Screens
     * that show synced data redraw here.
     */
    protected void onTwoFactorConfirmed() {
    }

    /**
     * The application's single database helper. Safe to call from a worker thread.
     */
    public SQLlite getDatabase() {
        return ((AutoVuApplication) getApplication()).getDatabase();
    }

    /**
     * Disables the screen's buttons and switches while an action runs, or enables them again.
     */
    protected void toggleControls(boolean enabled) {
        if (enabled) {
            for (View control : disabledControls)
                control.setEnabled(true);
            disabledControls.clear();
        } else {
            disableControls(findViewById(android.R.id.content));
        }
    }

    private void disableControls(View view) {
        if (view instanceof Button) {
            // Button also covers switches and other compound buttons.
            if (view.isEnabled()) {
                view.setEnabled(false);
                disabledControls.add(view);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                disableControls(group.getChildAt(i));
        }
    }

    /**
     * Shows a message with an OK button.
     */
    protected void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Asks for confirmation. Only the positive button runs the listener; Cancel just closes.
     */
    protected void showConfirmationDialog(String title, String message, String positiveText,
                                          DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Asks a question that must be answered. The listener runs for both answers, with which
     * being DialogInterface.BUTTON_POSITIVE for Yes and BUTTON_NEGATIVE for No.
     */
    protected void askYesNoQuestion(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", listener)
                .show();
    }

    /**
     * Asks for one line of text. OK passes the text (possibly empty) to the callback; Cancel or
     * Back calls inputCancelled.
     */
    protected void promptForInput(String title, String message, InputDialogCallback callback) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        prompt(title, message, input, 0, callback);
    }

    /**
     * Asks for text of several lines. OK is refused while the text, trimmed, is shorter than
     * minChars; the dialog then stays open.
     */
    protected void promptForMultilineInput(String title, String hint, int lines, int minChars,
                                           InputDialogCallback callback) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(hint);
        input.setMinLines(lines);
        input.setGravity(Gravity.TOP | Gravity.START);
        prompt(title, null, input, minChars, callback);
    }

    private void prompt(String title, String message, EditText input, int minChars,
                        InputDialogCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", (d, which) -> callback.inputCancelled())
                .setOnCancelListener(d -> callback.inputCancelled())
                .create();
        dialog.show();

        // The OK listener is set after show() so that a refused input leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = input.getText().toString();
            if (text.trim().length() < minChars) {
                input.setError("Please enter at least " + minChars + " characters");
            } else {
                dialog.dismiss();
                callback.processResponse(text);
            }
        });
    }

    /**
     * Receives the outcome of promptForInput and promptForMultilineInput.
     */
    public interface InputDialogCallback {
        void processResponse(String response);

        void inputCancelled();
    }
}
