package com.weldevia.autovumobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.ApiServer;

/**
 * Starts the stand-in API server from its seed for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected ApiServer server;

    @Before
    public void startServer() throws IOException {
        server = ApiServer.start("stubs/server/seed.json", 0);
        System.setProperty("autovu.api", server.url());
        // Notifications already allowed: the sign-in screen starts no permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("autovu.api");
        // FirebaseApp is static state: each test's application starts its own.
        for (FirebaseApp firebaseApp : FirebaseApp.getApps(app())) {
            firebaseApp.delete();
        }
    }

    protected AutoVuApplication app() {
        return (AutoVuApplication) RuntimeEnvironment.getApplication();
    }

    protected SQLlite db() {
        return app().getDatabase();
    }

    /**
     * Signs in the way the sign-in screen stores a session: a Login request, then the misc items.
     */
    protected void signIn(String userName, String password) throws IOException, JSONException {
        FormBody body = new FormBody.Builder().add("r", "Login").add("UserName", userName)
                .add("Password", password).add("Platform", "Android").add("APPver", String.valueOf(BuildConfig.VERSION_CODE)).build();
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url(server.url()).post(body).build()).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            db().setMiscItem("UserName", userName);
            db().setMiscItem("Token", json.getString("Token"));
            db().setMiscItem("Status", json.getString("Status"));
        }
    }

    /**
     * Starts the app at its launcher and signs in through the form; returns the started diary once
     * its first sync is done.
     */
    protected DiaryPageActivity launchSignedIn(String userName, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.username)).setText(userName);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.sign_in).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent diary = shadowOf(main).getNextStartedActivity();
        assertEquals(DiaryPageActivity.class.getName(), diary.getComponent().getClassName());
        syncsDone();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long before = tasks.getCompletedTaskCount();
        DiaryPageActivity page = Robolectric.buildActivity(DiaryPageActivity.class, diary).setup().get();
        // The diary syncs as it opens: wait for that sync and its redraw.
        waitFor(() -> tasks.getCompletedTaskCount() > before && tasks.getActiveCount() == 0);
        return page;
    }

    /**
     * Waits until no sync (or other background task) runs any more, and its result is in.
     */
    protected static void syncsDone() {
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    /**
     * Pulls a list down: runs what the swipe gesture runs, the layout's refresh listener.
     */
    protected static void pull(SwipeRefreshLayout layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results there).
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The stand-in's record with the given key value in one of its state's arrays.
     */
    protected JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** A copy of the stand-in's record with the key value in one of its state's arrays. */
    protected JSONObject record(String list, String key, String value) {
        synchronized (server) {
            try {
                return new JSONObject(find(server.state().getJSONArray(list), key, value).toString());
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }
}
