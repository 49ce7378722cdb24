/*
 * Edits and saves the service report for the job named by the "ItemID" extra. onCreate fills the
 * form through pageSetup and wires the three switches, each of which sets a value and an answered
 * flag; onResume redraws the picked-parts table, so parts chosen in PartsPickerActivity appear on
 * return. The save menu item runs saveButtonClicked, which checks the serial number and the report
 * text, then asks a yes/no question for each switch not yet answered; the answer that completes
 * the set calls createRepReport. That writes the form to the database, starts UpdateDataTask,
 * plays a fade and finishes, opening SignaturesActivity when the rep signature is still missing.
 */
package com.weldevia.autovumobile;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.weldevia.autovumobile.utils.AnimationAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RepReportActivity extends AbstractActionBarActivity {
    /**
     * Compared as strings with getJobType(): the sales type hides the serial field and switches
     * and needs no serial, and the LOLER type shows the SWL and manufacture date fields.
     */
    private static final String SALES_VISIT_JOB_TYPE = "349";
    private static final String LOLER_JOB_TYPE = "195";

    /**
     * Shared by the date picker and createRepReport, so the text written to the field is parsed
     * back with the same day/month/year pattern.
     */
    private static final DateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

    private class DatePickerListener implements DatePickerDialog.OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Note: monthOfYear is between 0 and 11.
            // Zero indexed (January is 0)
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            // The time of day comes from the current clock but is dropped by the day-level display
            // format.
            final Date newDate = cal.getTime();

            EditText mDateEditText = findViewById(R.id.manufacturedate);
            mDateEditText.setText(DISPLAY_DATE_FORMAT.format(newDate));
        }
    }

    /**
     * If the intent has no extras, onCreate finishes the activity and this stays "0".
     */
    private String itemID = "0";

    /**
     * Current answers to the three switch questions, first loaded from the job in pageSetup.
     */
    private boolean revisit = false;
    private boolean working = false;
    private boolean outOfHours = false;
    private boolean noShow = false;
    /**
     * Tell saveButtonClicked which questions it still has to ask; a switch change sets its flag,
     * and pageSetup may set all three at once.
     */
    private boolean workingAnswered = false;
    private boolean outOfHoursAnswered = false;
    private boolean revisitAnswered = false;

    public RepReportActivity() {
        super(R.layout.lay_repreport);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Report");

        final Bundle extras = getIntent().getExtras();
        // Without extras there is no job to show, so the activity closes; the listeners below are
        // still attached.
        if (extras != null) {
            itemID = extras.getString("ItemID");
            pageSetup();
        } else
            finish();

        ((Switch) findViewById(R.id.isworking)).setOnCheckedChangeListener((button, checked) -> {
            // These listeners are attached after pageSetup, so loading saved values through
            // setChecked does not count as an answer; later changes, including setChecked in the
            // question callbacks, do.
            workingAnswered = true;
            working = checked;
        });
        ((Switch) findViewById(R.id.revisit)).setOnCheckedChangeListener((button, checked) -> {
            revisitAnswered = true;
            revisit = checked;
        });
        ((Switch) findViewById(R.id.outofhours)).setOnCheckedChangeListener((button, checked) -> {
            outOfHoursAnswered = true;
            outOfHours = checked;
        });

        // Passes on the same "ItemID"; parts picked there show up through updatePartsTable when
        // this screen resumes.
        findViewById(R.id.button_pick).setOnClickListener((view) -> {
            final Intent intent = new Intent(this, PartsPickerActivity.class);
            intent.putExtra("ItemID", getIntent().getStringExtra("ItemID"));
            startActivity(intent);
        });
    }

    public void saveButtonClicked(MenuItem menuItem) {
        // For a no-show job, validation and the questions are skipped and the report is saved at
        // once.
        if (!noShow) {
            // Make sure a report was entered
            final String sRep = ((EditText) findViewById(R.id.repreport)).getText().toString();
            // The length rule applies after the serial rule: a 9-character report is rejected,
            // while 10 characters pass.
            final int length = sRep.length();

            // Require a serial number for all job types that aren't sales
            final EditText serialEdit = findViewById(R.id.serial);
            final String serial = serialEdit.getText().toString();
            // The job is re-read so the serial rule uses its current job type.
            final DiaryItem jobDetails = getDatabase().getJobDetails(itemID);
            // Every job type except a sales visit needs a serial. The prompt asks for zero when
            // none exists, and its answer re-enters this method, so an empty answer brings the
            // prompt back.
            if (!SALES_VISIT_JOB_TYPE.equals(jobDetails.getJobType()) && serial.equals("")) {
                promptForInput("Serial Number", "IMPORTANT!\n\nPlease enter a serial number, if none exists, enter zero", new InputDialogCallback() {
                    @Override
                    public void processResponse(String response) {
                        serialEdit.setText(response);
                        saveButtonClicked(menuItem);
                    }

                    @Override
                    public void inputCancelled() {
                    }
                });
                // Hides the soft keyboard so it does not cover the prompt.
                final View focus = getCurrentFocus();
                if (focus != null){
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                return;
            } else if (sRep.equals(""))
            {
                showMessageDialog("Report", "Please enter your report.");
                return;
            }
            else
                if (length < 10)
                {
                    showMessageDialog("Report", "Please enter a longer report.");
                    return;
                }
        }

        // Each unanswered question opens its own dialog, all at once; each callback saves only
        // when the other two flags are set, so the answer that completes the set creates the
        // report.
        if (!noShow && !(workingAnswered && outOfHoursAnswered && revisitAnswered)) {
            // Ask user each switch question that hasn't been answered yet
            if (!outOfHoursAnswered)
                questionOutOfHours();
            if (!revisitAnswered)
                questionReVisit();
            if (!workingAnswered)
                questionWorking();
        } else
            createRepReport();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.saveicon, menu);
        return true;
    }

    /**
     * Loads the stored job into the form and decides which fields this job type shows.
     */
    private void pageSetup() {
        final DiaryItem item = getDatabase().getJobDetails(itemID);
        final String repreport = item.getRepReport();
        final String partsused = item.getPartsUsed();
        final String furtherwork = item.getFurtherWork();
        final String payments = item.getPayments();
        noShow = item.isNoShow();
        revisit = item.isRevisitRequired();
        working = item.isWorking();
        String serial = item.getSerial();
        outOfHours = item.isOutOfHours();

        boolean isSalesVisit = SALES_VISIT_JOB_TYPE.equals(item.getJobType());
        boolean isLoler = LOLER_JOB_TYPE.equals(item.getJobType());
        // Sales visits hide the serial field, which matches saveButtonClicked letting only them
        // save without a serial.
        findViewById(R.id.serialcontainer).setVisibility(isSalesVisit ? View.GONE : View.VISIBLE);
        findViewById(R.id.swlcontainer).setVisibility(isLoler ? View.VISIBLE : View.GONE);
        findViewById(R.id.manufacturedatecontainer).setVisibility(isLoler ? View.VISIBLE : View.GONE);


        final EditText mDateEditText = findViewById(R.id.manufacturedate);
        // Focusing the date field opens a picker instead of the keyboard; clearing focus
        // afterwards lets the next tap trigger this listener again.
        mDateEditText.setOnFocusChangeListener((v, gainFocus) -> {
            if (gainFocus) {
                // The picker opens at a fixed starting date, not at the date already in the field.
                DatePickerDialog mDateFrag = new DatePickerDialog(this, new DatePickerListener(), 2000, 0, 1);
                mDateFrag.show();
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mDateEditText.getWindowToken(), 0);
                mDateEditText.clearFocus();
            }
        });

        EditText edit = findViewById(R.id.repreport);
        edit.setText(repreport);

        // Set Parts Used
        edit = findViewById(R.id.partsused);
        edit.setText(partsused);

        // Set Further Work
        edit = findViewById(R.id.furtherwork);
        edit.setText(furtherwork);

        // Set Serial No.
        edit = findViewById(R.id.serial);
        edit.setText(serial);

        // Set Payments
        edit = findViewById(R.id.payments);
        edit.setText(payments);

        Switch sw = findViewById(R.id.revisit);
        // A no-show job locks the revisit and working switches; the out-of-hours switch stays
        // editable.
        sw.setEnabled(!noShow);
        sw.setVisibility(isSalesVisit ? View.GONE : View.VISIBLE);
        sw.setChecked(revisit);

        sw = findViewById(R.id.isworking);
        sw.setEnabled(!noShow);
        sw.setVisibility(isSalesVisit ? View.GONE : View.VISIBLE);
        sw.setChecked(working);

        sw = findViewById(R.id.outofhours);
        sw.setVisibility(isSalesVisit ? View.GONE : View.VISIBLE);
        sw.setChecked(outOfHours);

        // A sales visit, or any saved yes answer, marks all three questions answered; a job with
        // all three switches off is asked them again on each save.
        if (isSalesVisit || working || outOfHours || revisit) {
            workingAnswered = true;
            outOfHoursAnswered = true;
            revisitAnswered = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The job is re-read on every resume, so picks saved in PartsPickerActivity are shown.
        updatePartsTable(getDatabase().getJobDetails(itemID));
    }

    private void updatePartsTable(final DiaryItem diaryItem) {
        final TableLayout table = findViewById(R.id.partstable);
        // The table is rebuilt from scratch each time, so rows are never duplicated.
        table.removeAllViews();

        final int modelId = diaryItem.getModelID();
        // Product parts for the job's model come first, then the stock parts under id 1; with
        // model id 1 the product list is empty, so stock parts are not listed twice.
        final List<Asset> assets = new ArrayList<>(modelId == 1 ? Collections.<Asset>emptyList() : getDatabase().getAssets(modelId));
        assets.addAll(getDatabase().getAssets(1));
        final Map<Integer, Integer> quantities = getDatabase().getPickedPartQuantities(diaryItem.getServBID());
        for(Asset asset : assets) {
            final Integer quantity = quantities.get(asset.getRowId());
            // Parts with no entry or a zero quantity get no row.
            if (quantity != null && quantity > 0) {
                final TableRow row = new TableRow(this);

                final TextView nameLabel = new TextView(this);
                nameLabel.setText(asset.getName());
                row.addView(nameLabel);

                final TextView quantityField = new TextView(this);
                quantityField.setText(String.valueOf(quantity));
                quantityField.setGravity(Gravity.RIGHT);
                row.addView(quantityField);

                table.addView(row);
            }
        }

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) table.getLayoutParams();
        final float density = getResources().getDisplayMetrics().density;
        // The margin depends on whether the quantity map is empty, not on rows added; 9 is in dp,
        // so at density 2.0 it becomes Math.round(18.0) = 18 pixels.
        layoutParams.topMargin = quantities.isEmpty() ? 0 : Math.round(9.0F * density);
        // now set the layout params
        table.setLayoutParams(layoutParams);
    }

    public void questionWorking() {
        final Switch sw = findViewById(R.id.isworking);

        // Switch to yes
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            workingAnswered = true;
            // Any button other than the positive one counts as no.
            working = (which == DialogInterface.BUTTON_POSITIVE);
            sw.setChecked(working);
            // The report is saved only here if this was the last of the three questions to be
            // answered.
            if (outOfHoursAnswered && revisitAnswered)
                createRepReport(); // Create report if previously asked all three questions
        };
        askYesNoQuestion("Product Condition", "Is the product serviceable, I.E. can it still be used?", dialogClickListener);
    }

    public void questionReVisit() {
        final Switch sw = findViewById(R.id.revisit);

        // Switch to yes
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            revisitAnswered = true;
            // A positive answer means a return visit is needed, and the switch is updated to
            // match.
            revisit = (which == DialogInterface.BUTTON_POSITIVE);
            sw.setChecked(revisit);
            if (workingAnswered && outOfHoursAnswered)
                createRepReport(); // Create report if previously asked all three questions
        };
        askYesNoQuestion("Re-Visit", "Will a return visit be required?", dialogClickListener);
    }

    public void questionOutOfHours() {
        final Switch sw = findViewById(R.id.outofhours);

        // Switch to yes
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            outOfHoursAnswered = true;
            // The switch is set to the answer so the form shows what will be saved.
            outOfHours = (which == DialogInterface.BUTTON_POSITIVE);
            sw.setChecked(outOfHours);
            if (workingAnswered && revisitAnswered)
                createRepReport(); // Create report if previously asked all three questions
        };
        askYesNoQuestion("Out Of Hours", "Was this visit made outside of normal working hours?", dialogClickListener);
    }

    public void createRepReport() {
        String repreport = ((EditText) findViewById(R.id.repreport)).getText().toString();
        String partsused = ((EditText) findViewById(R.id.partsused)).getText().toString();
        String furtherwork = ((EditText) findViewById(R.id.furtherwork)).getText().toString();
        String serial = ((EditText) findViewById(R.id.serial)).getText().toString();
        // SWL and manufacture date are only sent when the SWL container is visible, which
        // pageSetup does for LOLER jobs; otherwise both go as null.
        boolean update_swl = (findViewById(R.id.swlcontainer).getVisibility() == View.VISIBLE);
        String swl = update_swl ? ((EditText) findViewById(R.id.swl)).getText().toString() : null;
        String manufacture_date = null;
        final EditText datetxt = findViewById(R.id.manufacturedate);
        // An empty field leaves the date null; otherwise the dd/MM/yyyy text is parsed and
        // converted by AutoVuUtils.dateToString, and a parse failure is logged and also leaves it
        // null.
        if (update_swl && datetxt.length() > 0) {
            final String dateStr = datetxt.getText().toString();
            try {
                final Date date = DISPLAY_DATE_FORMAT.parse(dateStr);
                manufacture_date = AutoVuUtils.dateToString(date);
            } catch (ParseException e) {
                Log.e("RepReportActivity", e.getMessage(), e);
            }
        }
        String payments = ((EditText) findViewById(R.id.payments)).getText().toString();
        // The local database is written first, so UpdateDataTask reads the new values.
        getDatabase().updateRepReport(itemID, repreport, partsused, furtherwork, revisit, working, serial, outOfHours, payments, swl, manufacture_date);

        // Update AutoVu Server
        new UpdateDataTask(getApplicationContext()).execute();

        // The update task was given the application context, which stays valid after the fade
        // finishes this activity.
        doAnimation(findViewById(R.id.theSaveButtonID));
    } // createRepReport

    public void doAnimation(View view) {
        // Fades from 30% to full opacity over 400 ms, and navigation waits until the fade ends.
        Animation fade = new AlphaAnimation(0.3f, 1.0f);
        fade.setDuration(400);
        view.startAnimation(fade);
        fade.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation a) {
                // Navigate to signatures
                final Signatures signatures = getDatabase().getSignatures(itemID);
                // This screen closes first; when there is no signatures record, or the rep has
                // already signed, the user simply returns to the previous screen.
                finish();
                if ((signatures != null) && (signatures.getRepSignature() == null)) {
                    // Switch onto signature activity
                    final Intent intent = new Intent(getApplicationContext(), SignaturesActivity.class);
                    intent.putExtra("ItemID", itemID);
                    startActivity(intent);
                }
            }
        });
    }
}
