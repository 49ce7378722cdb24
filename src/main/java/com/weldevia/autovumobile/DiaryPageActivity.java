/*
 * Shows the engineer's diary: a job list with pull-to-refresh and, in the normal mode, a side
 * drawer of further screens. The OtherRepJobs extra chooses between the user's own jobs and other
 * reps' jobs, and decides whether the drawer is wired up. onCreate sets up the views and starts a
 * sync. Both onResume and the end of each sync call doRefreshScreenData, which reads settings and
 * jobs from the local database and rebuilds the title, the badges, the permission and upgrade
 * prompts, the list and which drawer items are shown. Tapping a row marks it seen and opens its
 * customer record.
 */
package com.weldevia.autovumobile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldevia.autovumobile.utils.AnimationAdapter;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;

public class DiaryPageActivity extends AbstractActionBarActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public static final String OTHER_REP_JOBS_EXTRA = "OtherRepJobs";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 1;

    /**
     * Shared by the refresh listener, the scroll listener and doRefreshScreenData, which stops the
     * spinner once data is redrawn.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public DiaryPageActivity() {
        super(R.layout.lay_diary_sidemenu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the database without syncing, so changes made on screens opened from here
        // show up on return.
        doRefreshScreenData(getIntent().getBooleanExtra(OTHER_REP_JOBS_EXTRA, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean otherRepJobs = getIntent().getBooleanExtra(OTHER_REP_JOBS_EXTRA, false);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(otherRepJobs ? "Other Rep Jobs" : "Workforce Manager");

        mSwipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout);
        // Each pull starts a full sync, and its completion redraws the screen.
        mSwipeRefreshLayout.setOnRefreshListener(() -> new UpdateAndRefreshTask(otherRepJobs).execute());
        ListView listView = findViewById(R.id.listview);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // IGNORE
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only allow pull-to-refresh when the list is scrolled to the top
                int top = view.getChildCount() == 0 ?
                        0 : view.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(top >= 0);
            }

        });

        // The other-rep screen is opened from this drawer, so it gets no drawer toggle of its own.
        if (!otherRepJobs) {
            final DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            final NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // Display version
            TextView navTitle = navigationView.getHeaderView(0).findViewById(R.id.nav_header_title);
            navTitle.setText("Workforce Manager " + BuildConfig.VERSION_NAME);

            // The tasks item's action view serves as its count badge; it is styled once here, and
            // doRefreshScreenData fills in the number.
            TextView badge = (TextView) navigationView.getMenu().findItem(R.id.tasks).getActionView();
            configureBadge(badge);
        }

        // Starts the first sync; its completion calls doRefreshScreenData.
        new UpdateAndRefreshTask(otherRepJobs).execute();
    }

    @Override
    protected void onTwoFactorConfirmed() {
        // Waits for the sync's retry, which holds the lock, then redraws.
        new UpdateAndRefreshTask(getIntent().getBooleanExtra(OTHER_REP_JOBS_EXTRA, false)).execute();
    }

    private void configureBadge(TextView badge) {
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setBackground(getDrawable(R.drawable.badge));
        badge.setTextColor(Color.WHITE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The service route and jobs pool items open the same screen and differ only by
     * JOBS_POOL_EXTRA. The same goes for add site and add managing agent, which differ by
     * ManagingAgentMode. Show all jobs opens a second copy of this screen in other-rep mode. The
     * drawer is closed and true is returned for any item, including ones not matched here.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        if (item.getItemId() == R.id.time_keeping) {
            startActivity(new Intent(this, TimeKeepingActivity.class));
        } else if (item.getItemId() == R.id.service_route) {
            Intent intent = new Intent(this, ServiceRouteActivity.class);
            intent.putExtra(ServiceRouteActivity.JOBS_POOL_EXTRA, false);
            startActivity(intent);
        } else if (item.getItemId() == R.id.jobs_pool) {
            Intent intent = new Intent(this, ServiceRouteActivity.class);
            intent.putExtra(ServiceRouteActivity.JOBS_POOL_EXTRA, true);
            startActivity(intent);
        } else if (item.getItemId() == R.id.tasks) {
            startActivity(new Intent(this, TasksActivity.class));
        } else if (item.getItemId() == R.id.show_all_jobs) {
            Intent intent = new Intent(this, DiaryPageActivity.class);
            intent.putExtra(OTHER_REP_JOBS_EXTRA, true);
            startActivity(intent);
        } else if (item.getItemId() == R.id.book_site_visit) {
            startActivity(new Intent(this, CustomerSearchActivity.class));
        } else if (item.getItemId() == R.id.add_site) {
            Intent intent = new Intent(this, AddressSearchActivity.class);
            intent.putExtra("ManagingAgentMode", false);
            startActivity(intent);
        } else if (item.getItemId() == R.id.add_managing_agent) {
            Intent intent = new Intent(this, AddressSearchActivity.class);
            intent.putExtra("ManagingAgentMode", true);
            startActivity(intent);
        } else if (item.getItemId() == R.id.sign_out) {
            signOut();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Offers to open the system location settings when neither location provider is on.
     */
    public void showSettingsAlert() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("GPS settings"); //Title
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?"); //Message
        alertDialog.setPositiveButton("Settings", (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        });
        alertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        alertDialog.show();
    }

    /**
     * Runs on the UI thread, both from onResume and after each sync, and rebuilds everything from
     * the database each time, including a new adapter.
     */
    private void doRefreshScreenData(boolean otherRepJobs) {
        SQLlite db = getDatabase();

        // equalsIgnoreCase, so "TRUE" and "true" both turn these flags on.
        boolean promptGPS = db.getMiscItem("PromptGPS").equalsIgnoreCase("true");
        boolean isOnCall = db.getMiscItem("IsOnCall").equalsIgnoreCase("true");
        int minVer = 0;
        int currentVer = 0;
        // If MinVer fails to parse, neither value is set and both stay 0. If only CurrentVer
        // fails, MinVer keeps its parsed value.
        try {
            minVer = Integer.parseInt(db.getMiscItem("MinVer"));
            currentVer = Integer.parseInt(db.getMiscItem("CurrentVer"));
        } catch (NumberFormatException ignored) {
        }

        final NavigationView navigationView = findViewById(R.id.nav_view);

        TextView badge = (TextView) navigationView.getMenu().findItem(R.id.tasks).getActionView();
        final int taskCount = db.getTaskCount();
        badge.setText(String.valueOf(taskCount));
        // A count of 0 hides the badge, so an empty task list shows no "0".
        badge.setVisibility(taskCount == 0 ? View.GONE : View.VISIBLE);

        TextView loggedOnUser = findViewById(R.id.logged_on_user);
        if (loggedOnUser != null) {
            loggedOnUser.setText(db.getMiscItem("UserName"));
        }

        final int todaysTasks = db.getTodayTaskCount();
        TextView todaysTasksView = findViewById(R.id.tasks_banner);
        // One task reads "1 task to view today", three read "3 tasks to view today", and zero
        // hides the banner.
        todaysTasksView.setText(String.format("%d %s to view today", todaysTasks, todaysTasks == 1 ? "task" : "tasks"));
        todaysTasksView.setVisibility(todaysTasks == 0 ? View.GONE : View.VISIBLE);
        todaysTasksView.setOnClickListener(v -> {
            Intent intent = new Intent(DiaryPageActivity.this, TasksActivity.class);
            startActivity(intent);
        });

        if (otherRepJobs) {
            getSupportActionBar().setTitle("Other Rep Jobs");
        } else {
            // Overrides the toolbar title set in onCreate, adding " - ON CALL" when IsOnCall is
            // set.
            getSupportActionBar().setTitle(isOnCall ? "Workforce Manager - ON CALL" : "Workforce Manager");
        }

        // Check location set
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // With permission already granted, the settings prompt appears only when PromptGPS is
            // on and no location provider is enabled.
            if (promptGPS && !canGetLocation()) {
                showSettingsAlert();
            }
        } else if (promptGPS || db.getMiscItem("DbVersion").equals("")) {
            // We haven't been granted permission yet, but we require it
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSION_LOCATION);
        }

        // A MinVer above this build's version code forces a choice. Yes opens the store listing
        // through the market scheme, falling back to the web page when no app handles that. Cancel
        // sets Status to "Fail" and returns to MainActivity.
        if (minVer > BuildConfig.VERSION_CODE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Update required");
            builder.setMessage("An updated version of Workforce Manager is available. Do you want to download it now?");
            builder.setPositiveButton("Yes", (dialog, id) -> {
                // Go to Play Store
                String pkgName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + pkgName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
                }
            });
            builder.setNegativeButton("Cancel", (dialog, id) -> {
                // User cancelled the dialog
                dialog.cancel();
                getDatabase().setMiscItem("Status", "Fail");
                startActivity(new Intent(this, MainActivity.class));
                finish();
            });
            builder.show();
        } else if (currentVer > BuildConfig.VERSION_CODE) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setSubtitle("An app upgrade is available");
        }

        // A failed status sends the user back to MainActivity and skips loading the list, so the
        // spinner is not stopped in this branch.
        if (db.getMiscItem("Status").equals("Fail")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // Retrieve data
            ArrayList<HashMap<String, String>> diaryItems = db.getAllDiary(otherRepJobs);

            // Put data in list
            ListView listView = findViewById(R.id.listview);
            // Addresses are masked for jobs without a thumbs-up when the database reports that
            // single acceptance is enforced.
            ListAdapter adapter = new DiaryListAdapter(getApplicationContext(), diaryItems, db.isAcceptSingularEnforced());
            listView.setAdapter(adapter);
            TextView empty = findViewById(R.id.emptydata);
            empty.setVisibility(diaryItems.isEmpty() ? View.VISIBLE : View.GONE);

            // The row fades in from 0.3 to full opacity over 400 ms, and the item opens only when
            // the animation ends, using the ID text the adapter wrote into the row.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Animation animation = new AlphaAnimation(0.3f, 1.0f);
                animation.setDuration(400);
                view.startAnimation(animation);

                animation.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        String itemID = ((TextView) view.findViewById(R.id.itemid)).getText().toString();
                        diaryItemClicked(itemID);
                    }
                });
            });

            mSwipeRefreshLayout.setRefreshing(false);
        }

        // Show all jobs option
        boolean showAllJobs = db.getMiscItem("ShowAllJobs").equals("1");
        navigationView.getMenu().findItem(R.id.show_all_jobs).setVisible(showAllJobs);

        // Book site visit
        boolean bookJobs = db.getMiscItem("BookJobs").equals("1");
        navigationView.getMenu().findItem(R.id.book_site_visit).setVisible(bookJobs);


        boolean addNewSite = db.getMiscItem("AddNewSite").equals("1");
        navigationView.getMenu().findItem(R.id.add_site).setVisible(addNewSite);

        boolean addNewMa = db.getMiscItem("AddNewMA").equals("1");
        navigationView.getMenu().findItem(R.id.add_managing_agent).setVisible(addNewMa);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // Once permission is granted, the same settings prompt appears if neither provider is
            // on.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !canGetLocation()) {
                showSettingsAlert();
            }
        }
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    private boolean canGetLocation() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    public void diaryItemClicked(String itemID) {
        // Marks the item as seen before leaving; the reload in onResume then redraws the list from
        // the updated database.
        getDatabase().updateBeenSeen(itemID);

        Intent intent = new Intent(this, CustomerRecordActivity.class);
        intent.putExtra("ItemID", itemID);
        startActivity(intent);
    }

    /**
     * Runs the base sync for the chosen mode, then redraws the screen after the base class's own
     * completion handling.
     */
    private class UpdateAndRefreshTask extends UpdateDataTask {

        private final boolean otherRepJobs;

        UpdateAndRefreshTask(boolean otherRepJobs) {
            super(DiaryPageActivity.this, otherRepJobs);
            this.otherRepJobs = otherRepJobs;
        }

        @Override
        protected void onPostExecute(UpdateDataTask.Result result) {
            super.onPostExecute(result);
            doRefreshScreenData(otherRepJobs);
        }

    }

}
