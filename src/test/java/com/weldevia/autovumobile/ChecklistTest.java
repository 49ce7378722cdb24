/*
 * Tests the checklist screens against the test server, opened from a job record's drawer or built
 * directly. The shared helpers chain into the job flow: sign in and wait for the diary, tap the
 * job's row, accept it, then go en route and on site. Screens opened by a tap are built with
 * follow, which reads the started intent. Server state is always read and edited under the
 * server's lock. The tests check that checklists block the report until every list is answered,
 * and how option taps toggle and move the stored choice.
 */
package com.weldevia.autovumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;

/** Checklists; also the helpers the report, parts, signatures and sales tests share. */
public class ChecklistTest extends ServerTestBase {

    /** Signs rep1 in (location already allowed) and waits for the synced diary. */
    static DiaryPageActivity diary(ServerTestBase test) {
        shadowOf(test.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DiaryPageActivity diary = test.launchSignedIn("rep1", "secret1");
        ListView list = diary.findViewById(R.id.listview);
        // The diary fills from a background sync, so the adapter is polled until it has rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return diary;
    }

    /**
     * With the shift started (as TimeKeepingActivity stores it), taps the job's diary row, accepts
     * the job and goes en route and on site.
     */
    static CustomerRecordActivity openJob(ServerTestBase test, String servBId) {
        DiaryPageActivity diary = diary(test);
        // Storing the shift status directly stands in for using the time-keeping screen.
        test.db().setMiscItem("ShiftStatus", "ShiftStart");
        ListView list = diary.findViewById(R.id.listview);
        String id = test.db().getJobId(servBId);
        // The diary rows are maps, so the loop walks positions until a row's "ID" matches the job.
        // It expects the job to be listed.
        int pos = 0;
        while (!id.equals(((Map<?, ?>) list.getAdapter().getItem(pos)).get("ID"))) pos++;
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // The record is started only after the tap's fade, so the fade is run before the started
        // intent is read.
        fade();
        CustomerRecordActivity job = follow(diary, CustomerRecordActivity.class).get();
        job.findViewById(R.id.button_accept).performClick();
        // Accepting asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report button shows only once the acceptance has gone through, so the travel and
        // on-site taps wait for it.
        waitFor(() -> job.findViewById(R.id.button_report).getVisibility() == View.VISIBLE);
        // En route comes before on site, in that order.
        job.findViewById(R.id.button_travel).performClick();
        job.findViewById(R.id.button_onsite).performClick();
        return job;
    }

    /** An intent naming the job's diary row. */
    static Intent item(ServerTestBase test, String servBId) {
        return new Intent().putExtra("ItemID", test.db().getJobId(servBId));
    }

    /** Builds the activity that was started last. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Fails if the last started activity is of another class. setup() runs create, start and
        // resume on the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the job record's right-hand drawer and taps one of its entries. */
    static void drawer(CustomerRecordActivity job, int itemId) {
        // show_extras opens the right-hand drawer.
        shadowOf(job).clickMenuItem(R.id.show_extras);
        // performIdentifierAction returns true only when the item was found and handled, so a
        // missing entry fails here.
        assertTrue(((NavigationView) job.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0));
    }

    /** Taps the toolbar's save action. */
    static void save(Activity screen) {
        // Pending main-thread work is run first, so the toolbar menu exists before its save item
        // is used.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.theSaveButtonID, 0));
    }

    /** Runs a tap's or a save's 400 ms fade to its end. */
    static void fade() {
        // 500 ms of looper time covers the 400 ms fade with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void everyListShowsItsRowsAndItsAnswersReachTheServerAndUnblockTheReport() throws Exception {
        // Each added check gets FieldID "9" plus its list type, for example "9608" for type 608,
        // all on job 4001.
        synchronized (server) {
            JSONArray checks = server.state().getJSONArray("Checks");
            for (String type : new String[] {"608", "931", "932"}) {
                checks.put(new JSONObject().put("ListType", type).put("ServBID", "4001").put("FieldID", "9" + type)
                        .put("SortOrder", "1").put("Description", "Check " + type));
            }
        }
        CustomerRecordActivity job = openJob(this, "4001");
        job.findViewById(R.id.button_report).performClick();
        // The report is refused while any checklist is unanswered.
        assertEquals("Please complete the check lists before entering your report.", message());
        // No activity is started, so the report screen stays closed.
        assertNull(shadowOf(job).getNextStartedActivity());

        // Drawer entry and the first option's label; none for a reading list, which hides its options.
        Object[][] lists = {{R.id.nav_check, "OK"}, {R.id.nav_electrical, null}, {R.id.nav_fault, "Pass"},
                {R.id.nav_questions, "Safe"}, {R.id.nav_questions1, null}, {R.id.nav_questions2, null},
                {R.id.nav_risk, "Yes"}, {R.id.nav_reading, null}};
        // Each entry is a drawer item and the expected label of its first option. Rows with
        // options get option 1 tapped; rows without get a typed remark.
        for (Object[] list : lists) {
            drawer(job, (Integer) list[0]);
            ActivityController<CheckListsActivity> screen = follow(job, CheckListsActivity.class);
            ListView checks = screen.get().findViewById(R.id.checklist);
            ListAdapter adapter = checks.getAdapter();
            assertTrue(adapter.getCount() > 0);
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, checks);
                Button option = row.findViewById(R.id.option1);
                if (list[1] == null) {
                    assertEquals(View.GONE, option.getVisibility());
                    type(row.findViewById(R.id.editTextRemarks), "Reading " + i);
                } else {
                    assertEquals(list[1], text(option));
                    option.performClick();
                }
            }
            // The screen is torn down before the next list opens. The answers are checked later on
            // the server, not on this screen.
            screen.pause().stop().destroy();
        }
        // Waits until the server holds the first reading row's remark, "Reading 0", under FieldID
        // "5".
        waitFor(() -> record("Checks", "FieldID", "5").optString("CheckRemarks").equals("Reading 0"));
        // Tapping option 1 is stored as toggle status "1".
        assertEquals("1", record("Checks", "FieldID", "1").getString("CheckToggleStatus"));
        // With every list answered, the same tap now opens the report screen.
        job.findViewById(R.id.button_report).performClick();
        assertEquals(RepReportActivity.class.getName(), shadowOf(job).getNextStartedActivity().getComponent().getClassName());
        syncsDone();
    }

    @Test
    public void tappingTheChosenOptionClearsItAndAnotherMovesTheChoice() {
        diary(this);
        // List type 554 is opened straight from an intent, without the job flow.
        Intent intent = item(this, "4001").putExtra("ListType", "554");
        ListView checks = Robolectric.buildActivity(CheckListsActivity.class, intent).setup().get().findViewById(R.id.checklist);
        View row = checks.getAdapter().getView(0, null, checks);
        // Trace of the taps and stored statuses: option 1 gives "1", tapping option 1 again clears
        // it to "0", option 3 gives "3", and option 2 moves the choice to "2".
        int[] taps = {R.id.option1, R.id.option1, R.id.option3, R.id.option2};
        String[] stored = {"1", "0", "3", "2"};
        for (int i = 0; i < taps.length; i++) {
            row.findViewById(taps[i]).performClick();
            assertEquals(stored[i], db().getCheckList("554", "4001").get(0).get("ToggleStatus"));
        }
        // After the last tap chose option 2, option 3 shows the blue background, the look of an
        // option that is not chosen.
        assertEquals(R.drawable.button_blue, shadowOf(row.findViewById(R.id.option3).getBackground()).getCreatedFromResId());
        // A re-bound row shows the stored choice.
        View again = checks.getAdapter().getView(0, row, checks);
        // Green marks option 2, the stored choice, when the row is bound again.
        assertEquals(R.drawable.button_green, shadowOf(again.findViewById(R.id.option2).getBackground()).getCreatedFromResId());
    }
}
