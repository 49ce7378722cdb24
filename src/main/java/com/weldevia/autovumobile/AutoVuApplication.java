package com.weldevia.autovumobile;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.CursorWindow;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

/**
 * Owns the single database helper that activities and adapters reach through
 * getApplicationContext().
 */
public class AutoVuApplication extends Application {

    // Interval between background fetches.
    private static final long FETCH_INTERVAL_MS = 1000 * 60; // 1 minute

    private SQLlite database;

    @Override
    public void onCreate() {
        super.onCreate();

        initSQLite();
        // FirebaseInitProvider normally does this before onCreate; a second call returns the
        // same app. It reads the google_app_id, google_api_key, gcm_defaultSenderId and
        // project_id string resources.
        FirebaseApp.initializeApp(this);
    }

    /**
     * Setups up the database.  Note that this is done in the onCreate() call and not at application
     * construction time as this way we can ensure we have a context for the application (which is
     * required by the SQLlite helper super class).
     */
    private void initSQLite() {

        // The following lines over-ride the default cursor window size so that we can increase it,
        // as a single cursor that pulls out all the jobs data at once may fail by hitting the limit.
        try {
            // Reflection on a private platform field. If the field is missing or blocked, the
            // error is only logged and the default window size stays. 50 * 1024 * 1024 =
            // 52,428,800 bytes.
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            field.set(null, 50 * 1024 * 1024); // 50MB
        } catch (Exception e) {
            Log.e("AutoVuApplication", "Unable to over-ride SQLite cursor window size.", e);
        }

        // Create a database helper object
        this.database = new SQLlite(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Probably cleaner if the database was closed here
        this.database.close();
    }

    public SQLlite getDatabase() {
        return this.database;
    }

    public void initBackgroundFetching() {
        AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
        if (alarm != null) {
            // Request code 0 and the same service intent make this match any earlier alarm, so the
            // cancel removes it and repeated calls don't stack schedules.
            PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), FetchService.class), PendingIntent.FLAG_IMMUTABLE);
            alarm.cancel(alarmIntent);

            // Execute one immediately
            startService(new Intent(getApplicationContext(), FetchService.class));

            // .. and automatically every now and then
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + FETCH_INTERVAL_MS, FETCH_INTERVAL_MS, alarmIntent);
        }
    }
}
