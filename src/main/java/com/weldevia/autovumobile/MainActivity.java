package com.weldevia.autovumobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Launcher and sign-in screen. A stored session is re-checked with the server and goes straight
 * to the diary. Otherwise, or when the server refuses the session, the sign-in form is shown.
 */
public class MainActivity extends AbstractActionBarActivity {

    private static final int REQUEST_PERMISSION_NOTIFICATIONS = 1;

    public MainActivity() {
        super(R.layout.lay_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Workforce Manager");

        findViewById(R.id.sign_in).setOnClickListener(v -> signIn());
        findViewById(R.id.no_account).setOnClickListener(
                v -> startActivity(new Intent(this, NoAccountActivity.class)));

        // From Android 13 pushed notifications show only once this is granted; a refusal leaves them off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_PERMISSION_NOTIFICATIONS);
        }

        SQLlite db = getDatabase();
        // Sign-out and a failed sync store Status "Fail"; a fresh install has no user name.
        if (!db.getMiscItem("Status").equals("Fail") && !db.getMiscItem("UserName").equals("")) {
            showProgress(true);
            new PasswordAuthTask(db) {
                @Override
                protected void onPostExecute(Boolean bSuccess) {
                    // The base class stores Status "Fail" when the session was refused.
                    super.onPostExecute(bSuccess);
                    if (bSuccess)
                        openDiary();
                    else
                        showProgress(false);
                }
            }.execute();
        } else {
            showProgress(false);
        }
    }

    /**
     * Shows either the progress bar or the sign-in form.
     */
    private void showProgress(boolean busy) {
        findViewById(R.id.login_progress).setVisibility(busy ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_form).setVisibility(busy ? View.GONE : View.VISIBLE);
    }

    private void showLoginMessage(String message) {
        TextView messageView = findViewById(R.id.login_message);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    private void signIn() {
        String userName = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();

        if (userName.isEmpty() || password.isEmpty()) {
            showLoginMessage("Please enter your user name and password.");
        } else {
            showProgress(true);
            new LoginTask(userName, password).execute();
        }
    }

    /**
     * Starts background syncing and opens the user's own diary. This screen is left, so Back from
     * the diary closes the app.
     */
    private void openDiary() {
        ((AutoVuApplication) getApplication()).initBackgroundFetching();
        startActivity(new Intent(this, DiaryPageActivity.class));
        finish();
    }

    /**
     * Sends the user name and password. The result is the server's response, or null when the
     * server could not be reached or did not answer in JSON.
     */
    private class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        private final OkHttpClient client = new OkHttpClient();
        private final String userName;
        private final String password;

        public LoginTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            final RequestBody body = new FormBody.Builder()
                    .add("r", "Login")
                    .add("UserName", userName)
                    .add("Password", password)
                    .add("Platform", "Android")
                    .add("APPver", String.valueOf(BuildConfig.VERSION_CODE))
                    .build();

            final Request request = new Request.Builder()
                    .url(AutoVuUtils.getApiUrl())
                    .post(body)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                return new JSONObject(response.body().string());
            } catch (Exception e) {
                Log.e("LoginTask", String.valueOf(e.getMessage()), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            showProgress(false);

            if (result == null) {
                showLoginMessage("Network unavailable. Please try again.");
            } else if ("Success".equals(result.optString("Status")) && !result.optString("Token").isEmpty()) {
                // Every request reads these; a Status other than "Fail" marks the user signed in.
                SQLlite db = getDatabase();
                db.setMiscItem("UserName", userName);
                db.setMiscItem("Token", result.optString("Token"));
                db.setMiscItem("Status", result.optString("Status"));
                openDiary();
            } else {
                showLoginMessage(result.optString("Message", "Sign in failed."));
            }
        }
    }
}
