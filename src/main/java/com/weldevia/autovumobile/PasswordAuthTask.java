/*
 * Checks in the background whether the saved sign-in is still accepted and marks it failed when
 * not. doInBackground posts the stored "Token" and "UserName" as a "PasswordCheck" form request.
 * onPostExecute then runs on the main thread and writes "Fail" to "Status" when the result is
 * false. The request is skipped, with a false result, when the status is already "Fail" or the
 * user name is empty.
 */
package com.weldevia.autovumobile;

import android.os.AsyncTask;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Authenticate the user with saved username and token
 *
 */
public class PasswordAuthTask extends AsyncTask<Void, Void, Boolean> {
    private final OkHttpClient client = new OkHttpClient();

    private final SQLlite db;

    /**
     * Constructor
     * @param db
     */
    public PasswordAuthTask(final SQLlite db) {
        this.db = db;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false when the condition below fails, so onPostExecute writes "Fail" again even if
        // it was already set.
        boolean bSuccess = false;
        String token = db.getMiscItem("Token");
        String userName = db.getMiscItem("UserName");

        if (!db.getMiscItem("Status").equals("Fail") && !userName.equals("")) {
            // Set to true before the request, so only an explicit sign-out reply turns it back to
            // false.
            bSuccess = true;

            final RequestBody body = new FormBody.Builder()
                    .add("r", "PasswordCheck")
                    .add("Token", token)
                    .add("UserName", userName)
                    .add("Platform", "Android")
                    .add("APPver", String.valueOf(BuildConfig.VERSION_CODE))
                    .build();

            final Request request = new Request.Builder()
                    .url(AutoVuUtils.getApiUrl())
                    .post(body)
                    .build();

            try {
                final Response response = client.newCall(request).execute();
                final JSONObject jsonResponse = new JSONObject(response.body().string());
                // Only the exact "SignOut" status signs the user out; any other status, or a
                // missing key that makes getString throw, leaves the result true.
                if (jsonResponse.getString("Status").equals("SignOut"))
                    bSuccess = false;
            } catch (Exception e) {
                // Network or parse errors keep the user signed in
            }
        }

        return bSuccess;
    }

    @Override
    protected void onPostExecute(Boolean bSuccess)
    {
        if (!bSuccess)
            db.setMiscItem("Status", "Fail");

        super.onPostExecute(bSuccess);
    }
}
