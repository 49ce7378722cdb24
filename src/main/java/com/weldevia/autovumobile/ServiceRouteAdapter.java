/*
 * Renders each ServiceRouteItem as a row of the service route list. ArrayAdapter inflates or
 * recycles the lay_service_route_item row, and getView then fills every label from the item. When
 * hideAddresses is set, a grey placeholder takes the place of the address.
 */
package com.weldevia.autovumobile;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class ServiceRouteAdapter extends ArrayAdapter<ServiceRouteItem> {

    private final boolean hideAddresses;

    public ServiceRouteAdapter(@NonNull Context context, @NonNull List<ServiceRouteItem> objects, boolean hideAddresses) {
        // job_type_label is the view ArrayAdapter fills with the item's toString; getView
        // overwrites it with the job name.
        super(context, R.layout.lay_service_route_item, R.id.job_type_label, objects);
        this.hideAddresses = hideAddresses;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ServiceRouteItem item = getItem(position);
        // Rows may be recycled views, so every label, colour and visibility below is set on each
        // call; skipping one would leave values from another item on screen.
        View rowView = super.getView(position, convertView, parent);

        TextView refLabel = rowView.findViewById(R.id.ref_label);
        TextView jobTypeLabel = rowView.findViewById(R.id.job_type_label);

        TextView postCodeLabel = rowView.findViewById(R.id.postcode_label);
        TextView customerLabel = rowView.findViewById(R.id.customer_label);
        TextView distanceLabel = rowView.findViewById(R.id.distance_label);

        TextView tagLabel = rowView.findViewById(R.id.tag_label);
        TextView yourRefLabel = rowView.findViewById(R.id.yourref_label);
        TextView addressLabel = rowView.findViewById(R.id.address_label);

        TextView dueDateLabel = rowView.findViewById(R.id.due_date_label);
        TextView ageLabel = rowView.findViewById(R.id.age_label);
        TextView jobDetailsLabel = rowView.findViewById(R.id.job_details_label);

        TableRow timelineTR = rowView.findViewById(R.id.timeline);
        TextView timelineDateLabel = timelineTR.findViewById(R.id.timeline_date_label);
        TextView timelineTextLabel = timelineTR.findViewById(R.id.timeline_text_label);

        // The reference is shown with a J prefix, e.g. job number 1234 becomes "J1234".
        refLabel.setText("J" + item.getJNum());
        jobTypeLabel.setText(item.getJobName());

        postCodeLabel.setText(item.getPCode());
        customerLabel.setText(item.getCustomer());
        double distance = item.getDistance();
        // A negative distance leaves the label blank; otherwise it is shown to one decimal place
        // in the default locale, e.g. 3.46 becomes "3.5 miles".
        distanceLabel.setText(distance >= 0 ? String.format("%.1f miles", distance) : "");

        tagLabel.setText(item.getTag());
        yourRefLabel.setText(item.getYourRef());
        addressLabel.setText(hideAddresses ? "ACCEPT JOB TO VIEW" : item.getAddress());
        // The colour is set in both branches because a recycled row could otherwise keep the grey
        // of a hidden address.
        addressLabel.setTextColor(Color.parseColor(hideAddresses ? "#888888" : "#343434"));

        dueDateLabel.setText(item.getDueDate());
        ageLabel.setText(String.valueOf(item.getAge()));
        jobDetailsLabel.setText(item.getJobText());

        timelineDateLabel.setText(item.getTimelineDate());
        timelineTextLabel.setText(item.getTimelineText());
        // Visibility depends only on the timeline text, so a date without text is still hidden.
        timelineTR.setVisibility(item.hasTimeline() ? View.VISIBLE : View.GONE);

        return rowView;
    }
}
