/*
 * Tests the tasks list and the time-keeping screen. Tasks are grouped under day separators and
 * refresh on a pull. The four shift buttons mark, store and upload their times, and the hour and
 * minute buttons adjust a time without moving it into the future. A job record stays locked until
 * the shift starts. BUTTONS and STATUSES are parallel, so index i pairs a button with the misc
 * item its time is stored under and with TK(i+1) on the server. open signs in and builds a drawer
 * screen. waitForUpload must pass between presses so each queued time row is sent before the next
 * is made.
 */
package com.weldevia.autovumobile;

import static com.weldevia.autovumobile.DiaryTest.SHOWN;
import static com.weldevia.autovumobile.DiaryTest.row;
import static com.weldevia.autovumobile.DiaryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class TasksAndTimeKeepingTest extends ServerTestBase {

    /**
     * Same order as STATUSES and as the TK1 to TK4 fields read in waitForUpload.
     */
    private static final int[] BUTTONS = {R.id.shiftstart_button, R.id.breakstart_button, R.id.breakend_button,
            R.id.shiftend_button};
    private static final String[] STATUSES = {"ShiftStart", "BreakStart", "BreakEnd", "ShiftEnd"};

    @Test
    public void tasksAreGroupedByDayAndPullToRefreshSyncs() throws Exception {
        TasksActivity tasks = open(R.id.tasks, TasksActivity.class).get();
        ListView list = tasks.findViewById(R.id.listview);
        // The three tasks arrive with the diary's sync.
        waitFor(() -> list.getCount() == 3);
        TextView yesterday = row(list, 0).findViewById(R.id.day_separator);
        assertEquals(LocalDate.now().minusDays(1).format(SHOWN) + " - Yesterday", yesterday.getText().toString());
        // Yesterday's separator is drawn in red.
        assertEquals(Color.parseColor("#EE0000"), yesterday.getCurrentTextColor());
        assertEquals("Return old parts", text(row(list, 0), R.id.task_subject));
        assertEquals(LocalDate.now().format(SHOWN) + " - Today", text(row(list, 1), R.id.day_separator));
        // Row 2 shares today's date with row 1, so its separator is hidden.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.day_separator).getVisibility());
        synchronized (server) {
            // Adds a task for tomorrow to the server, to be picked up by the pull.
            server.state().getJSONArray("Tasks").put(new JSONObject().put("RecID", 5).put("UserID", "101")
                    .put("DayOffset", 1).put("Subject", "Order parts"));
        }
        Thread.sleep(2000); // a fetch under 2 s after the last one is skipped
        pull(tasks.findViewById(R.id.swipe_refresh_layout));
        waitFor(() -> list.getCount() == 4);
        // Tomorrow's separator shows the date alone, with no word after it.
        assertEquals(LocalDate.now().plusDays(1).format(SHOWN), text(row(list, 3), R.id.day_separator));
    }

    @Test
    public void eachTimeKeepingButtonMarksStoresAndUploadsItsTime() {
        TimeKeepingActivity keeping = open(R.id.time_keeping, TimeKeepingActivity.class).get();
        for (int i = 0; i < BUTTONS.length; i++) {
            keeping.findViewById(BUTTONS[i]).performClick();
            for (int j = 0; j < BUTTONS.length; j++) {
                // Only the button just pressed is green; the other three are blue.
                assertEquals(i == j ? R.drawable.button_green : R.drawable.button_blue,
                        shadowOf(keeping.findViewById(BUTTONS[j]).getBackground()).getCreatedFromResId());
            }
            // The status line shows the local time stored for that status.
            assertEquals(db().getMiscItem(STATUSES[i] + "LocalDate"),
                    text(keeping.findViewById(android.R.id.content), R.id.time_status));
            waitForUpload(i);
        }
    }

    @Test
    public void adjustButtonsMoveTheStoredTimeButNotIntoTheFuture() {
        TimeKeepingActivity keeping = open(R.id.time_keeping, TimeKeepingActivity.class).get();
        // At local noon an hour or a minute back stays in the past on the same day.
        TimeZone zone = TimeZone.getDefault();
        // The zone offset puts the local time at 12:xx. At UTC hour h the zone is UTC+(12-h); at
        // 15:00 UTC, for example, it is UTC-3, which gives 12:00 local.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - OffsetDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            keeping.findViewById(R.id.shiftstart_button).performClick();
            waitForUpload(0);
            press(keeping, R.string.hour_plus);
            // Compares against the first 16 characters of Date.toString (weekday, month, day and
            // HH:mm), the form the local time is stored in. The shift was just started, so an hour
            // forward must not pass now.
            assertTrue(db().getMiscItem("ShiftStartLocalDate").compareTo(new Date().toString().substring(0, 16)) <= 0);
            waitForUpload(0);
            // Read after hour plus, so the minus steps are measured from whatever that press left.
            String local = db().getMiscItem("ShiftStartLocalDate");
            String utc = db().getMiscItem("ShiftStart");
            press(keeping, R.string.hour_minus);
            assertEquals(moved(local, -1, 0), db().getMiscItem("ShiftStartLocalDate"));
            // moved keeps only HH:mm, so ":00" is added to the expected UTC value; after the
            // adjust the seconds read zero.
            assertEquals(moved(utc, -1, 0) + ":00", db().getMiscItem("ShiftStart"));
            assertEquals(moved(local, -1, 0), text(keeping.findViewById(android.R.id.content), R.id.time_status));
            waitForUpload(0);
            press(keeping, R.string.min_minus);
            assertEquals(moved(local, -1, -1), db().getMiscItem("ShiftStartLocalDate"));
            assertEquals(moved(utc, -1, -1) + ":00", db().getMiscItem("ShiftStart"));
            waitForUpload(0);
            // A time from an earlier day whose text sorts after today's (say a Wednesday seen on a
            // Thursday) is still in the past, so a minute back moves it.
            Date past = new Date();
            // Steps back whole days until the date text sorts after today's, giving the case
            // described above.
            do {
                past = new Date(past.getTime() - 24 * 60 * 60 * 1000L);
            } while (past.toString().substring(0, 16).compareTo(new Date().toString().substring(0, 16)) <= 0);
            String pastLocal = past.toString().substring(0, 16);
            // Stores the UTC time in the same yyyy.MM.dd HH:mm:ss form as ShiftStart, so both
            // items describe the same moment.
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            db().setMiscItem("ShiftStartLocalDate", pastLocal);
            db().setMiscItem("ShiftStart", utcFormat.format(past));
            press(keeping, R.string.min_minus);
            assertEquals(moved(pastLocal, 0, -1), db().getMiscItem("ShiftStartLocalDate"));
            waitForUpload(0);
        } finally {
            // Restores the default zone so later tests run in the usual one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void jobRecordStaysLockedUntilTheShiftStarts() {
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        waitFor(() -> ((ListView) diary.findViewById(R.id.listview)).getCount() == 5);
        ActivityController<CustomerRecordActivity> record =
                Robolectric.buildActivity(CustomerRecordActivity.class, DiaryTest.tap(diary, 0)).setup();
        TextView lock = record.get().findViewById(R.id.recordlocked);
        assertEquals("Start your shift before updating", lock.getText().toString());
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.GONE, record.get().findViewById(R.id.button_accept).getVisibility());
        // Tapping the lock opens time keeping, where the shift is then started.
        lock.performClick();
        Robolectric.buildActivity(TimeKeepingActivity.class, shadowOf(record.get()).getNextStartedActivity())
                .setup().get().findViewById(R.id.shiftstart_button).performClick();
        // Pause and resume let the same record screen redraw after the shift starts. The lock must
        // clear without rebuilding the screen.
        record.pause().resume();
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, record.get().findViewById(R.id.button_accept).getVisibility());
    }

    /** Signs in as rep1, waits for the diary's sync and opens a screen from its drawer. */
    private <T extends Activity> ActivityController<T> open(int item, Class<T> screen) {
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        DiaryTest.waitForSync(diary);
        ((NavigationView) diary.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Builds the screen from the intent the drawer item recorded on the diary.
        return Robolectric.buildActivity(screen, shadowOf(diary).getNextStartedActivity()).setup();
    }

    /**
     * Waits until a sync has sent the status's stored time as TKn and, at its end, dropped the
     * time-keeping row; a row queued before that end would be dropped unsent.
     */
    private void waitForUpload(int status) {
        waitFor(() -> {
            synchronized (server) {
                // optString gives an empty string until TKn is set, so the wait keeps polling
                // while the stored time is not empty. Users and rep1 must already exist, because
                // optJSONObject returns null for a missing key.
                String sent = server.state().optJSONObject("Users").optJSONObject("rep1").optString("TK" + (status + 1));
                return sent.equals(db().getMiscItem(STATUSES[status]))
                        && db().getAllDiary(false).stream().noneMatch(job -> "0".equals(job.get("ServBID")));
            }
        });
    }

    private static void press(Activity activity, int label) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the label and presses the first one, so the label
        // should appear only once on screen.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The "… HH:mm" time at index 11 moved by whole hours and minutes, each wrapping on its own. */
    private static String moved(String time, int hours, int minutes) {
        // Example: moved("Wed Mar 12 00:05", -1, -1) gives hour (0-1+24)%24 = 23 and minute
        // (5-1+60)%60 = 4, so "Wed Mar 12 23:04"; the date text is left unchanged.
        return String.format("%s%02d:%02d", time.substring(0, 11),
                (Integer.parseInt(time.substring(11, 13)) + hours + 24) % 24,
                (Integer.parseInt(time.substring(14, 16)) + minutes + 60) % 60);
    }
}
