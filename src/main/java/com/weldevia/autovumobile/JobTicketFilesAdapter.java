package com.weldevia.autovumobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows for a job's ticket files, each showing the file name.
 */
public class JobTicketFilesAdapter extends ArrayAdapter<JobTicketFile> {

    public JobTicketFilesAdapter(Context context, List<JobTicketFile> files) {
        super(context, R.layout.lay_jobticketfile_item, R.id.file_name, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class writes the item's toString(); the file name replaces it.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(R.id.file_name)).setText(getItem(position).getFileName());
        return view;
    }
}
