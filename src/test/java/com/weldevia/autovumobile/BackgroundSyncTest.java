/*
 * Checks that signing in starts FetchService and schedules it again on a repeating alarm. It then
 * checks that a single run of that service uploads a job accepted on the device, downloads a job
 * added on the server and stores the route.
 */
package com.weldevia.autovumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class BackgroundSyncTest extends ServerTestBase {

    @Test
    public void signInSchedulesFetchServiceWhoseRunSyncsAndFetchesTheRoute() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        Intent fetch = shadowOf(app()).getNextStartedService();
        assertEquals(FetchService.class.getName(), fetch.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 60 * 1000 ms, so the alarm repeats every minute.
        assertEquals(60 * 1000, alarm.getIntervalMs());
        assertEquals(fetch.getComponent(), shadowOf(alarm.operation).getSavedIntent().getComponent());
        DiaryTest.waitForSync(diary);
        // The job is accepted only in the local database, so the server can mark it Accepted only
        // after the fetch below uploads it.
        db().updateAccept(db().getJobId("4001"));
        synchronized (server) {
            // A copy of job 4005 under ServBID 4099 gives the server one job the device has not
            // stored yet.
            server.state().getJSONArray("Jobs").put(new JSONObject(find(server.state().getJSONArray("Jobs"),
                    "ServBID", "4005").toString()).put("ServBID", "4099"));
        }
        Thread.sleep(2000); // a fetch under 2 s after the last one is skipped
        // The service is started directly with the saved intent instead of waiting a minute for
        // the alarm.
        Robolectric.buildIntentService(FetchService.class, fetch).create().startCommand(0, 1);
        // The route is fetched last, once the sync is done.
        waitFor(() -> db().getServiceRouteItem("3101") != null);
        // Six rows count only once the copied job 4099 has been downloaded into the local diary.
        assertEquals(6, db().getAllDiary(false).size());
        synchronized (server) {
            assertTrue(find(server.state().getJSONArray("Jobs"), "ServBID", "4001").has("Accepted"));
        }
    }
}
