/*
 * Lists assets with a minus/plus quantity control on each row and writes every change straight to
 * the database for one job. The constructor copies starting quantities from a map keyed by asset
 * row id into an array indexed by list position. getView then reads and changes that array, so the
 * array and the asset list must keep the same order and length.
 */
package com.weldevia.autovumobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

public class AssetsAdapter extends ArrayAdapter<Asset> {

    private final String jobId;
    /**
     * Parallel to the asset list by position. An asset absent from the map starts at 0, for
     * example a map of {7: 2} over assets with row ids 5 and 7 gives [0, 2].
     */
    private final int[] quantities;

    public AssetsAdapter(Context context, String jobId, List<Asset> assets, Map<Integer, Integer> partsPicked) {
        super(context, R.layout.lay_asset_list_row, R.id.asset_name, assets);

        this.jobId = jobId;

        // Make a copy of the quantities of each asset from the picked amount
        // passed via the map that is passed to the constructor.  We then maintain
        // these amounts internally within the adapter.  This means the view layouts
        // can refer to the adapter rather than pulling out the amounts from the map.
        this.quantities = new int[assets.size()];
        for (int i=0; i<assets.size(); i++) {
            Integer assetPickedQty = partsPicked.get(assets.get(i).getRowId());
            this.quantities[i] = assetPickedQty == null ? 0 : assetPickedQty;
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        Button downButton = view.findViewById(R.id.quantity_minus);
        // Minus is enabled only while the count is above zero, which keeps the stored quantity
        // from going below 0.
        downButton.setEnabled(quantities[position] > 0);

        Button addButton = view.findViewById(R.id.quantity_plus);

        TextView quantity = view.findViewById(R.id.quantity);
        quantity.setText(String.valueOf(quantities[position]));

        // Listeners are set again on every getView call, so a recycled row acts on the position it
        // now shows. Each click saves the new count under this job id and the asset's row id.
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quantities[position]--;
                quantity.setText(String.valueOf(quantities[position]));
                downButton.setEnabled(quantities[position] > 0);

                Asset asset = getItem(position);
                SQLlite database = new SQLlite(getContext());
                database.updatePickedPart(jobId, asset.getRowId(), quantities[position]);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quantities[position]++;
                quantity.setText(String.valueOf(quantities[position]));
                // Going from 0 to 1 is the case where this turns the minus button back on.
                downButton.setEnabled(quantities[position] > 0);

                Asset asset = getItem(position);
                SQLlite database = new SQLlite(getContext());
                database.updatePickedPart(jobId, asset.getRowId(), quantities[position]);
            }
        });

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
