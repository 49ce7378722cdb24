/*
 * Collects a rep signature, a client signature and a VAT exemption declaration for the job named
 * by the ItemID extra. onCreate shows one of three panels according to the orientation field,
 * which survives recreation through onSaveInstanceState. PageSetup then binds the views and loads
 * any stored signatures from the database into image views. The touch listeners and clear buttons
 * record whether each pad was drawn on, and savePageData reads those flags to choose between a new
 * PNG with a new timestamp and the stored date. saveButtonClicked validates, saves, fades the save
 * button and finishes when the fade ends.
 */
package com.weldevia.autovumobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevia.autovumobile.utils.AnimationAdapter;
import com.kyanogen.signatureview.SignatureView;

import java.io.ByteArrayOutputStream;

public class SignaturesActivity extends AbstractActionBarActivity {

    /**
     * Bundle key under which the visible panel index is kept across recreation.
     */
    private static final String ORIENTATION_KEY = "orientation";

    /**
     * Job identifier from the ItemID extra, used for each database read and for the final update.
     */
    private String itemID = "0";
    /**
     * Stored rep signature bytes loaded in PageSetup; set to null when the rep pad is cleared or
     * the VAT check fails, so saveButtonClicked then demands a fresh signature.
     */
    private byte[] Sub_RepSign;
    /**
     * Stored signatures row for the job, or null when the database has none; savePageData reads
     * its sign dates for any pad that was not drawn on.
     */
    private Signatures signatures;
    private String vatExemption = "";
    /**
     * Set when a finger lifts on the rep pad and reset by its clear button; only when true does
     * savePageData encode a new rep image and stamp the current UTC time.
     */
    private boolean repSignatureTouched = false;
    private boolean customerSignatureTouched = false;
    private EditText customerNameField;
    private SignatureView repSignatureView;
    private SignatureView customerSignatureView;
    private Button clearRepSignatureButton;
    private Button clearCustomerSignatureButton;
    private EditText vatDeclarationField;
    /**
     * True when the job's VatExempt text reads "true" in any case; saving then requires a
     * non-empty declaration.
     */
    private boolean vatExempt = false;
    /**
     * Visible panel: 0 is rep signature, 1 is client signature, 2 is VAT declaration; any other
     * value leaves the layout's own visibility as it is.
     */
    private int orientation = 0;

