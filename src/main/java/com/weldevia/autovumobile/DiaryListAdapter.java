/*
 * Turns each diary entry, a map of string fields, into a list row. For each row getView picks the
 * job name, time label and status colours from the fields, masks the address when asked, and shows
 * a date header on the first row and wherever the booked date changes from the row above. It looks
 * up that row above in the same list it was given, so the list order decides where headers appear.
 */
package com.weldevia.autovumobile;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DiaryListAdapter extends ArrayAdapter<HashMap<String, String>> {

    // store the given data as a private instance variable
    private final ArrayList<HashMap<String, String>> diaryItems;
    /**
     * When true, rows whose ThumbsUpCount is "0" show "ACCEPT JOB TO VIEW" in place of customer
     * and address.
     */
    private final boolean hideAddresses;

    public DiaryListAdapter(Context context, ArrayList<HashMap<String, String>> diaryItems, boolean hideAddresses) {
        super(context, R.layout.lay_diary_item, diaryItems);
        // getView indexes this list directly, both at position and at position - 1, so it must be
        // the same list handed to ArrayAdapter above.
        this.diaryItems = diaryItems;
        this.hideAddresses = hideAddresses;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // always inflate a fresh row view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewHolder viewHolder = new ViewHolder();
        // Because the row is never reused, every colour, background and visibility change below
        // starts from the layout's defaults, and nothing set for one row carries into another.
        convertView = inflater.inflate(R.layout.lay_diary_item, null);
        viewHolder.separator = convertView.findViewById(R.id.day_separator);
        viewHolder.status = convertView.findViewById(R.id.status);
        viewHolder.jobName = convertView.findViewById(R.id.jobname);
        viewHolder.tag = convertView.findViewById(R.id.tag);
        viewHolder.makeModel = convertView.findViewById(R.id.makemodel);
        viewHolder.postCode = convertView.findViewById(R.id.postcode);
        viewHolder.address = convertView.findViewById(R.id.address);
        viewHolder.timeSlot = convertView.findViewById(R.id.timeslot);
        viewHolder.itemID = convertView.findViewById(R.id.itemid);
        viewHolder.description = convertView.findViewById(R.id.description);
        // Stored as the row's tag, though getView itself never reads it back.
        convertView.setTag(viewHolder);
        HashMap<String, String> data = diaryItems.get(position);

        String jobName = data.get("JobName");
        String thumbsUpCount = data.get("ThumbsUpCount");
        String bookedDate = data.get("BookedDate");
        String isoBookedDate = data.get("IsoBookedDate");

        // Fires only when PartsCollected is exactly the empty string, so a missing key leaves the
        // real job name in place; otherwise the label is replaced and shown in red.
        if ("true".equals(data.get("CollectParts")) && "".equals(data.get("PartsCollected"))) {
            viewHolder.jobName.setTextColor(Color.parseColor("#FF0000"));
            jobName = "PARTS REQUIRED";
        }

        String timeSlot;
        // A JobOrder of "99" gives a "StartTime - EndTime" label, shown in red unless Confirmed is
        // "true"; any other value gives an order label, for example "3" becomes "Job: 3".
        if ("99".equals(data.get("JobOrder"))) {
            timeSlot = data.get("StartTime") + " - " + data.get("EndTime");
            if (!"true".equals(data.get("Confirmed"))) {
                viewHolder.timeSlot.setTextColor(Color.parseColor("#FF0000"));
            }
        } else {
            timeSlot = "Job: " + data.get("JobOrder");
        }

        // "0" marks the whole row with a background only if BeenViewed is "No"; "1" colours the
        // status strip; any other value, null included, colours both the job name and the strip.
        if ("0".equals(thumbsUpCount)) {
            if ("No".equals(data.get("BeenViewed"))) {
                convertView.setBackgroundResource(R.drawable.diarynotaccepted);
            }
        } else if ("1".equals(thumbsUpCount)) {
            viewHolder.status.setBackgroundColor(Color.parseColor("#3D8B37"));
        } else {
            viewHolder.jobName.setTextColor(Color.parseColor("#00868B"));
            viewHolder.status.setBackgroundColor(Color.parseColor("#EE0000"));
        }

        String today = AutoVuUtils.dateToString(new Date());
        // Yesterday is the moment 24 hours ago, formatted the same way as today, so both can be
        // matched as prefixes of IsoBookedDate.
        String yesterday = AutoVuUtils.dateToString(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
        // The first row always gets a header, with a "Today" or "Yesterday" suffix when its date
        // matches.
        if (position == 0) {
            if (isoBookedDate.startsWith(today)) {
                viewHolder.separator.setText(bookedDate + " - Today");
            } else if (isoBookedDate.startsWith(yesterday)) {
                viewHolder.separator.setText(bookedDate + " - Yesterday");
                viewHolder.separator.setTextColor(Color.parseColor("#EE0000"));
            } else {
                viewHolder.separator.setText(bookedDate);
            }
            viewHolder.separator.setVisibility(View.VISIBLE);
        } else {
            String previousIso = diaryItems.get(position - 1).get("IsoBookedDate");
            // Compares against the first 10 characters of the previous row's ISO date, or the
            // whole string if it is shorter; a null previous date gives no header. These later
            // headers can say "Today" but never "Yesterday".
            if (previousIso != null && !isoBookedDate.startsWith(previousIso.substring(0, Math.min(previousIso.length(), 10)))) {
                // First item on new date
                viewHolder.separator.setText(isoBookedDate.startsWith(today) ? bookedDate + " - Today" : bookedDate);
                viewHolder.separator.setVisibility(View.VISIBLE);
            }
        }

        String tag = data.get("Tag");
        String make = data.get("Make");
        String model  = data.get("Model");
        viewHolder.jobName.setText(jobName);
        viewHolder.tag.setText(tag);
        viewHolder.tag.setVisibility(tag != null && !tag.isEmpty() ? View.VISIBLE : View.GONE);
        if (make != null) {
            // With a make but no model this shows "Make - "; with neither, the field is hidden on
            // the following line.
            viewHolder.makeModel.setText(make + " - " + (model == null ? "" : model));
        } else if (model != null) {
            viewHolder.makeModel.setText(model);
        }
        viewHolder.makeModel.setVisibility(make != null || model != null ? View.VISIBLE : View.GONE);
        viewHolder.timeSlot.setText(timeSlot);
        viewHolder.postCode.setText(data.get("Pcode"));
        // Masking applies only to rows not yet given a thumbs-up, and only when the adapter was
        // built with hideAddresses set.
        boolean hideAddress = hideAddresses && "0".equals(thumbsUpCount);
        viewHolder.address.setText(hideAddress ?
                "ACCEPT JOB TO VIEW" :
                data.get("Customer") + " - " + data.get("Address"));
        // The activity's click handler reads this hidden ID text back out of the row to know which
        // item was tapped.
        viewHolder.itemID.setText(data.get("ID"));
        viewHolder.description.setText(data.get("JobDescription"));

        // return the View to be displayed
        return convertView;
    }

    static class ViewHolder {
        TextView separator;
        View status;
        TextView jobName;
        TextView tag;
        TextView makeModel;
        TextView postCode;
        TextView address;
        TextView timeSlot;
        TextView itemID;
        TextView description;
    }

}
