/*
 * Shows the booked task list from the local database, reloading it on every resume and after each
 * pull-to-refresh. A swipe runs RefreshTask, whose inherited UpdateDataTask work finishes before
 * LoadTasksTask reads the tasks off the main thread. Its onPostExecute then binds a new
 * TasksAdapter, stops the refresh spinner and hides the list when it is empty.
 */
package com.weldevia.autovumobile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

public class TasksActivity extends AbstractActionBarActivity {

    public TasksActivity() {
        super(R.layout.lay_tasks);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh_layout);

        // The listener only starts the refresh; the list reload is chained from
        // RefreshTask.onPostExecute, so it reads data after the update has run.
        refreshLayout.setOnRefreshListener(
                () -> new RefreshTask(this).execute());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs each time the activity comes back to the front, so the list is rebuilt
        // then and not only once in onCreate.
        new LoadTasksTask().execute(getDatabase());
    }

    private class RefreshTask extends UpdateDataTask {

        RefreshTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(UpdateDataTask.Result result) {
            super.onPostExecute(result);

            new LoadTasksTask().execute(TasksActivity.this.getDatabase());
        }
    }

    private class LoadTasksTask extends AsyncTask<SQLlite, Void, List<Task>> {

        @Override
        protected List<Task> doInBackground(SQLlite... databases) {

            // Only the first database passed to execute is queried; both callers pass exactly one.
            return databases[0].getTasks();
        }

        @Override
        protected void onPostExecute(List<Task> tasks) {
            super.onPostExecute(tasks);

            ListView listView = findViewById(R.id.listview);

            listView.setAdapter(new TasksAdapter(TasksActivity.this, tasks));
            SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh_layout);

            refreshLayout.setRefreshing(false);

            listView.setVisibility(tasks.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
