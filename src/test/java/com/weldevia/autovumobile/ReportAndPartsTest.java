/*
 * Exercises the report screen and the parts picker against the test API server, using
 * ChecklistTest's helpers to open jobs, type into fields, save and follow started activities. One
 * test fills and saves a report, answers the three follow-up questions and polls the server's job
 * until the uploaded fields appear. Another test steps through the checks that save makes locally.
 * The parts tests choose a make and model, change quantities through the picker's adapter, and
 * check the report's parts table, the uploaded PartsPicker JSON and the stored quantities.
 */
package com.weldevia.autovumobile;

import static com.weldevia.autovumobile.ChecklistTest.fade;
import static com.weldevia.autovumobile.ChecklistTest.follow;
import static com.weldevia.autovumobile.ChecklistTest.item;
import static com.weldevia.autovumobile.ChecklistTest.message;
import static com.weldevia.autovumobile.ChecklistTest.save;
import static com.weldevia.autovumobile.ChecklistTest.text;
import static com.weldevia.autovumobile.ChecklistTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class ReportAndPartsTest extends ServerTestBase {

    /** The report, opened with the job record's button. */
    private ActivityController<RepReportActivity> report(String servBId) {
        // ChecklistTest.openJob gives the job record; follow then returns a controller for the
        // RepReportActivity that the button started.
        CustomerRecordActivity job = ChecklistTest.openJob(this, servBId);
        job.findViewById(R.id.button_report).performClick();
        return follow(job, RepReportActivity.class);
    }

    @Test
    public void lolerReportIsStoredUploadedAndOpensSignatures() throws Exception {
        // The server's state is changed under its lock, the same lock the base class's record
        // takes, before the job is opened.
        synchronized (server) {
            find(server.state().getJSONArray("Jobs"), "ServBID", "4004").put("CheckListBlock", "false");
        }
        RepReportActivity report = report("4004").get();
        // The swlcontainer view must be visible here, or the SWL field typed into below would be
        // hidden.
        assertEquals(View.VISIBLE, report.findViewById(R.id.swlcontainer).getVisibility());
        type(report.findViewById(R.id.repreport), "Thorough examination, safe to use.");
        type(report.findViewById(R.id.swl), "250kg");
        // Focusing the manufacture date field opens a DatePickerDialog instead of taking typed
        // text.
        report.findViewById(R.id.manufacturedate).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 shows as 05 in the field.
        picker.updateDate(2019, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date-set callback that the dialog's button posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The field shows day/month/year, while the upload checked below carries year.month.day.
        assertEquals("07/05/2019", text(report.findViewById(R.id.manufacturedate)));
        save(report);
        // The questions, last asked on top: serviceable (yes), re-visit (no), out of hours (no).
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The list is walked from its end, so the newest dialog is read first, matching the title
        // order in the array.
        int last = shown.size();
        for (String title : new String[] {"Product Condition", "Re-Visit", "Out Of Hours"}) {
            AlertDialog question = (AlertDialog) shown.get(--last);
            assertEquals(title, shadowOf(question).getTitle().toString());
            // Only the title starting with P gets the positive button; Re-Visit and Out Of Hours
            // get the negative one.
            question.getButton(title.startsWith("P") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        fade();
        // After the last answer the report finishes and starts the signatures screen.
        assertTrue(report.isFinishing());
        assertEquals(SignaturesActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        // The upload runs in the background, so the test polls the server's copy of the job until
        // RPRpt appears.
        waitFor(() -> record("Jobs", "ServBID", "4004").has("RPRpt"));
        JSONObject job = record("Jobs", "ServBID", "4004");
        assertEquals("Thorough examination, safe to use.", job.getString("RPRpt"));
        // One joined string checks five uploaded fields at once, in the order serial, SWL,
        // manufacture date, RPWkg and RPRev.
        assertEquals("HL-2093 250kg 2019.05.07 1 0", job.getString("SERia") + " " + job.getString("SWL") + " "
                + job.getString("ManufactureDate") + " " + job.getString("RPWkg") + " " + job.getString("RPRev"));
        syncsDone();
    }

    @Test
    public void saveAsksForASerialThenATenCharacterReportThenTheQuestions() {
        ChecklistTest.diary(this);
        // The report is built straight from an intent for job 4001 after ChecklistTest's diary
        // setup, with no job record screen in between.
        RepReportActivity report = Robolectric.buildActivity(RepReportActivity.class, item(this, "4001")).setup().get();
        type(report.findViewById(R.id.serial), "");
        // Saving with an empty serial first opens a Serial Number prompt.
        save(report);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Serial Number", shadowOf(prompt).getTitle().toString());
        // A non-empty value such as 0 is accepted and copied back into the serial field.
        type(shadowOf(prompt).getView(), "0");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("0", text(report.findViewById(R.id.serial)));
        // The next check is the empty report.
        assertEquals("Please enter your report.", message());
        type(report.findViewById(R.id.repreport), "Too short");
        save(report);
        // Too short has 9 characters, one fewer than ten; Long enough has 11 and passes.
        assertEquals("Please enter a longer report.", message());
        type(report.findViewById(R.id.repreport), "Long enough");
        // Switches turned on and off again are answered: only the re-visit question is left.
        for (int id : new int[] {R.id.isworking, R.id.outofhours}) {
            ((Switch) report.findViewById(id)).toggle();
            ((Switch) report.findViewById(id)).toggle();
        }
        // The dialog count before and after save shows that save opens exactly one question.
        int shown = ShadowDialog.getShownDialogs().size();
        save(report);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog revisit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Re-Visit", shadowOf(revisit).getTitle().toString());
        // Nothing is stored locally until the last question is answered.
        assertEquals("", db().getJobDetails(db().getJobId("4001")).getRepReport());
        revisit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        fade();
        assertEquals("Long enough", db().getJobDetails(db().getJobId("4001")).getRepReport());
        syncsDone();

    }

    @Test
    public void partsPickedForTheChosenModelShowInTheReportAndUpload() throws Exception {
        ActivityController<RepReportActivity> controller = report("4003");
        RepReportActivity report = controller.get();
        report.findViewById(R.id.button_pick).performClick();
        PartsPickerActivity picker = follow(report, PartsPickerActivity.class).get();
        // The report is paused while the picker is in front and resumed after picking, before its
        // parts table is read.
        controller.pause();
        Spinner make = picker.findViewById(R.id.field_make);
        Spinner model = picker.findViewById(R.id.field_model);
        // Both spinners are enabled for this job, unlike job 4001 in the last test.
        assertTrue(make.isEnabled() && model.isEnabled());
        make.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Each choice syncs; a later choice made while the first sync runs may be overwritten by it.
        syncsDone();
        model.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Selection 2 and 1 give this make and model.
        assertEquals("Liftwell Curve 200", make.getSelectedItem() + " " + model.getSelectedItem());

        ListView parts = picker.findViewById(R.id.assets_list);
        ListAdapter adapter = parts.getAdapter();
        // Headers and parts share one list: positions 0 and 3 are headers, the rest are parts.
        String[] names = {"Product Parts", "Curve 200 Hand Control", "Curve 200 Seat Switch", "Stock Parts", "12V Battery", "Fuse 10A"};
        for (int i = 0; i < names.length; i++) {
            View row = adapter.getView(i, null, parts);
            // i % 3 == 0 is true only at 0 and 3, so header rows are read from text1 and part rows
            // from asset_name.
            assertEquals(names[i], text(row.findViewById(i % 3 == 0 ? android.R.id.text1 : R.id.asset_name)));
        }
        View handControl = adapter.getView(1, null, parts);
        // Plus, plus, minus leaves the hand control at quantity 1.
        for (int id : new int[] {R.id.quantity_plus, R.id.quantity_plus, R.id.quantity_minus}) {
            handControl.findViewById(id).performClick();
        }
        // The last row, Fuse 10A, also goes to 1.
        adapter.getView(5, null, parts).findViewById(R.id.quantity_plus).performClick();
        // Tapping a part row opens a dialog whose asset_id shows the part's code.
        parts.performItemClick(handControl, 1, 1);
        assertEquals("C200-HC", text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.asset_id)));

        syncsDone();
        controller.resume();
        TableLayout table = report.findViewById(R.id.partstable);
        // Two picked parts give two table rows, and the first row shows name then quantity.
        assertEquals(2, table.getChildCount());
        TableRow first = (TableRow) table.getChildAt(0);
        assertEquals("Curve 200 Hand Control 1", text(first.getChildAt(0)) + " " + text(first.getChildAt(1)));
        type(report.findViewById(R.id.repreport), "Quote for a curved rail.");
        save(report);
        // Every upload carries the job's picked parts; the report's one has both.
        String picked = "[{\"ID\":611,\"Qty\":1},{\"ID\":602,\"Qty\":1}]";
        // IDs and quantities are compared as one JSON string, so the order of the two entries
        // matters.
        waitFor(() -> picked.equals(String.valueOf(record("Jobs", "ServBID", "4003").opt("PartsPicker"))));
        assertEquals("Quote for a curved rail.", record("Jobs", "ServBID", "4003").getString("RPRpt"));
        syncsDone();
    }

    @Test
    public void quantitiesAreKeptPerPartAndHeadersCannotBeTapped() {
        ChecklistTest.diary(this);
        // Robolectric's spinner calls its listener from setSelection itself, and again at the first
        // layout; an unshown window keeps to the one call a device makes.
        PartsPickerActivity picker = Robolectric.buildActivity(PartsPickerActivity.class, item(this, "4001")).create().start().resume().get();
        // For job 4001 neither make nor model can be changed.
        assertFalse(picker.findViewById(R.id.field_make).isEnabled() || picker.findViewById(R.id.field_model).isEnabled());
        ListView parts = picker.findViewById(R.id.assets_list);
        ListAdapter adapter = parts.getAdapter();
        // The header rows at 0 and 3 report themselves as not enabled, so they cannot be tapped.
        assertFalse(adapter.isEnabled(0) || adapter.isEnabled(3));
        View fuse = adapter.getView(5, null, parts);
        // At quantity 0 the minus button is disabled.
        assertFalse(fuse.findViewById(R.id.quantity_minus).isEnabled());
        for (int id : new int[] {R.id.quantity_plus, R.id.quantity_plus, R.id.quantity_minus}) {
            fuse.findViewById(id).performClick();
        }
        // Plus, plus, minus gives 1, and minus is enabled once the quantity is above 0.
        assertEquals("1", text(fuse.findViewById(R.id.quantity)));
        assertTrue(fuse.findViewById(R.id.quantity_minus).isEnabled());
        // The stored map holds one quantity per part key; the fuse row is stored as key 2 with
        // quantity 1.
        assertEquals("{2=1}", db().getPickedPartQuantities("4001").toString());
    }
}
