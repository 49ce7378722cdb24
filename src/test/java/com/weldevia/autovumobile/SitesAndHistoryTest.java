/*
 * Tests the job history and the two add flows that start from an address search. The history is
 * fetched, stored locally and listed. A site is added with a chosen managing agent and then found
 * by search, and a managing agent is added at the chosen address. Three static helpers keep the
 * tests short: fromDrawer fires a drawer item and builds the screen it started, search submits a
 * query and waits for the list adapter, and text reads a field from a row built on demand. Every
 * new row is checked in the server's state.
 */
package com.weldevia.autovumobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SitesAndHistoryTest extends ServerTestBase {

    /** Picks the drawer item and opens the screen it starts. */
    private static <T extends Activity> T fromDrawer(Activity activity, int item, Class<T> cls) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The drawer only records the started intent, and follow builds the screen from it.
        return ChecklistTest.follow(activity, cls).get();
    }

    /** Submits the search and waits for its results. */
    private static ListView search(Activity activity, String term) {
        // The list is looked up before the query, so the wait can watch its adapter.
        ListView list = activity.findViewById(R.id.listview);
        ((SearchView) activity.findViewById(R.id.search)).setQuery(term, true);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        // An id of 0 reads the row itself as the TextView, as the address list's rows are; any
        // other id looks up a child view.
        return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
    }

    @Test
    public void jobRecordFetchesStoresAndListsTheJobsHistory() {
        launchSignedIn("rep1", "secret1");
        CustomerRecordActivity record = Robolectric.buildActivity(CustomerRecordActivity.class, ChecklistTest.item(this, "4001")).setup().get();
        JobHistoryActivity history = fromDrawer(record, R.id.nav_history, JobHistoryActivity.class);
        ListView list = history.findViewById(R.id.history_list);
        // The history is fetched after the screen opens, so the wait is on rows rather than on the
        // screen.
        waitFor(() -> list.getAdapter().getCount() > 0);

        // The fetched history is also stored locally: two rows under key 3001.
        assertEquals(2, db().getJobHistory("3001").size());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Service (10231)", text(list, 0, R.id.history_job_name));
        assertEquals("Job: Hand control not responding", text(list, 1, R.id.history_job_text));
    }

    @Test
    public void siteIsAddedWithItsManagingAgentAndFoundBySearch() throws Exception {
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        AddressSearchActivity add = fromDrawer(diary, R.id.add_site, AddressSearchActivity.class);
        assertEquals("Add Site", add.getTitle().toString());
        ListView addresses = search(add, "Leeds");
        assertEquals(2, addresses.getAdapter().getCount());
        assertEquals("12 High Street, Leeds, LS1 5AB", text(addresses, 0, 0));

        // Tapping an address opens the managing-agent chooser as a list dialog.
        addresses.performItemClick(null, 0, 0);
        // Managing agents come with the diary, ordered by name: Dale Housing first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(add::isFinishing);
        assertEquals("Site added.", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            // Found by postcode, since that is the only value of the new site the test chose.
            JSONObject site = find(server.state().getJSONArray("Sites"), "Pcode", "LS1 5AB");
            assertEquals("502", site.getString("DocID"));
        }

        // A fresh search screen from the diary finds the new site by its postcode. Its address
        // line is shown without the postcode.
        ListView found = search(fromDrawer(diary, R.id.book_site_visit, CustomerSearchActivity.class), "LS1 5AB");
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("12 High Street, Leeds", text(found, 0, R.id.address));
    }

    @Test
    public void managingAgentIsAddedAtTheChosenAddress() throws Exception {
        AddressSearchActivity add = fromDrawer(launchSignedIn("rep1", "secret1"), R.id.add_managing_agent,
                AddressSearchActivity.class);
        assertEquals("Add Managing Agent", add.getTitle().toString());
        // No agent prompt follows here; the test goes straight to waiting for the screen to
        // finish.
        search(add, "Otley").performItemClick(null, 0, 0);
        waitFor(add::isFinishing);
        assertEquals("Managing agent added.", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            JSONArray agents = server.state().getJSONArray("ManagingAgent");
            // The newest agent is the last array entry, and its AuthCode holds the full chosen
            // address line.
            assertEquals("The Old Bakery, Market Place, Otley, LS21 3AQ",
                    agents.getJSONObject(agents.length() - 1).getString("AuthCode"));
        }
    }
}
