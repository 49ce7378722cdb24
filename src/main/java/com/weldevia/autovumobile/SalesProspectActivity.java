/*
 * Shows the sales-prospect details of one diary item, found through getJobDetails with the
 * "ItemID" string extra of the starting intent. Six fixed fields go straight into text views from
 * the layout. The item's custom sales fields are then added as label/value rows of a table built
 * at runtime, or that whole section is hidden when there are none. Everything is filled once, in
 * onCreate.
 */
package com.weldevia.autovumobile;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Map;

public class SalesProspectActivity extends AbstractActionBarActivity {

    public SalesProspectActivity() {
        super(R.layout.lay_sales);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sales Prospect");
        String itemId = getIntent().getStringExtra("ItemID");
        DiaryItem jobDetails = getDatabase().getJobDetails(itemId);
        ((TextView)findViewById(R.id.sales_type)).setText(jobDetails.getSalesType());
        ((TextView)findViewById(R.id.sales_probability)).setText(jobDetails.getSalesProbability());
        ((TextView)findViewById(R.id.sales_contract_stage)).setText(jobDetails.getSalesContractStage());
        ((TextView)findViewById(R.id.sales_lead_source)).setText(jobDetails.getSalesLeadSource());
        ((TextView)findViewById(R.id.sales_other)).setText(jobDetails.getSalesOther());
        ((TextView)findViewById(R.id.remarks)).setText(jobDetails.getProspectRemarks());

        // The theme's medium text appearance is resolved to a style resource id once, so every
        // runtime label and value matches the layout's medium text; passing true follows attribute
        // references down to the final style.
        TypedValue styleRes = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, styleRes, true);
        int textStyle = styleRes.resourceId;
        Map<String, String> customSalesFields = jobDetails.getCustomSalesFields();
        // With no custom fields, all three views of the section are set to GONE rather than
        // INVISIBLE, so they leave no blank gap; the map must be non-null because isEmpty is
        // called on it.
        if(customSalesFields.isEmpty()){
            findViewById(R.id.headlabel3).setVisibility(View.GONE);
            findViewById(R.id.otherblock).setVisibility(View.GONE);
            findViewById(R.id.other).setVisibility(View.GONE);
        } else{
            TableLayout table = findViewById(R.id.other);
            // One row per map entry, in the map's own iteration order: a right-aligned label 124dp
            // wide so keys line up in a column, and a left-aligned value that wraps its content,
            // both with 8dp side and 5dp top/bottom margins.
            for(Map.Entry<String, String> entry : customSalesFields.entrySet()){
                TableRow tr = new TableRow(table.getContext());
                int marginPx = convertDPToPixels(8);
                int vMarginPx = convertDPToPixels(5);
                int labelWidthPx = convertDPToPixels(124);
                TableRow.LayoutParams labelLayoutParams = new TableRow.LayoutParams(labelWidthPx, TableRow.LayoutParams.WRAP_CONTENT);
                TableRow.LayoutParams textLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                labelLayoutParams.setMargins(marginPx, vMarginPx, marginPx, vMarginPx);
                textLayoutParams.setMargins(marginPx, vMarginPx, marginPx, vMarginPx);
                TextView labelTV = new TextView(table.getContext());
                labelTV.setGravity(Gravity.TOP | Gravity.RIGHT);
                labelTV.setLayoutParams(labelLayoutParams);
                labelTV.setTextAppearance(this, textStyle);
                labelTV.setText(entry.getKey());
                tr.addView(labelTV);

                TextView textTV = new TextView(table.getContext());
                textTV.setGravity(Gravity.TOP | Gravity.LEFT);
                textTV.setLayoutParams(textLayoutParams);
                textTV.setTextAppearance(this, textStyle);
                textTV.setText(entry.getValue());
                tr.addView(textTV);

                table.addView(tr);
            }
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for the current display: applyDimension
     * multiplies by the screen density and Math.round rounds to nearest, e.g. 5dp at density 1.5
     * gives 7.5, which becomes 8px.
     */
    private int convertDPToPixels(int dpUnits){
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpUnits, getResources().getDisplayMetrics()));
    }
}
