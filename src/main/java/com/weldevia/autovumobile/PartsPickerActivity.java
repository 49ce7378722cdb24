/*
 * Lets the user pick parts for the job named by the "ItemID" extra, listed in two groups under the
 * chosen make and model. onCreate loads the job, builds the stock-parts adapter once and selects
 * the job's make. That selection fires MakeSelectedListener, which fills the model spinner and, on
 * the first pass, selects the job's model; that fires ModelSelectedListener, which builds the
 * grouped list. The shared initialised flag separates this first, programmatic pass from later
 * user changes, and only those changes write the new make and model to the database and start
 * UpdateDataTask. Tapping a listed asset opens a details dialog.
 */
package com.weldevia.autovumobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PartsPickerActivity extends AbstractActionBarActivity {
	/**
	 * Job key from getServBID(), used to look up picked quantities; it is not the "ItemID" extra.
	 */
	private String jobId;
    private AssetsAdapter stockParts;
    /**
     * False until ModelSelectedListener has run once; both listeners branch on it.
     */
    private boolean initialised = false;
    /**
     * Model of the job. A value of 1 leaves the product-parts group empty and keeps the make and
     * model spinners editable.
     */
    private int modelId;

	public PartsPickerActivity() {
		super(R.layout.lay_parts_picker);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setTitle("Pick Parts");

        final SQLlite db = new SQLlite(this);

        List<Make> makes = db.getMakes();

        DiaryItem diaryItem = db.getJobDetails(getIntent().getStringExtra("ItemID"));
        jobId = diaryItem.getServBID();
        modelId = diaryItem.getModelID();
        // The assets under id 1 form the stock group; this adapter is built once here and reused
        // by every rebuild of the grouped list.
        stockParts = new AssetsAdapter(this, jobId, db.getAssets(1), db.getPickedPartQuantities(jobId));

        final Spinner makeSpinner = findViewById(R.id.field_make);
        final Spinner modelSpinner = findViewById(R.id.field_model);
        final ListView assetsList = findViewById(R.id.assets_list);

        final ArrayAdapter<Make> makeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, makes);
        makeSpinner.setAdapter(makeAdapter);
        // Make and model can only be changed when the job's model id is 1; otherwise both spinners
        // stay locked to the job's saved choice.
        makeSpinner.setEnabled(modelId == 1);
        modelSpinner.setEnabled(modelId == 1);

        // The listeners are attached before the selection below, so that first selection already
        // reaches MakeSelectedListener.
        makeSpinner.setOnItemSelectedListener(new MakeSelectedListener(db));
        modelSpinner.setOnItemSelectedListener(new ModelSelectedListener(db));
        assetsList.setOnItemClickListener(new AssetClickListener());

        // Selects the job's make by id; if no make matches, no explicit selection is made and the
        // spinner keeps its default position.
        for(int i = 0; i < makes.size(); i++) {
            if(makes.get(i).getId() == diaryItem.getMakeID()) {
                makeSpinner.setSelection(i);
                break;
            }
        }
	}

    private class MakeSelectedListener implements AdapterView.OnItemSelectedListener {
        private final SQLlite db;

        public MakeSelectedListener(final SQLlite db) {
            this.db = db;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Make make = (Make) parent.getItemAtPosition(position);
            // Models are fetched per make, and the whole model adapter is replaced on each make
            // change, which resets the model selection.
            List<Model> models = db.getModels(make);

            final Spinner modelSpinner = findViewById(R.id.field_model);
            final ArrayAdapter<Model> modelAdapter = new ArrayAdapter<>(
                    PartsPickerActivity.this, android.R.layout.simple_spinner_dropdown_item, models);

            modelSpinner.setAdapter(modelAdapter);

            // Only on the first pass is the job's saved model reselected; after initialisation a
            // make change leaves the model spinner at its default item, which
            // ModelSelectedListener then takes up.
            if(!initialised) {
                for(int i = 0; i < models.size(); i++) {
                    if(models.get(i).getId() == modelId) {
                        modelSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            final Spinner modelSpinner = findViewById(R.id.field_model);
            final ArrayAdapter<Model> modelAdapter = new ArrayAdapter<Model>(
                    PartsPickerActivity.this,
                    android.R.layout.simple_spinner_dropdown_item,
                    Collections.<Model>emptyList());
            modelSpinner.setAdapter(modelAdapter);
            // Falls back to id 1 so that the next rebuild lists an empty product group.
            modelId = 1;
        }
    }

    private class ModelSelectedListener implements AdapterView.OnItemSelectedListener {
        private final SQLlite db;

        public ModelSelectedListener(final SQLlite db) {
            this.db = db;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final Spinner makeSpinner = findViewById(R.id.field_make);
            // The make is read from the other spinner because this callback only receives the
            // model.
            Make selectedMake = (Make) makeSpinner.getSelectedItem();
            Model selectedModel = (Model) parent.getAdapter().getItem(position);

            // Skipped on the first pass, so restoring the job's saved make and model neither
            // writes to the database nor starts a sync.
            if(initialised) {
                modelId = selectedModel.getId();
                db.updateMakeAndModel(getIntent().getStringExtra("ItemID"), selectedMake, selectedModel);
                new UpdateDataTask(PartsPickerActivity.this).execute();
            }

            // A TreeMap orders groups by key, so "Product Parts" always sorts above "Stock Parts";
            // picked quantities are re-read on each rebuild so the counts match the database.
            final Map assets = new TreeMap<>();

            // Product parts for the selected model
            assets.put("Product Parts",
                new AssetsAdapter(
                    PartsPickerActivity.this,
                    jobId,
                    modelId == 1 ? Collections.<Asset>emptyList() : db.getAssets(modelId),
                    db.getPickedPartQuantities(jobId)));
            assets.put("Stock Parts", stockParts);

            final ListView assetsList = findViewById(R.id.assets_list);
            final ListAdapter assetsAdapter
                    = new GroupedAdapter(assets, android.R.layout.simple_list_item_1);
            assetsList.setAdapter(assetsAdapter);

            // Set last, so the check above still treats the first pass as uninitialised.
            initialised = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // With no model selected, the product group is empty and only the shared stock adapter
            // has entries.
            final Map assets = new TreeMap<>();
            assets.put("Product Parts",
                    new AssetsAdapter(PartsPickerActivity.this, jobId, Collections.<Asset>emptyList(), db.getPickedPartQuantities(jobId)));
            assets.put("Stock Parts", stockParts);

            final ListView assetsList = findViewById(R.id.assets_list);
            final ListAdapter assetsAdapter
                    = new GroupedAdapter(assets, android.R.layout.simple_list_item_1);
            assetsList.setAdapter(assetsAdapter);
        }
    }

    private class AssetClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Relies on the grouped adapter returning an Asset for the tapped position.
            Asset asset = (Asset) parent.getItemAtPosition(position);

            AlertDialog.Builder alert = new AlertDialog.Builder(PartsPickerActivity.this);
            // The only button closes the dialog; nothing is written back.
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final LayoutInflater factory = LayoutInflater.from(PartsPickerActivity.this);
            // Inflated without a parent because the dialog supplies the container through setView.
            final View assetPopup = factory.inflate(R.layout.lay_asset_details, null);

            TextView displayField = assetPopup.findViewById(R.id.asset_id);
            displayField.setText(asset.getAssetId());
            displayField = assetPopup.findViewById(R.id.asset_name);
            displayField.setText(asset.getName());
            displayField = assetPopup.findViewById(R.id.asset_serial_no);
            displayField.setText(asset.getSerialNo());
            displayField = assetPopup.findViewById(R.id.asset_retail_price);
            displayField.setText(asset.getRetailPrice());
            displayField = assetPopup.findViewById(R.id.asset_your_ref);
            displayField.setText(asset.getYourRef());
            displayField = assetPopup.findViewById(R.id.asset_supplier_ref);
            displayField.setText(asset.getSupplierRef());
            displayField = assetPopup.findViewById(R.id.asset_manufacturer_ref);
            displayField.setText(asset.getManufacturerRef());
            displayField = assetPopup.findViewById(R.id.asset_van_stock);
            // Van stock goes through String.valueOf so it shows as text; a bare int passed to
            // setText would be looked up as a string resource id.
            displayField.setText(String.valueOf(asset.getVanStock()));

            alert.setView(assetPopup);

            alert.create().show();
        }
    }
}
