/*
 * Tests booking a site visit from the diary. A rep opens the customer search from the drawer,
 * searches, opens a site and books a job that then opens as a customer record. Other tests cover
 * the refusal of short searches and the site's history drawer. openSite stores the search screen
 * and the intent it started in two fields, which the first test reads afterwards, so openSite must
 * run before they are used. Screens are built by hand from the intents Robolectric records, and
 * background loads are awaited with waitFor.
 */
package com.weldevia.autovumobile;

import static com.weldevia.autovumobile.DiaryTest.text;
import static com.weldevia.autovumobile.JobRecordTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SiteBookingTest extends ServerTestBase {

    /**
     * Set by openSite so a test can inspect the result list and feed a result back to the search.
     */
    private CustomerSearchActivity search;
    /**
     * The intent the search started for the tapped result. It is reused to build the site screen
     * and as the request passed to receiveResult.
     */
    private Intent siteIntent;

    /** Signs in and opens the search from the diary's drawer. */
    private CustomerSearchActivity openSearch() {
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        ((NavigationView) diary.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.book_site_visit, 0);
        return ChecklistTest.follow(diary, CustomerSearchActivity.class).get();
    }

    /** Searches, taps the result at the position and waits for the site's details. */
    private SiteRecordActivity openSite(String term, int position) {
        search = openSearch();
        ListView results = search.findViewById(R.id.listview);
        ((SearchView) search.findViewById(R.id.search)).setQuery(term, true);
        // The adapter is set only once results arrive; a refused search leaves it null, as the
        // short-search test checks.
        waitFor(() -> results.getAdapter() != null);
        // A null view is enough here: the list's click listener works from the position.
        results.performItemClick(null, position, 0);
        // Pops the intent the tap started; it carries the chosen ProductRef.
        siteIntent = shadowOf(search).getNextStartedActivity();
        SiteRecordActivity site = Robolectric.buildActivity(SiteRecordActivity.class, siteIntent).setup().get();
        // The helper treats the flipper's child 1 as the loaded details and waits until it is
        // shown.
        waitFor(() -> ((ViewFlipper) site.findViewById(R.id.flipper)).getDisplayedChild() == 1);
        return site;
    }

    @Test
    public void siteVisitIsBookedFromTheSearchAndTheNewJobOpens() throws Exception {
        // Server state is changed while holding the server's lock, as every access to server.state
        // in these tests does.
        synchronized (server) {
            JSONArray sites = server.state().getJSONArray("Sites");
            // The new customer name contains the search term, so site 2003 appears among the
            // results.
            find(sites, "ProductRef", "2003").put("Customer", "Willow Care Home");
            // Gives 2005 the same access date as 2001, so ProductRef has to break the tie.
            find(sites, "ProductRef", "2005").put("LastAccessDate", "2025-03-12");
        }
        // Position 1 is counted after sorting, so it picks site 2001.
        SiteRecordActivity site = openSite("low", 1);
        // Newest access first, then the higher ProductRef: 2005 and 2001 tie on 2025-03-12.
        ListView results = search.findViewById(R.id.listview);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            order.append(((JSONObject) results.getAdapter().getItem(i)).getString("ProductRef")).append(' ');
        }
        assertEquals("2005 2001 2003 ", order.toString());
        // getView with no view to reuse builds row 1 fresh, so its product line can be read.
        assertEquals("Liftwell Curve 200", text(results.getAdapter().getView(1, null, results), R.id.product));
        assertEquals("2001", siteIntent.getStringExtra(SiteRecordActivity.PRODUCT_REF_EXTRA));

        assertEquals("Mrs Jane Holt", text(site, R.id.name));
        assertEquals("Gold Cover", text(site, R.id.warranty));
        site.findViewById(R.id.button_map).performClick();
        // The destination carries the site's latitude and longitude, separated by a comma and a
        // space.
        assertEquals("https://www.google.co.uk/maps/dir/?api=1&destination=53.9921, -1.5418",
                shadowOf(site).getNextStartedActivity().getData().toString());
        // The extras menu item shows the signed-in user's name.
        shadowOf(site).clickMenuItem(R.id.show_extras);
        assertEquals("rep1", text(site, R.id.logged_on_user));

        site.findViewById(R.id.book_site_visit).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's custom view is the EditText for the job text.
        EditText jobText = (EditText) shadowOf(prompt).getView();
        jobText.setText("Beeps a lot");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first text is refused: the dialog stays open and the field carries an error.
        assertTrue(prompt.isShowing());
        assertNotNull(jobText.getError());

        // The sync after BookJob skips its fetch when the last one was under 2 s ago.
        db().setMiscItem("SyncDate", "2000-01-01 00:00:00");
        jobText.setText("Stairlift beeps when parked at the top.");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Booking runs in the background, so the test waits for the site screen to finish.
        waitFor(site::isFinishing);
        assertEquals(SiteRecordActivity.RESULT_JOB_CREATED, shadowOf(site).getResultCode());
        Intent recordIntent = shadowOf(site).getNextStartedActivity();
        assertEquals(CustomerRecordActivity.class.getName(), recordIntent.getComponent().getClassName());
        // Returning RESULT_JOB_CREATED to the search makes it finish as well.
        shadowOf(search).receiveResult(siteIntent, SiteRecordActivity.RESULT_JOB_CREATED, null);
        assertTrue(search.isFinishing());

        // The record intent's ItemID is the local job id used by the database.
        DiaryItem job = db().getJobDetails(recordIntent.getStringExtra("ItemID"));
        assertEquals("2001", job.getProductRef());
        synchronized (server) {
            assertEquals("Stairlift beeps when parked at the top.",
                    find(server.state().getJSONArray("Jobs"), "ServBID", job.getServBID()).getString("JobText"));
        }
        CustomerRecordActivity record = Robolectric.buildActivity(CustomerRecordActivity.class, recordIntent).setup().get();
        assertEquals("Stairlift beeps when parked at the top.", text(record, R.id.jobdetails));
    }

    @Test
    public void searchUnderThreeCharactersIsRefused() {
        CustomerSearchActivity search = openSearch();
        ((SearchView) search.findViewById(R.id.search)).setQuery("HG", true);
        // Two characters with submit set are refused with a toast.
        assertEquals("Please enter at least 3 characters", ShadowToast.getTextOfLatestToast());
        // No adapter means no search request was made.
        assertNull(((ListView) search.findViewById(R.id.listview)).getAdapter());
    }

    @Test
    public void siteDrawerListsTheSitesHistory() {
        SiteRecordActivity site = openSite("HG1", 0);
        ((NavigationView) site.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        JobHistoryActivity history = ChecklistTest.follow(site, JobHistoryActivity.class).get();

        ListView list = history.findViewById(R.id.history_list);
        // Site HG1 has two history entries, newest job first in the list.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Service (10231)", text(first, R.id.history_job_name));
        assertEquals("Report: Annual service done, all working.", text(first, R.id.history_report));
        assertEquals("Reps: Sam Hale", text(list.getAdapter().getView(1, null, list), R.id.history_reps));
    }
}
