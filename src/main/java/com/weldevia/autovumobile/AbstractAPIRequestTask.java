package com.weldevia.autovumobile;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Sends one API request and turns the response into a result. Executed with the database, which
 * supplies the stored Token and UserName. Any failure, network or parsing, gives a null result.
 *
 * @param <T> Type of the result passed to onPostExecute.
 */
public abstract class AbstractAPIRequestTask<T> extends AsyncTask<SQLlite, Void, T> {
    private final OkHttpClient client = new OkHttpClient();

    private final String requestName;
    private final Map<String, String> params;

    /**
     * @param requestName Value of the request's "r" field.
     * @param params Fields sent after the common ones.
     */
    public AbstractAPIRequestTask(String requestName, Map<String, String> params) {
        this.requestName = requestName;
        this.params = params;
    }

    @Override
    protected T doInBackground(SQLlite... dbs) {
        SQLlite db = dbs[0];

        try {
            FormBody.Builder body = new FormBody.Builder()
                    .add("r", requestName)
                    .add("Token", db.getMiscItem("Token"))
                    .add("UserName", db.getMiscItem("UserName"))
                    .add("Platform", "Android")
                    .add("APPver", String.valueOf(BuildConfig.VERSION_CODE));
            for (Map.Entry<String, String> param : params.entrySet())
                body.add(param.getKey(), param.getValue());

            Request request = new Request.Builder()
                    .url(AutoVuUtils.getApiUrl())
                    .post(body.build())
                    .build();

            try (Response response = client.newCall(request).execute()) {
                return extractResult(response.body().string());
            }
        } catch (Exception e) {
            Log.e(requestName, String.valueOf(e.getMessage()), e);
            return null;
        }
    }

    /**
     * Reads the result from the response body; runs on the worker thread.
     */
    protected abstract T extractResult(String JSONString) throws JSONException;
}
