/*
 * Array adapter that shows site search results, each a JSON object, one row per result. The
 * constructor copies the JSON array into a list and sorts it before handing it to ArrayAdapter.
 * getView lets the base class inflate or reuse a row and then fills its text fields from the
 * object's keys.
 */
package com.weldevia.autovumobile;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSearchResultsAdapter extends ArrayAdapter<JSONObject> {
    public CustomerSearchResultsAdapter(Context context, JSONArray data) throws JSONException {
        // R.id.customer_name is the field the base adapter fills with the object's toString();
        // getView then overwrites it with the "Customer" value.
        super(context, R.layout.lay_search_result, R.id.customer_name, sortResults(data));
    }

    /** Sort by last access date, then by product ref, both descending. */
    private static List<JSONObject> sortResults(JSONArray results) throws JSONException {
        // Elements are copied into a list so that Collections.sort can reorder them; a non-object
        // element makes getJSONObject throw out of the constructor.
        List<JSONObject> sortedResults = new ArrayList<>(results.length());
        for (int i = 0; i < results.length(); ++i)
            sortedResults.add(results.getJSONObject(i));
        // Comparing right to left gives descending order using plain string comparison, so a
        // ProductRef of "P9" sorts before "P10".
        Collections.sort(sortedResults, (left, right) -> {
            try {
                int sort1 = right.getString("LastAccessDate").compareTo(left.getString("LastAccessDate"));
                if (sort1 != 0)
                    return sort1;
                return right.getString("ProductRef").compareTo(left.getString("ProductRef"));
            } catch (JSONException e) {
                // A result missing either key compares as equal to the other one instead of
                // aborting the sort.
                return 0;
            }
        });
        return sortedResults;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        JSONObject result = getItem(i);
        // The base class reuses the recycled view when one is given, otherwise it inflates
        // lay_search_result.
        View layResult = super.getView(i, view, viewGroup);
        try {
            TextView id = layResult.findViewById(R.id.doc_id);
            // Fields are filled in order, so a missing key stops here and leaves the later fields
            // unset for this row.
            id.setText(result.getString("DocID"));
            TextView yourRef = layResult.findViewById(R.id.your_ref);
            yourRef.setText(result.getString("YourRef"));
            TextView customer = layResult.findViewById(R.id.customer_name);
            customer.setText(result.getString("Customer"));
            TextView address = layResult.findViewById(R.id.address);
            address.setText(result.getString("Address"));

            TextView tag = layResult.findViewById(R.id.tag);
            tag.setText(result.getString("ProductTag"));
            TextView product = layResult.findViewById(R.id.product);
            product.setText(result.getString("TheProduct"));
            TextView serial = layResult.findViewById(R.id.serial);
            serial.setText(result.getString("Serial"));
        } catch (JSONException ex) {
            // Failures are only logged, so the row is still returned and displayed.
            Log.e("SearchResultsAdapter", ex.getMessage(), ex);
        }
        return layResult;
    }
}
