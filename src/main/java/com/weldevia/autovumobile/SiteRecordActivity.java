/*
 * Shows a customer site record fetched from the API for the ProductRef extra and lets the user
 * book a site visit there. onCreate wires the map and booking buttons, hides unrelated drawer
 * items and starts SiteDetailsTask. Its result puts the first array element into the views and the
 * rest into a history list that the drawer opens. BookJobTask posts the booking, syncs local data,
 * and with the new job's local id finishes with RESULT_JOB_CREATED and opens
 * CustomerRecordActivity. A ViewFlipper shows child 0 while a request runs and child 1 for the
 * content.
 */
package com.weldevia.autovumobile;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteRecordActivity extends AbstractActionBarActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Result code set when a visit was booked, telling the caller a new job exists.
     */
    public static final int RESULT_JOB_CREATED = 1;
    public static final String PRODUCT_REF_EXTRA = "ProductRef";
    /**
     * Site coordinates parsed from Lat and Lng; the map button is shown only when both parse.
     */
    private double latitude;
    private double longitude;
    /**
     * Site history from every array element after the first; null until SiteDetailsTask succeeds,
     * and passed unchanged to JobHistoryActivity.
     */
    private ArrayList<HistoryItem> history;

    public SiteRecordActivity() {
        super(R.layout.lay_site);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.button_map).setOnClickListener(v -> {
            // Builds a Google Maps directions URL with the site as destination, handled by
            // whatever app answers ACTION_VIEW; the doubles are appended as text, for example
            // 51.5, -0.12.
            Uri uri = Uri.parse("https://www.google.co.uk/maps/dir/?api=1&destination=" + latitude + ", " + longitude);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Menu navigationMenu = navigationView.getMenu();
        // Sales and checklist entries are hidden; onNavigationItemSelected acts only on the
        // history item.
        navigationMenu.findItem(R.id.nav_sales).setVisible(false);
        navigationMenu.setGroupVisible(R.id.nav_checklists, false);

        final String productRef = getIntent().getStringExtra(PRODUCT_REF_EXTRA);

        // The hint asks for at least 20 characters of job text; cancelling books nothing.
        findViewById(R.id.book_site_visit).setOnClickListener(v -> promptForMultilineInput("Enter Job Text", "(minimum 20 characters)", 3, 20, new InputDialogCallback() {
            @Override
            public void processResponse(String response) {
                new BookJobTask(productRef, response).execute(getDatabase());
            }

            @Override
            public void inputCancelled() {
            }
        }));

        // The request starts at once, and the page is filled in when the response arrives.
        new SiteDetailsTask(productRef).execute(getDatabase());
    }

    /**
     * Fills the page from one site object. A missing key other than Lat, Lng or SiteRisks makes
     * getString throw, and the outer catch skips the rest, including the flip to the content
     * child.
     */
    private void displaySiteDetails(JSONObject results) {
        try {
            // Bad or missing coordinates hide only the map button, and the rest of the record
            // still loads.
            try {
                latitude = Double.parseDouble(results.getString("Lat"));
                longitude = Double.parseDouble(results.getString("Lng"));
                findViewById(R.id.button_map).setVisibility(View.VISIBLE);
            } catch (NumberFormatException | JSONException ex) {
                Log.e("SiteRecordActivity", "Unable to parse latitude/longitude", ex);
                findViewById(R.id.button_map).setVisibility(View.GONE);
            }

            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("C" + results.getString("Ref"));

            String expiryDate = results.getString("ExpGtee");
            // An empty expiry shows as Not Set.
            expiryDate = expiryDate == null || expiryDate.equals("") ? "Not Set" : expiryDate;
            ((TextView) findViewById(R.id.expiry)).setText("Expiry: " + expiryDate);

            ((TextView) findViewById(R.id.cnum)).setText("C" + results.getString("Ref"));
            ((TextView) findViewById(R.id.name)).setText(results.getString("Customer"));
            ((TextView) findViewById(R.id.address)).setText(results.getString("Address"));
            ((TextView) findViewById(R.id.postcode)).setText(results.getString("Pcode"));
            ((TextView) findViewById(R.id.landline1)).setText(results.getString("Landline"));
            ((TextView) findViewById(R.id.mobile1)).setText(results.getString("Mobile"));
            ((TextView) findViewById(R.id.landline2)).setText(results.getString("Landline2"));
            ((TextView) findViewById(R.id.mobile2)).setText(results.getString("Mobile2"));
            ((TextView) findViewById(R.id.serial)).setText(results.getString("SerialNo"));
            ((TextView) findViewById(R.id.maincontractor)).setText(results.getString("MainContractor"));
            ((TextView) findViewById(R.id.contractorcontact)).setText(results.getString("ContractorContact"));
            ((TextView) findViewById(R.id.contacttel)).setText(results.getString("ContactTel"));
            ((TextView) findViewById(R.id.tag)).setText(results.getString("Tag"));
            ((TextView) findViewById(R.id.make)).setText(results.getString("Make"));
            ((TextView) findViewById(R.id.model)).setText(results.getString("Model"));
            ((TextView) findViewById(R.id.ref)).setText(results.getString("YourRef"));

            // optString gives an empty string for a missing key and the text "null" for a JSON
            // null, so the check below treats both as no risks and hides the label as well.
            String siteRisks = results.optString("SiteRisks");

            TextView siteRisksView = findViewById(R.id.siterisks);
            siteRisksView.setText(siteRisks);

            if (!siteRisks.isEmpty() && !siteRisks.equals("null")) {
                siteRisksView.setVisibility(View.VISIBLE);
                findViewById(R.id.siteriskslabel).setVisibility(View.VISIBLE);
            } else {
                siteRisksView.setVisibility(View.GONE);
                findViewById(R.id.siteriskslabel).setVisibility(View.GONE);
            }

            TextView warranty = findViewById(R.id.warranty);

            // An empty contract name gives a grey Unassigned badge; otherwise ContractColour is
            // read as hex, so "FF0000" becomes "#FF0000", and a value Color.parseColor rejects
            // gives white.
            if ("".equals(results.getString("ContractName"))) {
                warranty.setBackgroundColor(Color.parseColor("#E0E0E0"));
                warranty.setText("Unassigned");
            } else {
                try {
                    warranty.setBackgroundColor(Color.parseColor("#" + results.getString("ContractColour")));
                } catch (IllegalArgumentException ex) {
                    warranty.setBackgroundColor(Color.WHITE);
                }
                warranty.setText(results.getString("ContractName"));
            }

            ViewFlipper flipper = findViewById(R.id.flipper);
            // Reached only after every required key was read.
            flipper.setDisplayedChild(1);
        } catch (JSONException ex) {
            Log.e("SiteRecordActivity", ex.getMessage(), ex);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the right-hand drawer first and leaves the activity only when the drawer is
        // already closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.job_extras, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_extras) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);

            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                drawer.closeDrawer(Gravity.RIGHT);
            } else {
                ((TextView) drawer.findViewById(R.id.logged_on_user)).setText(getDatabase().getMiscItem("UserName"));
                drawer.openDrawer(Gravity.RIGHT);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Other items only close the drawer.
        if (id == R.id.nav_history) {
            showJobHistory();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.RIGHT);

        return true;
    }

    private void showJobHistory() {
        Intent intent = new Intent(this, JobHistoryActivity.class);
        // history is still null if the site request has not succeeded.
        intent.putExtra("History", history);
        startActivity(intent);
    }

    /**
     * Books a visit on a background thread and returns the new job's local id, or null on any
     * failure.
     */
    private class BookJobTask extends AsyncTask<SQLlite, Void, String> {

        private final String productRef;
        private final String jobText;

        public BookJobTask(String productRef, String jobText) {
            this.productRef = productRef;
            this.jobText = jobText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ViewFlipper flipper = findViewById(R.id.flipper);
            flipper.setDisplayedChild(0);
        }

        @Override
        protected String doInBackground(SQLlite... params) {
            SQLlite db = params[0];

            String _token = db.getMiscItem("Token");
            String _userName = db.getMiscItem("UserName");

            final OkHttpClient client = new OkHttpClient();
            // The form carries the session token, user name, app build code and product, with the
            // current UTC time as the booking start.
            FormBody formBody = new FormBody.Builder().add("r", "BookJob").add("Token", _token).add("UserName", _userName).add("Platform", "Android").add("APPver", String.valueOf(BuildConfig.VERSION_CODE)).add("ProductRef", productRef).add("BookedStart", AutoVuUtils.getUTCDateString()).add("JobText", jobText).build();
            Request request = new Request.Builder().url(AutoVuUtils.getApiUrl()).post(formBody).build();

            try {
                Response response = client.newCall(request).execute();
                String res = response.body().string();
                JSONObject result = new JSONObject(res);
                // The first element of the BookJob array holds the ServBID of the new booking.
                JSONArray bookJob = result.getJSONArray("BookJob");
                JSONObject top = (JSONObject) bookJob.get(0);

                // sync data to have latest job locally
                UpdateDataTask task = new UpdateDataTask(SiteRecordActivity.this);
                // Runs on this background thread, so the new job reaches the local database before
                // its id is looked up below.
                task.executeSynchronously();

                // Maps the server's ServBID to the local job id.
                return getDatabase().getJobId(top.getString("ServBID"));
            } catch (Exception ex) {
                // Network, parsing and sync errors all end as null, which onPostExecute reports as
                // a failed booking.
                Log.e("SearchTask", ex.getMessage(), ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String jobId) {
            super.onPostExecute(jobId);

            ViewFlipper flipper = findViewById(R.id.flipper);
            flipper.setDisplayedChild(1);

            // On success the activity finishes with RESULT_JOB_CREATED and opens the new job by
            // its ItemID.
            if (jobId != null) {
                setResult(RESULT_JOB_CREATED);
                finish();
                Intent intent = new Intent(SiteRecordActivity.this, CustomerRecordActivity.class);
                intent.putExtra("ItemID", jobId);
                startActivity(intent);
            } else {
                Toast.makeText(SiteRecordActivity.this, "Failed booking site visit", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the SingleSite array for the product: element 0 is the site, and later elements are
     * history entries.
     */
    private class SiteDetailsTask extends AsyncTask<SQLlite, Void, JSONArray> {

        private final String productRef;

        public SiteDetailsTask(String productRef) {
            this.productRef = productRef;
        }

        @Override
        protected JSONArray doInBackground(SQLlite... params) {
            SQLlite db = params[0];

            String _token = db.getMiscItem("Token");
            String _userName = db.getMiscItem("UserName");

            final OkHttpClient client = new OkHttpClient();
            FormBody formBody = new FormBody.Builder().add("r", "SingleSite").add("Token", _token).add("UserName", _userName).add("Platform", "Android").add("APPver", String.valueOf(BuildConfig.VERSION_CODE)).add("ProductRef", productRef).build();
            Request request = new Request.Builder().url(AutoVuUtils.getApiUrl()).post(formBody).build();

            try {
                Response response = client.newCall(request).execute();
                String res = response.body().string();
                JSONObject jsonResponse = new JSONObject(res);

                return jsonResponse.getJSONArray("SingleSite");
            } catch (Exception ex) {
                // Any failure returns null, which onPostExecute shows as a loading error.
                Log.e("SearchTask", ex.getMessage(), ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray results) {
            if (results != null) {
                try {
                    // An empty array makes getJSONObject(0) throw, which is reported as a parse
                    // failure.
                    JSONObject site = results.getJSONObject(0);
                    // Capacity is one less than the array length because element 0 is the site; 4
                    // elements give 3 history items.
                    history = new ArrayList<>(results.length() - 1);

                    for (int i = 1; i < results.length(); ++i) {
                        history.add(HistoryItem.fromJSON(results.getJSONObject(i)));
                    }

                    displaySiteDetails(site);
                } catch (JSONException ex) {
                    Log.e("SearchTask", ex.getMessage(), ex);
                    Toast.makeText(SiteRecordActivity.this, "Failed parsing site details response.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(SiteRecordActivity.this, "Failed loading site details.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
