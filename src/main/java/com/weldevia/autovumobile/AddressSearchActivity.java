/*
 * Each submitted query of three or more characters starts an AddressSearchTask, whose "Addresses"
 * array becomes the list's adapter. Tapping a result either sends it straight away, for a managing
 * agent, or first asks for a managing agent from the database, for a site. addAddress then copies
 * the address into form fields and runs an AddTask, which closes the screen on a "Success" status
 * and otherwise shows the reason. managingAgentMode, read once in onCreate, picks the request
 * name, the titles and whether an agent is asked for.
 */
package com.weldevia.autovumobile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a site, or a managing agent when the boolean extra "ManagingAgentMode" is true, at an
 * address found by a search. Every field of the chosen address is sent; a new site also gets the
 * managing agent the user picks.
 */
public class AddressSearchActivity extends AbstractActionBarActivity {
    /**
     * Set from the intent in onCreate and read afterwards by the row click, addAddress and
     * AddTask, so it must be set before any of them runs.
     */
    private boolean managingAgentMode;

    public AddressSearchActivity() {
        super(R.layout.lay_address_search);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to false, which means Add Site.
        managingAgentMode = getIntent().getBooleanExtra("ManagingAgentMode", false);
        setTitle(managingAgentMode ? "Add Managing Agent" : "Add Site");

        SearchView search = findViewById(R.id.search);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // As in the customer search, short queries never reach the server.
                if (query.length() >= 3) {
                    // Each submit runs its own request, and its result replaces the list's adapter
                    // when it arrives.
                    new AddressSearchTask(query).execute(getDatabase());
                } else
                    Toast.makeText(AddressSearchActivity.this, "Please enter at least 3 characters", Toast.LENGTH_SHORT).show();
                // Returning true marks the submit as handled by this listener.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never searches; only a submit does.
                return true;
            }
        });
        // Opens the search field as soon as the screen appears, so the user can type at once.
        search.onActionViewExpanded();

        ListView listview = findViewById(R.id.listview);
        // The help text shows while there are no results.
        listview.setEmptyView(findViewById(R.id.emptydata));
        ((TextView) findViewById(R.id.emptydata)).setText(
                "Search for the address by entering a postcode or part of the address.");
        listview.setOnItemClickListener((parent, view, position, id) -> {
            // getItemAtPosition returns the results adapter's item, cast here to the address
            // object that is sent on.
            JSONObject address = (JSONObject) listview.getItemAtPosition(position);
            if (managingAgentMode)
                addAddress(address, null);
            else
                pickManagingAgent(address);
        });
    }

    /**
     * A new site needs a managing agent, chosen from the ones downloaded with the diary.
     */
    private void pickManagingAgent(JSONObject address) {
        final List<ManagingAgent> agents = getDatabase().getManagingAgents();
        // With no agents stored, a site cannot be added, so the user is told and no request is
        // made.
        if (agents.isEmpty()) {
            showMessageDialog("Add Site", "No managing agents are available.");
            return;
        }

        // The dialog shows each agent's auth code, and the tapped index selects the same position
        // in agents, so the DocID sent belongs to the name the user picked.
        String[] names = new String[agents.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = agents.get(i).getAuthCode();

        new AlertDialog.Builder(this)
                .setTitle("Choose Managing Agent")
                .setItems(names, (dialog, which) -> addAddress(address, agents.get(which).getDocId()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sends every field of the address, plus DocID of the managing agent when one is given.
     */
    private void addAddress(JSONObject address, String managingAgentDocId) {
        // LinkedHashMap keeps the address's keys in order in the form body; optString gives each
        // value as text, whatever its JSON type.
        Map<String, String> params = new LinkedHashMap<>();
        for (Iterator<String> keys = address.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, address.optString(key));
        }
        // Put after the address fields, so the agent's DocID replaces any DocID key the address
        // itself carries.
        if (managingAgentDocId != null)
            params.put("DocID", managingAgentDocId);

        new AddTask(managingAgentMode ? "AddManagingAgent" : "AddSite", params).execute(getDatabase());
    }

    private class AddressSearchTask extends AbstractAPIRequestTask<JSONArray> {
        public AddressSearchTask(String query) {
            // The only field sent beside the common ones is SearchTerm.
            super("AddressSearch", Collections.singletonMap("SearchTerm", query));
        }

        @Override
        protected JSONArray extractResult(String JSONString) throws JSONException {
            // A response without "Addresses" throws here; the base task then returns null, which
            // onPostExecute reports as "Network unavailable."
            return new JSONObject(JSONString).getJSONArray("Addresses");
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            if (result != null) {
                try {
                    ((ListView) findViewById(R.id.listview)).setAdapter(new AddressSearchResultsAdapter(AddressSearchActivity.this, result));
                    // For an empty array the empty view stays, but its help text changes to say
                    // that nothing matched.
                    if (result.length() == 0)
                        ((TextView) findViewById(R.id.emptydata)).setText("No addresses found.");
                    ((SearchView) findViewById(R.id.search)).clearFocus();
                } catch (JSONException ex) {
                    // Caught here when the results adapter cannot read the array.
                    Log.e("AddressSearchActivity", ex.getMessage(), ex);
                    Toast.makeText(AddressSearchActivity.this, "Failed parsing search results.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(AddressSearchActivity.this, "Network unavailable.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class AddTask extends AbstractAPIRequestTask<JSONObject> {
        public AddTask(String requestName, Map<String, String> params) {
            super(requestName, params);
        }

        @Override
        protected JSONObject extractResult(String JSONString) throws JSONException {
            // The whole response is kept so onPostExecute can read both Status and Message.
            return new JSONObject(JSONString);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String title = managingAgentMode ? "Add Managing Agent" : "Add Site";
            // Null covers both network and parsing failures in the base task.
            if (result == null) {
                showMessageDialog(title, "Network unavailable.");
            } else if ("Success".equals(result.optString("Status"))) {
                Toast.makeText(AddressSearchActivity.this, managingAgentMode ? "Managing agent added." : "Site added.", Toast.LENGTH_LONG).show();
                // Only a "Success" status closes the screen; any other status keeps it open so the
                // user can try another address.
                finish();
            } else {
                // Shows the server's Message when it sends one, otherwise a fixed default.
                showMessageDialog(title, result.optString("Message", "The address could not be added."));
            }
        }
    }
}
