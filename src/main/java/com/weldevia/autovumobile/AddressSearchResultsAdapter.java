/*
 * Shows a JSON array of search results as a one-line list, with each row reading the result's
 * "address" string.
 */
package com.weldevia.autovumobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressSearchResultsAdapter extends ArrayAdapter<JSONObject> {

    public AddressSearchResultsAdapter(@NonNull Context context, @NonNull JSONArray results) throws JSONException {
        // The array is copied into a list up front, so an element that is not a JSON object fails
        // construction with JSONException rather than failing later, when rows are drawn.
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, toList(results));
    }

    private static List<JSONObject> toList(@NonNull JSONArray items) throws JSONException {
        List<JSONObject> list = new ArrayList<>(items.length());
        for (int i=0; i<items.length(); i++)
            list.add(items.getJSONObject(i));
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView)super.getView(position, convertView, parent);

        try {
            // The base class has already filled the row with the object's toString() JSON text.
            // This replaces it with the address, and when there is no address that JSON text
            // stays.
            view.setText(getItem(position).getString("address"));
        } catch (JSONException e) {
            // Still show the item, even if it doesn't have an address element
        }

        return view;
    }
}
