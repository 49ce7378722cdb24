/*
 * Renders each task row and puts a date header above the first row of each run of equal booked
 * dates. ArrayAdapter inflates or recycles the row and puts the item's text into task_subject.
 * getView then picks the header by comparing the previous item's ISO date and today's and
 * yesterday's dates, and fills the time, location, phone and description fields.
 */
package com.weldevia.autovumobile;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class TasksAdapter extends ArrayAdapter<Task> {

    public TasksAdapter(Context context, List<Task> tasks) {
        super(context, R.layout.lay_task_item, R.id.task_subject, tasks);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Task task = getItem(position);
        View view = super.getView(position, convertView, parent);
        TextView daySeparator = view.findViewById(R.id.day_separator);
        // Today and yesterday are worked out again on every call, from the device's default time
        // zone, and compared as ISO date strings with getIsoBookedDate.
        Calendar calendar = Calendar.getInstance();

        String today = AutoVuUtils.getISODate(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = AutoVuUtils.getISODate(calendar.getTime());

        // Position 0 has no previous item, so lastDate is null, equals returns false and the first
        // row always gets a header.
        String lastDate = position == 0 ? null : getItem(position - 1).getIsoBookedDate();

        if (!task.getIsoBookedDate().equals(lastDate)) {
            // The colour is reset to dark on every header because a recycled row may still carry
            // the red used for yesterday.
            daySeparator.setTextColor(Color.parseColor("#343434"));

            if (task.getIsoBookedDate().equals(today)) {
                daySeparator.setText(String.format("%s - Today", task.getBookedDate()));
            }
            else if (task.getIsoBookedDate().equals(yesterday)) {
                daySeparator.setText(String.format("%s - Yesterday", task.getBookedDate()));
                daySeparator.setTextColor(Color.parseColor("#EE0000"));
            }
            else {
                daySeparator.setText(task.getBookedDate());
            }

            daySeparator.setVisibility(View.VISIBLE);
        }
        else {
            // Hiding it explicitly matters because a recycled row may have shown a header before.
            daySeparator.setVisibility(View.GONE);
        }

        TextView taskStart = view.findViewById(R.id.task_start);
        TextView taskEnd = view.findViewById(R.id.task_end);
        TextView taskLocation = view.findViewById(R.id.task_location);
        TextView taskTelephone = view.findViewById(R.id.task_telephone);
        TextView taskDescription = view.findViewById(R.id.task_description);

        taskStart.setText(task.getStartTime());
        taskEnd.setText(task.getEndTime());
        taskLocation.setText(task.getLocation());
        taskTelephone.setText(task.getTelephone());
        taskDescription.setText(task.getDescription());

        return view;
    }
}
