/*
 * Drives the diary screen against the test server: rows and date headers, row colours, drawer
 * items and banners, pull-to-refresh, other reps' jobs, forced updates and sign-out. Each test
 * signs a user in and then waits for the background sync before asserting. It waits either for a
 * known row count or with waitForSync, which watches a drawer item that turns visible only after
 * the first sync redraw. Server state is edited under the server's lock. rep1 has five listed jobs
 * and rep2, who is on call, has two.
 */
package com.weldevia.autovumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DiaryTest extends ServerTestBase {

    /**
     * Date headers use this pattern, for example 05/01/2026.
     */
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Drawer entries hidden from the on-call user rep2 and shown to rep1.
     */
    private static final int[] EXTRAS = {R.id.show_all_jobs, R.id.book_site_visit, R.id.add_site, R.id.add_managing_agent};

    @Test
    public void diaryListsTheUsersJobsUnderDateHeaders() {
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        ListView list = diary.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 5);
        View first = row(list, 0);
        // The header of today's first row gets the suffix " - Today"; tomorrow's header has no
        // suffix.
        assertEquals(LocalDate.now().format(SHOWN) + " - Today", text(first, R.id.day_separator));
        assertEquals("Service", text(first, R.id.jobname));
        assertEquals("09:00 - 10:00", text(first, R.id.timeslot));
        assertEquals("Holt - 14 Willow Road, Harrogate", text(first, R.id.address));
        // This background marks a job not yet accepted.
        assertEquals(R.drawable.diarynotaccepted, shadowOf(first.getBackground()).getCreatedFromResId());
        View parts = row(list, 1);
        // A row on the same day as the row above it hides its date header.
        assertEquals(View.GONE, parts.findViewById(R.id.day_separator).getVisibility());
        assertEquals("PARTS REQUIRED", text(parts, R.id.jobname));
        // A parts job shows "PARTS REQUIRED" in red in place of the job name.
        assertEquals(Color.RED, ((TextView) parts.findViewById(R.id.jobname)).getCurrentTextColor());
        View tomorrow = row(list, 4);
        assertEquals(LocalDate.now().plusDays(1).format(SHOWN), text(tomorrow, R.id.day_separator));
        // This row's time-slot field shows "Job: 1" instead of a time range.
        assertEquals("Job: 1", text(tomorrow, R.id.timeslot));
        // A row with no ThumbsUpCount still shows, its address not hidden.
        HashMap<String, String> bare = new HashMap<>();
        bare.put("IsoBookedDate", "2026.01.05");
        bare.put("Customer", "Holt");
        bare.put("Address", "14 Willow Road");
        // The adapter is built directly from one hand-made row map, outside the activity.
        View shown = new DiaryListAdapter(diary, new ArrayList<>(List.of(bare)), true).getView(0, null, list);
        // The address reads "Customer - Address".
        assertEquals("Holt - 14 Willow Road", text(shown, R.id.address));
    }

    @Test
    public void emptyDiaryShowsTheEmptyText() throws JSONException {
        synchronized (server) {
            // Emptying the server's job list leaves nothing to sync.
            server.state().put("Jobs", new org.json.JSONArray());
        }
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        // The row count is 0 both before and after the sync, so the drawer redraw is awaited
        // instead.
        waitForSync(diary);
        assertEquals(0, ((ListView) diary.findViewById(R.id.listview)).getCount());
        assertEquals(View.VISIBLE, diary.findViewById(R.id.emptydata).getVisibility());
    }

    @Test
    public void tappedRowIsSeenAndOpensItsRecordAndPullToRefreshSyncsAndRedraws() throws Exception {
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        ListView list = diary.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 5);
        Intent record = tap(diary, 0);
        // The intent carries the row's hidden item id.
        assertEquals(text(row(list, 0), R.id.itemid), record.getStringExtra("ItemID"));
        CustomerRecordActivity opened = Robolectric.buildActivity(CustomerRecordActivity.class, record).setup().get();
        assertEquals("C10231", ((Toolbar) opened.findViewById(R.id.toolbar)).getTitle().toString());
        synchronized (server) {
            // A copy of job 4001 under ServBID 4099 with a new name and an 08:00 start.
            server.state().getJSONArray("Jobs").put(new JSONObject(find(server.state().getJSONArray("Jobs"),
                    "ServBID", "4001").toString()).put("ServBID", "4099").put("JobName", "Urgent Repair")
                    .put("StartTime", "08:00"));
        }
        Thread.sleep(2000); // a fetch under 2 s after the last one is skipped
        pull(diary.findViewById(R.id.activity_main_swipe_refresh_layout));
        // Six rows show that the refresh downloaded the copy.
        waitFor(() -> list.getCount() == 6);
        // The 08:00 job is listed before the 09:00 Service job.
        assertEquals("Urgent Repair", text(row(list, 0), R.id.jobname));
        assertEquals("Service", text(row(list, 1), R.id.jobname));
        // The row tapped earlier has lost its not-accepted background.
        assertNull(row(list, 1).getBackground()); // seen
    }

    @Test
    public void onCallUserWithAcceptSingularSeesNoExtrasAndAddressesOnlyOfAcceptedJobs() throws Exception {
        DiaryPageActivity diary = launchSignedIn("rep2", "secret2");
        ListView list = diary.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 2);
        // The on-call user's title gets the suffix " - ON CALL".
        assertEquals("Workforce Manager - ON CALL", diary.getSupportActionBar().getTitle().toString());
        Menu menu = ((NavigationView) diary.findViewById(R.id.nav_view)).getMenu();
        for (int item : EXTRAS) {
            assertFalse(menu.findItem(item).isVisible());
        }
        // With one task the banner uses the singular "task".
        assertEquals("1 task to view today", text(diary.findViewById(R.id.drawer_layout), R.id.tasks_banner));
        // The address stays hidden until the job is accepted.
        assertEquals("ACCEPT JOB TO VIEW", text(row(list, 0), R.id.address));
        // The job is accepted only locally; the refresh below uploads it.
        db().updateAccept(db().getJobId("4007"));
        Thread.sleep(2000);
        pull(diary.findViewById(R.id.activity_main_swipe_refresh_layout));
        // Once accepted, the second row shows its real address.
        waitFor(() -> text(row(list, 1), R.id.address).startsWith("Brookside"));
        assertEquals("ACCEPT JOB TO VIEW", text(row(list, 0), R.id.address));
        // Green status colour for the accepted job.
        assertEquals(Color.parseColor("#3D8B37"),
                ((ColorDrawable) row(list, 1).findViewById(R.id.status).getBackground()).getColor());
        synchronized (server) {
            assertTrue(find(server.state().getJSONArray("Jobs"), "ServBID", "4007").has("Accepted"));
        }
    }

    @Test
    public void drawerShowsTasksSettingsItemsAndStatusPrompts() throws JSONException {
        synchronized (server) {
            // With this current version set, the toolbar subtitle offers an upgrade.
            server.state().getJSONObject("Config").put("AndroidCurrentVer", "168");
            // With PromptGPS on and both location providers off, the diary shows the GPS settings
            // dialog.
            server.state().getJSONObject("Users").getJSONObject("rep1").put("PromptGPS", "true");
        }
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        waitForSync(diary);
        Menu menu = ((NavigationView) diary.findViewById(R.id.nav_view)).getMenu();
        // The drawer badge shows 3 tasks, while the banner shows 2 for today.
        assertEquals("3", ((TextView) menu.findItem(R.id.tasks).getActionView()).getText().toString());
        for (int item : EXTRAS) {
            assertTrue(menu.findItem(item).isVisible());
        }
        assertEquals("Workforce Manager", diary.getSupportActionBar().getTitle().toString());
        assertEquals("An app upgrade is available", ((Toolbar) diary.findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals("GPS settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        TextView banner = diary.findViewById(R.id.tasks_banner);
        assertEquals("2 tasks to view today", banner.getText().toString());
        // Tapping the banner opens the task list.
        banner.performClick();
        assertEquals(TasksActivity.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateRequiredCancelSignsOut() throws JSONException {
        synchronized (server) {
            // With this minimum version set, the diary demands an update after the sync.
            server.state().getJSONObject("Config").put("AndroidMinVer", "168");
        }
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        // The dialog appears only after the sync, so it is polled for.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update required", shadowOf(dialog).getTitle().toString());
        // Cancelling signs out: the stored Status becomes "Fail" and the sign-in screen opens.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(diary::isFinishing);
        assertEquals("Fail", db().getMiscItem("Status"));
        assertEquals(MainActivity.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showAllJobsListsOtherRepsJobs() throws InterruptedException {
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        waitForSync(diary);
        Thread.sleep(2000); // both diaries share one sync date: a fetch under 2 s after it is skipped
        ((NavigationView) diary.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.show_all_jobs, 0);
        Intent intent = shadowOf(diary).getNextStartedActivity();
        DiaryPageActivity others = Robolectric.buildActivity(DiaryPageActivity.class, intent).setup().get();
        ListView list = others.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 3);
        assertEquals("Other Rep Jobs", others.getSupportActionBar().getTitle().toString());
        for (int i = 0; i < 3; i++) {
            // Only jobs 4006, 4007 and 4008 belong to other reps.
            assertTrue(db().getJobDetails(text(row(list, i), R.id.itemid)).getServBID().matches("400[678]"));
        }
        // Back: the user's own diary redraws from the database as it resumes, its own jobs kept.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(diary);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(diary);
        assertEquals(5, ((ListView) diary.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void signOutClearsTheSessionAndReturnsToTheSignInForm() throws Exception {
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        waitForSync(diary);
        ((NavigationView) diary.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.sign_out, 0);
        assertEquals("Fail", db().getMiscItem("Status"));
        assertEquals("", db().getMiscItem("UserName"));
        assertEquals("", db().getMiscItem("Token"));
        Intent intent = shadowOf(diary).getNextStartedActivity();
        // CLEAR_TASK drops the diary and every other screen under the sign-in form.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Because Status is "Fail", the sign-in form shows at once, with no progress bar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_form).getVisibility());
        // A diary left behind takes the Fail path on its next refresh and leaves too.
        pull(diary.findViewById(R.id.activity_main_swipe_refresh_layout));
        waitFor(diary::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits for the redraw after the diary's first sync (the drawer items come from it). */
    static void waitForSync(DiaryPageActivity diary) {
        // show_all_jobs turns visible only for users allowed the extras, so this wait suits rep1
        // and would time out for rep2.
        Menu menu = ((NavigationView) diary.findViewById(R.id.nav_view)).getMenu();
        waitFor(() -> menu.findItem(R.id.show_all_jobs).isVisible());
    }

    static View row(ListView list, int position) {
        // A fresh row view with no convertView, so nothing is carried over from an older binding.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a diary row and waits out its flash; returns the intent it started. */
    static Intent tap(DiaryPageActivity diary, int position) {
        ListView list = diary.findViewById(R.id.listview);
        list.performItemClick(row(list, position), position, 0);
        // 500 ms of looper time outlasts the row's flash, after which the record is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(diary).getNextStartedActivity();
    }
}
