/*
 * Lists either the service route or the jobs pool, chosen by the boolean JOBS_POOL_EXTRA, which
 * also sets the title. Every resume, pull-to-refresh and sort choice starts a RefreshTask. It runs
 * ServiceRouteTask's download in the background, and once that finishes a LoadRouteTask reads the
 * chosen list from the database in the current sort order and installs a new adapter. Tapping a
 * row opens CustomerRecordActivity with that item's ServAID.
 */
package com.weldevia.autovumobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

public class ServiceRouteActivity extends AbstractActionBarActivity {

    public static final String JOBS_POOL_EXTRA = "jobsPool";

    /**
     * Starts at NONE; RefreshTask reads it only when its download finishes, so a sort chosen while
     * a refresh is running applies to that pending load.
     */
    private SortOrder sortOrder = SortOrder.NONE;

    public ServiceRouteActivity() {
        super(R.layout.lay_service_route);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, including the first one after onCreate, so coming back from a
        // customer record downloads the route again.
        new RefreshTask().execute(getDatabase());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean jobsPool = getIntent().getBooleanExtra(JOBS_POOL_EXTRA, false);
        setTitle(jobsPool ? "Jobs Pool" : "Service Route");

        ((ListView)findViewById(R.id.listview)).setOnItemClickListener((adapterView, view, position, id) -> {
            // The list's adapter is always a ServiceRouteAdapter, so each position holds a
            // ServiceRouteItem.
            ServiceRouteItem route = (ServiceRouteItem) adapterView.getItemAtPosition(position);
            Intent intent = new Intent(ServiceRouteActivity.this, CustomerRecordActivity.class);
            intent.putExtra("ServAID", route.getServAID());
            startActivity(intent);
        });
        ((SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout)).setOnRefreshListener(() ->
                new RefreshTask().execute(getDatabase())
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sorting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort_name:
                sort(SortOrder.CUSTOMER);
                return true;
            case R.id.sort_distance:
                sort(SortOrder.DISTANCE);
                return true;
            case R.id.sort_none:
                sort(SortOrder.NONE);
                return true;
            case R.id.sort_postcode_a_z:
                sort(SortOrder.POSTCODE_AZ);
                return true;
            case R.id.sort_postcode_z_a:
                sort(SortOrder.POSTCODE_ZA);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sort(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        // Choosing a sort downloads from the server again before reloading; the order itself is
        // applied by the database query in LoadRouteTask.
        new RefreshTask().execute(getDatabase());
    }

    private class RefreshTask extends ServiceRouteTask {
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            boolean jobsPool = getIntent().getBooleanExtra(JOBS_POOL_EXTRA, false);
            // The load runs whatever aBoolean holds, so after a failed download the list still
            // shows what the database already had.
            new LoadRouteTask(jobsPool, sortOrder).execute(getDatabase());
        }
    }

    /**
     * Takes the jobs-pool flag and sort order at construction, so the query uses the values
     * current when the download finished.
     */
    private class LoadRouteTask extends AsyncTask<SQLlite, Void, List<ServiceRouteItem>> {

        private final boolean jobsPool;
        private final SortOrder sortOrder;

        private LoadRouteTask(boolean jobsPool, SortOrder sortOrder) {
            this.jobsPool = jobsPool;
            this.sortOrder = sortOrder;
        }

        @Override
        protected List<ServiceRouteItem> doInBackground(SQLlite... sqLlites) {
            return sqLlites[0].getServiceRoute(jobsPool, sortOrder);
        }

        @Override
        protected void onPostExecute(List<ServiceRouteItem> items) {
            // A new adapter is built on every load, with isAcceptSingularEnforced deciding whether
            // addresses are hidden.
            super.onPostExecute(items);
            ((ListView)findViewById(R.id.listview)).setAdapter(
                    new ServiceRouteAdapter(ServiceRouteActivity.this, items, getDatabase().isAcceptSingularEnforced()));
            ((SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout)).setRefreshing(false);
            // An empty result hides the list entirely; the refresh spinner is stopped in either
            // case.
            findViewById(R.id.listview).setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
