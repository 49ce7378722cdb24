/*
 * Tests the service route and the jobs pool, both shown by ServiceRouteActivity and opened from
 * the diary's drawer after a sign-in against the test server. The helpers open the list and wait
 * for its adapter, tap a row into its customer record with the shift marked started, and read or
 * change route items and user rep1 in the server's JSON state under the server's lock. The tests
 * accept and reject jobs, check the pool rows' distance, timeline and hidden address, and step
 * through the sort menu, each time waiting for the list's adapter to be replaced.
 */
package com.weldevia.autovumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


public class ServiceRouteTest extends ServerTestBase {

    /** Signs in, then opens the route (or pool) from the diary's drawer and waits for its rows. */
    private ServiceRouteActivity openRoute(int drawerItem) {
        // launchSignedIn returns only after the diary's first sync has finished.
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        ((NavigationView) diary.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        // The drawer action only records a started intent, so the route activity is built from
        // that intent here.
        ServiceRouteActivity route = Robolectric.buildActivity(ServiceRouteActivity.class,
                shadowOf(diary).getNextStartedActivity()).setup().get();
        ListView list = route.findViewById(R.id.listview);
        // The rows load in the background; a non-null adapter shows they have arrived.
        waitFor(() -> list.getAdapter() != null);
        return route;
    }

    /** Taps a row of the list and opens the record it starts, with the shift started. */
    private CustomerRecordActivity openRow(ServiceRouteActivity route, int position) {
        // ShiftStatus is set before the tap so the record opens with the shift started.
        db().setMiscItem("ShiftStatus", "ShiftStart");
        ((ListView) route.findViewById(R.id.listview)).performItemClick(null, position, 0);
        return ChecklistTest.follow(route, CustomerRecordActivity.class).get();
    }

    /**
     * Joins each adapter item's ServAID with single spaces, giving for example 3101 3102; an empty
     * list gives an empty string.
     */
    private static String servAIds(ListView list) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.append(' ').append(((ServiceRouteItem) list.getAdapter().getItem(i)).getServAID());
        }
        return ids.toString().trim();
    }

    /** The stand-in's route or pool item. */
    private JSONObject routeItem(String servAId) {
        // Returns the live object from the server state, not a copy as record does, so callers can
        // change it or see later changes; it is null once the item is gone.
        synchronized (server) {
            try {
                return find(server.state().getJSONArray("Route"), "ServAID", servAId);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void setUser(String key, Object value) throws JSONException {
        synchronized (server) {
            // Changes user rep1 in the server's state before sign-in, so the next responses carry
            // the new value.
            server.state().getJSONObject("Users").getJSONObject("rep1").put(key, value);
        }
    }

    @Test
    public void routeJobIsAcceptedAndReturnsAsTodaysDiaryJob() throws JSONException {
        ServiceRouteActivity route = openRoute(R.id.service_route);
        assertEquals("Service Route", route.getTitle().toString());
        assertEquals("3101 3102", servAIds(route.findViewById(R.id.listview)));

        CustomerRecordActivity record = openRow(route, 0);
        NavigationView nav = record.findViewById(R.id.nav_view);
        // A route job's record hides all eight checklist and report drawer entries.
        for (int id : new int[] {R.id.nav_check, R.id.nav_electrical, R.id.nav_fault, R.id.nav_questions,
                R.id.nav_questions1, R.id.nav_questions2, R.id.nav_risk, R.id.nav_reading}) {
            assertFalse(nav.getMenu().findItem(id).isVisible());
        }
        ServiceRouteItem stored = db().getServiceRouteItem("3101");
        // The locally stored route item keeps the job category, make ID and model ID.
        assertEquals("Annual Service 2 11", stored.getJobCat() + " " + stored.getMakeID() + " " + stored.getModelID());
        db().setMiscItem("SyncDate", "2000-01-01 00:00:00");
        record.findViewById(R.id.button_accept).performClick();
        // The accept button first asks for confirmation, answered here with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The travel button appears once the accept request has completed.
        waitFor(() -> record.findViewById(R.id.button_travel).getVisibility() == View.VISIBLE);

        synchronized (server) {
            JSONObject job = find(server.state().getJSONArray("Jobs"), "ServAID", "3101");
            // On the server the job created for route item 3101 now belongs to user 101, the ID
            // the sort test also gives to rep1's route items.
            assertEquals("101", job.getString("JobRepID"));
        }
        // The server removed the accepted item from the route, and the local copy is gone as well.
        assertNull(routeItem("3101"));
        DiaryItem item = db().getJobDetails(db().getJobId("4101"));
        // The new diary job 4101 is booked for today's date.
        assertEquals(AutoVuUtils.getISODate(), item.getIsoBookedDate());
        // RepName only comes with the job from GetDataAsync; the accepted route row has none.
        assertEquals("Alex Reed", item.getRepName());
        assertNull(db().getServiceRouteItem("3101"));
    }

    @Test
    public void poolJobRejectedWithAReasonLeavesThePoolOnRefresh() throws Exception {
        ServiceRouteActivity pool = openRoute(R.id.jobs_pool);
        assertEquals("Jobs Pool", pool.getTitle().toString());
        ListView list = pool.findViewById(R.id.listview);
        assertEquals("3103 3104", servAIds(list));

        CustomerRecordActivity record = openRow(pool, 0);
        record.findViewById(R.id.button_reject).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Outside my area");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reject request is done once the server's item has Rejected; REJst holds the typed
        // reason.
        waitFor(() -> routeItem("3103").has("Rejected"));
        assertEquals("Outside my area", routeItem("3103").getString("REJst"));

        // Pull to refresh: the listener the screen set on its SwipeRefreshLayout.
        SwipeRefreshLayout swipe = pool.findViewById(R.id.swipe_refresh_layout);
        // The old adapter is kept so the wait can tell when the refreshed list replaces it.
        ListAdapter before = list.getAdapter();
        pull(swipe);
        waitFor(() -> list.getAdapter() != before);
        // The rejected job is gone after the refresh, and the refresh spinner is stopped.
        assertEquals("3104", servAIds(list));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void poolRowsShowDistanceTimelineAndHideAddressesUnderAcceptSingular() throws JSONException {
        // The user stands at the first pool job's site (Brookside, York).
        setUser("Lat", "53.9591");
        setUser("Lng", "-1.0815");
        // With AcceptSingular set to 1, pool rows hide the address until the job is accepted.
        setUser("AcceptSingular", "1");
        ListView list = openRoute(R.id.jobs_pool).findViewById(R.id.listview);

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("J7103", ((TextView) first.findViewById(R.id.ref_label)).getText().toString());
        // The user's position equals the job's site, so the distance is zero, shown to one decimal
        // place.
        assertEquals("0.0 miles", ((TextView) first.findViewById(R.id.distance_label)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.timeline).getVisibility());
        assertEquals("Customer chased twice", ((TextView) first.findViewById(R.id.timeline_text_label)).getText().toString());
        TextView address = first.findViewById(R.id.address_label);
        assertEquals("ACCEPT JOB TO VIEW", address.getText().toString());
        // The placeholder text is drawn in a grey color.
        assertEquals(Color.parseColor("#888888"), address.getCurrentTextColor());

        View second = list.getAdapter().getView(1, null, list);
        // The second job lies between 10 and 19.9 miles away, so only the pattern is checked; it
        // has no timeline, so that view is gone.
        assertTrue(((TextView) second.findViewById(R.id.distance_label)).getText().toString().matches("1\\d\\.\\d miles"));
        assertEquals(View.GONE, second.findViewById(R.id.timeline).getVisibility());
    }

    @Test
    public void sortOrdersReorderTheRoute() throws JSONException {
        // The user stands at Patel's site in Leeds; both pool jobs join the user's route.
        setUser("Lat", "53.7955");
        setUser("Lng", "-1.5473");
        // Setting UserID on the live pool items moves them into rep1's route, so the route lists
        // four items.
        routeItem("3103").put("UserID", "101");
        routeItem("3104").put("UserID", "101");
        ServiceRouteActivity route = openRoute(R.id.service_route);
        ListView list = route.findViewById(R.id.listview);
        int[] items = {R.id.sort_name, R.id.sort_distance, R.id.sort_postcode_a_z, R.id.sort_postcode_z_a, R.id.sort_none};
        // Postcode Z-A is the exact reverse of the A-Z order, and no sort brings back the server's
        // own order.
        String[] orders = {
                "3103 3104 3101 3102",  // Brookside, Holt, Lowe, Patel
                "3102 3101 3104 3103",  // 0, 9.6, 13.6, 22.1 miles
                "3104 3102 3101 3103",  // HG1, LS1, LS21, YO1
                "3103 3101 3102 3104",
                "3101 3102 3103 3104"}; // as the server sent them
        // Each menu item replaces the adapter, and the wait compares against the previous adapter
        // before the order is read.
        for (int i = 0; i < items.length; i++) {
            ListAdapter before = list.getAdapter();
            shadowOf(route).clickMenuItem(items[i]);
            waitFor(() -> list.getAdapter() != before);
            assertEquals(orders[i], servAIds(list));
        }
    }
}
