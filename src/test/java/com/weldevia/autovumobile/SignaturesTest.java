/*
 * Drives the signature screen under Robolectric against the server set up by ServerTestBase. One
 * test reaches the screen through a job's rep report, signs both pads and checks the upload
 * survives a dropped request. One checks the save guards on a VAT-exempt job, and one checks the
 * sales prospect screen and its custom-field table. The sign helper feeds touch events to a pad,
 * while the helpers imported from ChecklistTest open jobs, follow started activities, type, save
 * and call fade. Each test depends on those calls running in the order written.
 */
package com.weldevia.autovumobile;

import static com.weldevia.autovumobile.ChecklistTest.fade;
import static com.weldevia.autovumobile.ChecklistTest.follow;
import static com.weldevia.autovumobile.ChecklistTest.item;
import static com.weldevia.autovumobile.ChecklistTest.save;
import static com.weldevia.autovumobile.ChecklistTest.text;
import static com.weldevia.autovumobile.ChecklistTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

public class SignaturesTest extends ServerTestBase {

    /** Draws a stroke on a signature pad: down, move, up. */
    private static void sign(SignaturesActivity screen, int padId) {
        fade();
        View pad = screen.findViewById(padId);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Event time i keeps down, move and up in order at 0, 1 and 2 ms. The points run from
            // (10,10) through (40,30) to (70,50), so the pad gets a stroke with movement rather
            // than one touch point.
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], 10 + 30 * i, 10 + 20 * i, 0));
        }
    }

    @Test
    public void bothSignaturesAreStoredAndUploadedWithTheClientsNameAndDeclaration() throws Exception {
        // Opens job 4003's record through the shared ChecklistTest helper; the signatures screen
        // is only reached after a rep report is typed and saved.
        CustomerRecordActivity job = ChecklistTest.openJob(this, "4003");
        job.findViewById(R.id.button_report).performClick();
        RepReportActivity report = follow(job, RepReportActivity.class).get();
        type(report.findViewById(R.id.repreport), "Surveyed the staircase.");
        save(report);
        fade();
        SignaturesActivity screen = follow(report, SignaturesActivity.class).get();
        // The name field starts filled with the customer's name and title, which the test later
        // replaces.
        assertEquals("Mr Tom Carter", text(screen.findViewById(R.id.custname)));
        sign(screen, R.id.technician_signature);
        // button_cust is clicked before the customer pad is signed, and the test keeps that order.
        screen.findViewById(R.id.button_cust).performClick();
        sign(screen, R.id.customer_signature);
        type(screen.findViewById(R.id.custname), "Tom Carter");
        // The VAT declaration is filled only after button_vat is clicked.
        screen.findViewById(R.id.button_vat).performClick();
        type(screen.findViewById(R.id.vat_declaration), "Not exempt");
        save(screen);
        fade();
        // A finishing screen shows the save passed every check.
        assertTrue(screen.isFinishing());
        // Read back before any sync, so the uploaded bytes can be compared with exactly what was
        // stored.
        Signatures stored = db().getSignatures(db().getJobId("4003"));

        // An upload that loses its connection leaves the session, and the signatures, for the next sync.
        syncsDone();
        // Naming the request in dropped makes it fail. The sync then returns ERROR while Status
        // stays Success, so the user remains signed in.
        server.dropped = "SignatureFormData";
        assertEquals(UpdateDataTask.Result.ERROR, new UpdateDataTask(app()).executeSynchronously());
        assertEquals("Success", db().getMiscItem("Status"));
        server.dropped = null;
        // execute runs in the background, so the test polls the server record until it carries
        // Signatures.
        new UpdateDataTask(app()).execute();
        waitFor(() -> record("Jobs", "ServBID", "4003").has("Signatures"));
        JSONObject uploaded = record("Jobs", "ServBID", "4003").getJSONObject("Signatures");
        // Each image arrives as a Base64 string under its file name, and decoding it must give
        // back the stored bytes exactly.
        assertArrayEquals(stored.getRepSignature(), Base64.getDecoder().decode(uploaded.getString("rep.png")));
        assertArrayEquals(stored.getCustomerSignature(), Base64.getDecoder().decode(uploaded.getString("customer.png")));
        // Joining the two fields checks the retyped name (NMCst) and the declaration (VATex) in
        // one assertion.
        assertEquals("Tom Carter / Not exempt", uploaded.getString("NMCst") + " / " + uploaded.getString("VATex"));
        syncsDone();
    }

    @Test
    public void aVatExemptJobNeedsItsDeclarationAndADrawnRepSignature() {
        ChecklistTest.diary(this);
        String id = db().getJobId("4001");
        // Built straight from job 4001's item intent; this job needs the VAT declaration before
        // the rep signature.
        SignaturesActivity screen = Robolectric.buildActivity(SignaturesActivity.class, item(this, "4001")).setup().get();
        sign(screen, R.id.technician_signature);
        save(screen);
        // The declaration check comes first: a drawn rep signature with no declaration still gets
        // the declaration message.
        assertEquals("You must complete the VAT declaration first", ShadowToast.getTextOfLatestToast());
        type(screen.findViewById(R.id.vat_declaration), "Mobility aid, zero rated");
        save(screen);
        assertEquals("Complete the rep signature", ShadowToast.getTextOfLatestToast());
        sign(screen, R.id.technician_signature);
        // Drawing and then clearing the pad must count as no signature.
        screen.findViewById(R.id.clear_Tech).performClick();
        // Reset so the next assertion reads this save's toast rather than the identical one left
        // by the previous save.
        ShadowToast.reset();
        save(screen);
        assertEquals("Complete the rep signature", ShadowToast.getTextOfLatestToast());
        // The refused save stored no rep signature and left the screen open.
        assertNull(db().getSignatures(id).getRepSignature());
        assertFalse(screen.isFinishing());

        sign(screen, R.id.technician_signature);
        type(screen.findViewById(R.id.custname), "Mrs O'Neil");
        save(screen);
        assertTrue(db().getSignatures(id).getRepSignature().length > 0);
        // The declaration is kept on the job itself as its VAT exemption.
        assertEquals("Mobility aid, zero rated", db().getJobDetails(id).getVatExemption());
        // The name is shown again as typed, apostrophe and all.
        screen = Robolectric.buildActivity(SignaturesActivity.class, item(this, "4001")).setup().get();
        assertEquals("Mrs O'Neil", text(screen.findViewById(R.id.custname)));
    }

    @Test
    public void aSalesJobShowsItsProspectAndEachNamedCustomField() {
        CustomerRecordActivity job = ChecklistTest.openJob(this, "4003");
        ChecklistTest.drawer(job, R.id.nav_sales);
        SalesProspectActivity sales = follow(job, SalesProspectActivity.class).get();
        // The four header fields are joined with spaces, so one assertion checks type,
        // probability, contract stage and lead source.
        assertEquals("Stairlift 50% Survey Website", text(sales.findViewById(R.id.sales_type)) + " "
                + text(sales.findViewById(R.id.sales_probability)) + " " + text(sales.findViewById(R.id.sales_contract_stage))
                + " " + text(sales.findViewById(R.id.sales_lead_source)));
        assertEquals("Wants a curved rail, budget agreed.", text(sales.findViewById(R.id.remarks)));
        TableLayout other = sales.findViewById(R.id.other);
        String[] rows = {"Budget: 3-5k", "Staircase: Curved, 14 steps", "Home survey done: Yes"};
        // One TableRow per named custom field, with the label in cell 0 and the value in cell 1.
        assertEquals(rows.length, other.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            TableRow row = (TableRow) other.getChildAt(i);
            assertEquals(rows[i], text(row.getChildAt(0)) + ": " + text(row.getChildAt(1)));
        }
        // A job without named custom fields hides their block.
        sales = Robolectric.buildActivity(SalesProspectActivity.class, item(this, "4001")).setup().get();
        // The heading, the block and the table are all hidden, not just left empty.
        for (int id : new int[] {R.id.headlabel3, R.id.otherblock, R.id.other}) {
            assertEquals(View.GONE, sales.findViewById(id).getVisibility());
        }
        syncsDone();
    }
}
