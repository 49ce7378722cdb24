package com.weldevia.autovumobile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists earlier jobs. Given the extra "History" (a list of HistoryItem), it shows that list.
 * Given the extra "ServAID", it shows the stored history of that job at once, then fetches the
 * history from the server, stores it and shows it again; the stored copy stays when the fetch
 * fails.
 */
public class JobHistoryActivity extends AbstractActionBarActivity {

    public JobHistoryActivity() {
        super(R.layout.lay_job_history);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Job History");

        ListView listView = findViewById(R.id.history_list);
        listView.setEmptyView(findViewById(R.id.history_empty));

        String servAID = getIntent().getStringExtra("ServAID");
        if (servAID != null) {
            showHistory(getDatabase().getJobHistory(servAID));
            new JobHistoryTask(servAID).execute(getDatabase());
        } else {
            // The list is null when the site details had not loaded.
            List<HistoryItem> history = (ArrayList<HistoryItem>) getIntent().getSerializableExtra("History");
            showHistory(history == null ? Collections.emptyList() : history);
        }
    }

    private void showHistory(List<HistoryItem> history) {
        ((ListView) findViewById(R.id.history_list)).setAdapter(new HistoryAdapter(this, history));
    }

    private class JobHistoryTask extends AbstractAPIRequestTask<List<HistoryItem>> {
        private final String servAID;

        public JobHistoryTask(String servAID) {
            super("JobHistory", Collections.singletonMap("ServAID", servAID));
            this.servAID = servAID;
        }

        @Override
        protected List<HistoryItem> extractResult(String JSONString) throws JSONException {
            JSONArray items = new JSONObject(JSONString).getJSONArray("JobHistory");
            List<HistoryItem> history = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++)
                history.add(HistoryItem.fromJSON(items.getJSONObject(i)));
            return history;
        }

        @Override
        protected void onPostExecute(List<HistoryItem> history) {
            if (history != null) {
                getDatabase().setJobHistory(servAID, history);
                // Read back from the database, which orders the items by service date.
                showHistory(getDatabase().getJobHistory(servAID));
            } else {
                Toast.makeText(JobHistoryActivity.this, "Network unavailable.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private static class HistoryAdapter extends ArrayAdapter<HistoryItem> {

        public HistoryAdapter(Context context, List<HistoryItem> history) {
            super(context, R.layout.lay_job_history_item, R.id.history_job_name, history);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            HistoryItem item = getItem(position);

            setField(view, R.id.history_job_name, "", item.getJobName() + " (" + item.getRef() + ")");
            setField(view, R.id.history_dates, "Booked: ", item.getBookStart() + " - " + item.getBookEnd());
            setField(view, R.id.history_reps, "Reps: ", item.getReps());
            setField(view, R.id.history_job_text, "Job: ", item.getJobText());
            setField(view, R.id.history_report, "Report: ", item.getCompletionReport());
            return view;
        }

        /**
         * Shows the label and the text; a field with no text is hidden.
         */
        private static void setField(View row, int id, String label, String text) {
            TextView field = row.findViewById(id);
            field.setText(label + text);
            field.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
