/*
 * Screen that lets the user search sites by a typed term and open one of the results. A submitted
 * query of at least three characters starts a SearchTask, which sends the term as "SearchTerm"
 * through the shared API request base class and parses the "SearchResults" array from the reply.
 * When the task finishes, the results are sorted and shown in the list through
 * CustomerSearchResultsAdapter. Tapping a row opens SiteRecordActivity with that row's ProductRef.
 * If that screen reports a created job, this screen closes too.
 */
package com.weldevia.autovumobile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSearchActivity extends AbstractActionBarActivity {
    /**
     * Request code that lets onActivityResult recognise the return from SiteRecordActivity.
     */
    private static final int SITE_DETAILS_REQUEST = 1;

    public CustomerSearchActivity() {
        super(R.layout.lay_search);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Search");

        SearchView search = findViewById(R.id.search);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Short terms are rejected before any request is made: "SW1" starts a search,
                // while "SW" only shows the toast.
                if (query.length() >= 3) {
                    new SearchTask(query).execute(getDatabase());
                } else
                    Toast.makeText(CustomerSearchActivity.this, "Please enter at least 3 characters", Toast.LENGTH_SHORT).show();
                // Returning true marks the submit as handled, so SearchView skips its default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never triggers a search; only a submit does.
                return true;
            }
        });

        final ListView listview = findViewById(R.id.listview);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            // Rows are JSONObjects because the adapter is an ArrayAdapter of JSONObject.
            final JSONObject item = (JSONObject) listview.getItemAtPosition(position);
            try {
                // A row without "ProductRef" throws here, so the tap is only logged and no screen
                // opens.
                String productRef = item.getString("ProductRef");
                Intent siteDetails = new Intent(CustomerSearchActivity.this, SiteRecordActivity.class);
                siteDetails.putExtra(SiteRecordActivity.PRODUCT_REF_EXTRA, productRef);
                // Started for a result so that onActivityResult can close this screen once a job
                // has been created.
                startActivityForResult(siteDetails, SITE_DETAILS_REQUEST);
            } catch (JSONException e) {
                Log.e("SearchActivity", e.getMessage(), e);
            }
        });

        TextView emptyData = findViewById(R.id.emptydata);
        emptyData.setText(
                "Search for an existing site by entering a postcode or address.\n" +
                "View the Job History and book a site visit."
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results, such as the user just backing out, keep this screen open for further
        // searches.
        if (requestCode == SITE_DETAILS_REQUEST && resultCode == SiteRecordActivity.RESULT_JOB_CREATED)
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensure search view is open on the activity opening
        SearchView search = findViewById(R.id.search);
        // Run on every resume, so the search field is expanded again when the user returns from a
        // site record.
        search.onActionViewExpanded();
    }

    private class SearchTask extends AbstractAPIRequestTask<JSONArray> {
        public SearchTask(String query) {
            // The query becomes the single "SearchTerm" parameter of the "Search" request.
            super("Search", Collections.singletonMap("SearchTerm", query));
        }

        @Override
        protected JSONArray extractResult(String JSONString) throws JSONException {
            // A reply missing "SearchResults" throws JSONException here rather than returning an
            // empty array.
            JSONObject response = new JSONObject(JSONString);
            return response.getJSONArray("SearchResults");
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // A null result is reported to the user as the network being unavailable.
            if (result != null) {
                try {
                    ((ListView) findViewById(R.id.listview)).setAdapter(new CustomerSearchResultsAdapter(CustomerSearchActivity.this, result));
                    // The list is hidden when the search returns zero results.
                    findViewById(R.id.listview).setVisibility(result.length() == 0 ? View.GONE : View.VISIBLE);
                    SearchView search = findViewById(R.id.search);
                    // Focus leaves the search field once results are shown.
                    search.clearFocus();
                } catch (JSONException ex) {
                    // Reached when the adapter's constructor fails to read an element of the array
                    // while sorting.
                    Log.e("CustomerSearchActivity", ex.getMessage(), ex);
                    Toast.makeText(CustomerSearchActivity.this, "Failed parsing search results.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(CustomerSearchActivity.this, "Network unavailable.", Toast.LENGTH_LONG).show();
            }
        }
    }

}