    public SignaturesActivity() {
        super(R.layout.lay_signatures);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ORIENTATION_KEY, orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initial title
        getSupportActionBar().setTitle("Rep Signature");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Restores the panel shown before recreation, such as after a rotation; a first launch
        // keeps 0, the rep panel.
        if (savedInstanceState != null) {
            orientation = savedInstanceState.getInt(ORIENTATION_KEY, 0);
        }

        final RelativeLayout layRep = findViewById(R.id.showrep);
        final RelativeLayout layCust = findViewById(R.id.showcust);
        final LinearLayout repNameField = findViewById(R.id.repnameholder);
        final LinearLayout custNameField = findViewById(R.id.custnameholder);
        final RelativeLayout layVAT = findViewById(R.id.showvat);
        final Button vatButton = findViewById(R.id.button_vat);

        // set initial state
        if (orientation == 0) {
            getSupportActionBar().setTitle("Rep Signature");
            layRep.setVisibility(View.VISIBLE);
            layCust.setVisibility(View.GONE);
            repNameField.setVisibility(View.VISIBLE);
            custNameField.setVisibility(View.GONE);
            layVAT.setVisibility(View.GONE);
        } else if (orientation == 1) {
            getSupportActionBar().setTitle("Client Signature");
            layRep.setVisibility(View.GONE);
            layCust.setVisibility(View.VISIBLE);
            repNameField.setVisibility(View.GONE);
            custNameField.setVisibility(View.VISIBLE);
            layVAT.setVisibility(View.GONE);
        } else if (orientation == 2) {
            getSupportActionBar().setTitle("VAT Exemption Declaration");
            layRep.setVisibility(View.GONE);
            layCust.setVisibility(View.GONE);
            repNameField.setVisibility(View.GONE);
            custNameField.setVisibility(View.GONE);
            layVAT.setVisibility(View.VISIBLE);
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            itemID = extras.getString("ItemID");
            signatures = getDatabase().getSignatures(itemID);
            // PageSetup assigns repSignatureView, customerSignatureView and both clear buttons, so
            // it has to run before the listeners below are attached to them.
            PageSetup();
        } else
            finish();

        Button repButton = findViewById(R.id.button_rep);

        // Each panel button sets orientation, so onSaveInstanceState keeps the choice, and applies
        // the same visibility pattern as the matching restore branch above.
        repButton.setOnClickListener(v -> {
            orientation = 0;
            getSupportActionBar().setTitle("Rep Signature");
            layRep.setVisibility(View.VISIBLE);
            layCust.setVisibility(View.GONE);
            repNameField.setVisibility(View.VISIBLE);
            custNameField.setVisibility(View.GONE);
            layVAT.setVisibility(View.GONE);
        });

        Button custButton = findViewById(R.id.button_cust);

        custButton.setOnClickListener(v -> {
            orientation = 1;
            getSupportActionBar().setTitle("Client Signature");
            layRep.setVisibility(View.GONE);
            layCust.setVisibility(View.VISIBLE);
            repNameField.setVisibility(View.GONE);
            custNameField.setVisibility(View.VISIBLE);
            layVAT.setVisibility(View.GONE);
        });

        vatButton.setOnClickListener(v -> {
            orientation = 2;
            getSupportActionBar().setTitle("VAT Exemption Declaration");
            layRep.setVisibility(View.GONE);
            layCust.setVisibility(View.GONE);
            repNameField.setVisibility(View.GONE);
            custNameField.setVisibility(View.GONE);
            layVAT.setVisibility(View.VISIBLE);
        });

        // A finger lift marks the pad as drawn on; other events return false so the view handles
        // them as usual.
        repSignatureView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                repSignatureTouched = true;
                return true;
            }
            return false;
        });

        customerSignatureView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                customerSignatureTouched = true;
                return true;
            }
            return false;
        });

        // Hides the stored rep image so savePageData reads the pad's bitmap, resets the flag and
        // drops the stored bytes, which makes saveButtonClicked ask for a new signature.
        clearRepSignatureButton.setOnClickListener(v -> {
            ImageView iv = findViewById(R.id.techsigimage);
            iv.setVisibility(View.GONE);
            repSignatureTouched = false;
            repSignatureView.clearCanvas();
            Sub_RepSign = null;
        });

        // Same reset for the client pad; no stored client bytes are kept in a field, and saving
        // never requires a client signature.
        clearCustomerSignatureButton.setOnClickListener(v -> {
            ImageView iv = findViewById(R.id.custsigimage);
            iv.setVisibility(View.GONE);
            customerSignatureTouched = false;
            customerSignatureView.clearCanvas();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button saves without the checks in saveButtonClicked; home-as-up is turned off
        // in onCreate.
        if (item.getItemId() == android.R.id.home) {
            savePageData();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order: the declaration when the job is VAT exempt, then a rep signature drawn
     * now or stored; only when both pass does it save and start the closing animation.
     */
    public void saveButtonClicked(MenuItem item) {
        vatExemption = vatDeclarationField.getText().toString();

        // A missing declaration also wipes the rep signature, stored bytes included, so the rep
        // must sign again after filling it in.
        if (vatExempt && vatExemption.isEmpty()) {
            Toast.makeText(this, "You must complete the VAT declaration first", Toast.LENGTH_LONG).show();
            ImageView iv = findViewById(R.id.techsigimage);
            iv.setVisibility(View.GONE);
            repSignatureTouched = false;
            repSignatureView.clearCanvas();
            Sub_RepSign = null;
            return;
        }

        // Either a fresh stroke or stored bytes pass this check; for example, a reopened job with
        // a stored rep signature saves without redrawing.
        if (!repSignatureTouched && Sub_RepSign == null) {
            Toast.makeText(this, "Complete the rep signature", Toast.LENGTH_LONG).show();
            return;
        }

        savePageData();

        ReturnToCust();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.saveicon, menu);

        return true;
    }

    /**
     * Swallowing the back press means the screen is left through the save path, which finishes
     * after its animation.
     */
    @Override
    public void onBackPressed() {
        // back button not supported here
    }

    /**
     * Binds the field references the other methods use, fills the rep name, declaration and
     * exemption flag from the job, and shows stored signatures as images over the pads.
     */
    public void PageSetup() {
        TextView displayTech = findViewById(R.id.techname);
        customerNameField = findViewById(R.id.custname);
        repSignatureView = findViewById(R.id.technician_signature);
        customerSignatureView = findViewById(R.id.customer_signature);
        clearRepSignatureButton = findViewById(R.id.clear_Tech);
        clearCustomerSignatureButton = findViewById(R.id.clear_Cust);
        vatDeclarationField = findViewById(R.id.vat_declaration);

        DiaryItem currentJob = getDatabase().getJobDetails(itemID);
        displayTech.setText(currentJob.getRepName());
        vatDeclarationField.setText(currentJob.getVatExemption());
        // Only the text "true" counts, in any case: "TRUE" gives true, "yes" gives false.
        vatExempt = currentJob.getVatExempt().equalsIgnoreCase("true");

        // With no signatures row both signatures are null, so no stored image is shown.
        Sub_RepSign = signatures == null ? null : signatures.getRepSignature();
        byte[] customerSignature = signatures == null ? null : signatures.getCustomerSignature();
        // "#" means no stored customer name. In that case, or with no signatures row, the job's
        // name is shown. getCustomerName escapes apostrophes for upload; they are shown as typed.
        String customerName = signatures == null ? "#" : signatures.getCustomerName().replaceAll("&apos;", "'");
        String customer = "#".equals(customerName) ? currentJob.getName() : customerName;

        customerNameField.setText(customer);

        // A visible image view marks a stored signature in use; savePageData checks this
        // visibility to take the image instead of the pad.
        if (Sub_RepSign != null) {
            Bitmap rep = BitmapFactory.decodeByteArray(Sub_RepSign, 0, Sub_RepSign.length);
            ImageView sigView = findViewById(R.id.techsigimage);
            sigView.setVisibility(View.VISIBLE);
            sigView.setImageBitmap(rep);
        }

        if (customerSignature != null) {
            Bitmap cust = BitmapFactory.decodeByteArray(customerSignature, 0, customerSignature.length);
            ImageView sigView = findViewById(R.id.custsigimage);
            sigView.setVisibility(View.VISIBLE);
            sigView.setImageBitmap(cust);
        }
    }

    /**
     * Reads the customer name and declaration, takes each signature's bitmap from the visible
     * image or the pad, and writes everything in one updateSignatures call.
     */
    public void savePageData() {
        String customerName = customerNameField.getText().toString();

        // Save the VAT Exemption Declaration
        vatExemption = vatDeclarationField.getText().toString();

        // Save the Technicians Signature
        ImageView repImageView = findViewById(R.id.techsigimage);
        Bitmap repBitmap;

        // setImageBitmap in PageSetup gives the image view a BitmapDrawable, which is what makes
        // this cast hold.
        if (repImageView.getVisibility() != View.VISIBLE)
            repBitmap = repSignatureView.getSignatureBitmap();
        else
            repBitmap = ((BitmapDrawable) repImageView.getDrawable()).getBitmap();

        // Bytes are encoded only when the pad was drawn on; otherwise null bytes go to
        // updateSignatures together with the previously stored date.
        byte[] repByte = repSignatureTouched ? bitmapToPNG(repBitmap) : null;
        String repDate = repSignatureTouched ? AutoVuUtils.getUTCDateString() : signatures.getRepSignDate();

        // Save the Customer Signature Data
        ImageView custImageView = findViewById(R.id.custsigimage);
        Bitmap custBitmap;

        if (custImageView.getVisibility() != View.VISIBLE)
            custBitmap = customerSignatureView.getSignatureBitmap();
        else
            custBitmap = ((BitmapDrawable) custImageView.getDrawable()).getBitmap();

        // Same choice for the client: fresh PNG and current UTC time after drawing, else null
        // bytes with the stored date.
        byte[] custByte = customerSignatureTouched ? bitmapToPNG(custBitmap) : null;
        String custDate = customerSignatureTouched ? AutoVuUtils.getUTCDateString() : signatures.getCustomerSignDate();

        getDatabase().updateSignatures(itemID, repDate, custDate, customerName, repByte, custByte, vatExemption);
    }

    /**
     * Encodes losslessly; Android ignores the quality argument for PNG.
     */
    private byte[] bitmapToPNG(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); // convert Bitmap to ByteArrayOutputStream
        return stream.toByteArray();
    }

    /**
     * The activity closes only when the save button's fade ends, so the fade is seen first.
     */
    public void ReturnToCust() {
        doAnimation(findViewById(R.id.theSaveButtonID));
    }

    /**
     * Fades the view from 0.3 to full alpha over 400 ms and calls finish from onAnimationEnd.
     */
    public void doAnimation(View view) {
        Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(400);
        view.startAnimation(animation);
        animation.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }
        });
    }
}
