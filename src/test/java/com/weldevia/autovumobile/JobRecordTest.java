/*
 * Drives the job record screen through Robolectric against the server object held by
 * ServerTestBase, checking both the local database and the server's state after each action. Every
 * test signs in through diary(), taps a job's row with tap() and builds the record activity from
 * the intent the diary started, so diary() must come first. The local store is read and written
 * through db() and the server's copy through record() and job(), while waitFor() polls until
 * background syncs land. Dialog helpers read the latest alert dialog and idle the main looper
 * after each press so the handlers it posts run before the next assertion.
 */
package com.weldevia.autovumobile;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The job record (CustomerRecordActivity) and what it opens, each job started from rep1's diary. */
public class JobRecordTest extends ServerTestBase {

    /**
     * Signs in as rep1 (location granted, so the diary asks for nothing) and starts the shift the
     * way TimeKeepingActivity stores it.
     */
    DiaryPageActivity diary() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DiaryPageActivity diary = launchSignedIn("rep1", "secret1");
        // The job's row only appears once the first fetch from the server has been drawn, so
        // waiting on it means the diary's data is loaded.
        waitFor(() -> row(diary.findViewById(R.id.listview), "4001") >= 0);
        // The shift flag goes straight into the local store, so no timekeeping screen has to be
        // driven before the record's buttons are used.
        db().setMiscItem("ShiftStatus", "ShiftStart");
        return diary;
    }

    /** Taps the job's row in the diary and opens the record it starts. */
    CustomerRecordActivity tap(DiaryPageActivity diary, String servBId) {
        ListView list = diary.findViewById(R.id.listview);
        // An earlier refresh may still be redrawing the list, so the row is awaited before its
        // position is taken.
        waitFor(() -> row(list, servBId) >= 0);
        int at = row(list, servBId);
        // The adapter builds the row view and the position doubles as the id, which is what a real
        // tap hands to the item-click listener.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        // Advancing the main looper's clock by half a second runs any posted or delayed work from
        // the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // getNextStartedActivity consumes the intent, so each tap must be followed by exactly one
        // read of it; setup() takes the new activity through create, start and resume.
        return Robolectric.buildActivity(CustomerRecordActivity.class,
                shadowOf(diary).getNextStartedActivity()).setup().get();
    }

    /**
     * The job is marked accepted in the local store before the tap, so the record is built already
     * accepted and tests can start from the stage buttons.
     */
    CustomerRecordActivity acceptedRecord(String servBId) {
        DiaryPageActivity diary = diary();
        db().updateAccept(db().getJobId(servBId));
        return tap(diary, servBId);
    }

    /**
     * Searches the rows in order and returns the first position whose ServBID matches, or -1; for
     * example, if job 4001 is the third row the result is 2.
     */
    static int row(ListView list, String servBId) {
        // The adapter null check lets waitFor() call this before the list has any data without
        // throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (servBId.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("ServBID"))) return i;
        }
        return -1;
    }

    /** Pulls the diary down (a full sync) and waits until it is redrawn. */
    static void refresh(DiaryPageActivity diary) throws InterruptedException {
        Thread.sleep(2000); // the app fetches at most once in 2 s
        SwipeRefreshLayout swipe = diary.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Setting the spinner first makes the wait below start false, so it only ends once the app
        // clears it after the sync.
        swipe.setRefreshing(true);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
    }

    JSONObject job(String servBId) {
        // Looks up the server's Jobs entry by ServBID, so assertions see what was uploaded rather
        // than the local copy.
        return record("Jobs", "ServBID", servBId);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog(String title) {
        // Only the newest dialog is checked, and the title assertion fails the test if some other
        // dialog is on top.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    static String message(String title) {
        return shadowOf(dialog(title)).getMessage().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the button's click posted, such as a started activity or a dialog
        // dismissal, before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the answer into the latest prompt and presses OK, or Cancel for null. */
    static void answer(String title, String answer) {
        AlertDialog prompt = dialog(title);
        // The prompt's view is assumed to be the EditText itself; the cast fails if the prompt
        // uses another layout.
        if (answer != null) ((EditText) shadowOf(prompt).getView()).setText(answer);
        // A null answer presses the negative button so the prompt is dismissed without saving
        // anything.
        press(prompt, answer == null ? BUTTON_NEGATIVE : BUTTON_POSITIVE);
    }

    /** The class or the address the activity started last. */
    static String started(Activity activity) {
        // Consumes the next started intent; if nothing was started the intent is null and the call
        // below throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An explicit intent yields a short class name such as ".SalesProspectActivity", an
        // implicit one yields its data URI.
        return intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getShortClassName();
    }

    @Test
    public void jobRecordShowsTheJobTheLockAndTheDrawer() throws Exception {
        DiaryPageActivity diary = diary();
        // Two check toggles are stored for job 4001 before the tap, so the drawer's marks are
        // worked out from them when the record is built.
        db().setCheckToggleItem("288", "4001", "3", "1");
        db().setCheckToggleItem("288", "4001", "4", "2");
        CustomerRecordActivity record = tap(diary, "4001");
        // Pairs of view id and expected text, read two at a time by the loop below.
        Object[] shown = {R.id.cnum, "C10231", R.id.name, "Mrs Jane Holt", R.id.address, "14 Willow Road, Harrogate",
                R.id.postcode, "HG1 2AB", R.id.landline1, "01423 496001", R.id.mobile1, "07700 900101",
                R.id.serial, "SL-44821", R.id.jnum, "J7001", R.id.jobtype, "Service", R.id.jobcat, "Annual Service",
                R.id.repinits, "AR", R.id.priority, "Normal", R.id.createdby, "Office", R.id.tag, "Stairlift",
                R.id.make, "Liftwell", R.id.model, "Curve 200", R.id.ref, "HOLT-01", R.id.warranty, "Gold Cover",
                R.id.siterisks, "Small dog in the house.", R.id.engnotes, "Key safe code 4412.",
                R.id.expiry, "Expiry: 2026.03.31",
                R.id.jobdetails, "Annual service of the stairlift. Customer prefers morning visits."};
        for (int i = 0; i < shown.length; i += 2) assertEquals(shown[i + 1], text(record, (Integer) shown[i]));
        // Only the time range is checked, because the part before it is not fixed.
        assertTrue(text(record, R.id.booked).endsWith("09:00 - 10:00"));

        // The show_extras menu item opens the drawer with the signed-in user's name and the
        // section entries.
        shadowOf(record).clickMenuItem(R.id.show_extras);
        assertEquals("rep1", text(record, R.id.logged_on_user));
        Menu menu = ((NavigationView) record.findViewById(R.id.nav_view)).getMenu();
        // The titles end with three non-breaking spaces and a cross or tick, so the exact
        // characters matter.
        assertEquals("Service Checklist\u00a0\u00a0\u00a0\u2717", menu.findItem(R.id.nav_check).getTitle().toString());
        assertEquals("Safety Checks\u00a0\u00a0\u00a0\u2713", menu.findItem(R.id.nav_fault).getTitle().toString());
        assertFalse(menu.findItem(R.id.nav_risk).isVisible());
        menu.performIdentifierAction(R.id.nav_history, 0);
        // The history entry starts its activity with the job's ServAID as an extra.
        assertEquals("3001", shadowOf(record).getNextStartedActivity().getStringExtra("ServAID"));

        // A job that is not yet confirmed shows its rep initials with an UNCONFIRMED suffix.
        assertEquals("AR - UNCONFIRMED", text(tap(diary, "4002"), R.id.repinits));
        CustomerRecordActivity sales = tap(diary, "4003");
        Menu salesMenu = ((NavigationView) sales.findViewById(R.id.nav_view)).getMenu();
        // The sales entry is visible only on this job's drawer in these checks, and choosing it
        // opens the prospect screen.
        assertTrue(salesMenu.findItem(R.id.nav_sales).isVisible());
        salesMenu.performIdentifierAction(R.id.nav_sales, 0);
        assertEquals(".SalesProspectActivity", started(sales));

        ((NavigationView) diary.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.show_all_jobs, 0);
        DiaryPageActivity others = Robolectric.buildActivity(DiaryPageActivity.class,
                shadowOf(diary).getNextStartedActivity()).setup().get();
        refresh(others);
        CustomerRecordActivity locked = tap(others, "4006");
        // A job booked for another rep shows a lock message, and the accept button is hidden.
        assertEquals("Cannot Update. This job is booked for Sam Hale", text(locked, R.id.recordlocked));
        assertEquals(View.GONE, locked.findViewById(R.id.button_accept).getVisibility());
    }

    @Test
    public void acceptAndRejectReachTheServerAndTheNextFetch() throws Exception {
        DiaryPageActivity diary = diary();
        CustomerRecordActivity record = tap(diary, "4001");
        // Accept shows a statement dialog; only its positive button sends the acceptance, after
        // which the travel button appears.
        click(record, R.id.button_accept);
        press(dialog("Accept Statement"), BUTTON_POSITIVE);
        waitFor(() -> record.findViewById(R.id.button_travel).getVisibility() == View.VISIBLE);
        // The server's Accepted field is filled in by the upload, so a non-empty value shows it
        // arrived.
        assertFalse(job("4001").optString("Accepted").isEmpty());

        CustomerRecordActivity rejected = tap(diary, "4004");
        click(rejected, R.id.button_reject);
        answer("Reject Job", "Lift is out of service");
        // The reject statement is shown locally at once, before the server has the reason.
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.rejectstatement).getVisibility());
        waitFor(() -> job("4004").has("REJst"));
        assertEquals("Lift is out of service", job("4004").getString("REJst"));

        refresh(diary);
        ListView list = diary.findViewById(R.id.listview);
        // After a full sync the accepted job's ThumbsUpCount is "1" and the rejected job is no
        // longer listed.
        assertEquals("1", ((Map<?, ?>) list.getItemAtPosition(row(list, "4001"))).get("ThumbsUpCount"));
        assertEquals(-1, row(list, "4004"));
    }

    @Test
    public void acceptIsRefusedForPartsAnotherDayAndAnotherJobToSign() {
        DiaryPageActivity diary = diary();
        CustomerRecordActivity parts = tap(diary, "4002");
        click(parts, R.id.button_accept);
        // A job with parts to collect is refused with a toast and shows the parts switch instead.
        assertEquals("Parts need collecting before accepting this job", ShadowToast.getTextOfLatestToast());
        SwitchCompat collected = parts.findViewById(R.id.partscollected);
        assertEquals(View.VISIBLE, collected.getVisibility());
        collected.setChecked(true);
        // Checking the switch saves "Yes" straight to the local store, and accept then reaches its
        // statement dialog.
        assertEquals("Yes", db().getPartsCollected(db().getJobId("4002")));
        click(parts, R.id.button_accept);
        dialog("Accept Statement");

        CustomerRecordActivity tomorrow = tap(diary, "4005");
        click(tomorrow, R.id.button_accept);
        assertEquals("Job not booked for today", ShadowToast.getTextOfLatestToast());
        // Resetting the toasts keeps the reject check from passing on the toast left by accept.
        ShadowToast.reset();
        click(tomorrow, R.id.button_reject);
        assertEquals("Job not booked for today", ShadowToast.getTextOfLatestToast());

        String unsigned = db().getJobId("4004");
        // Giving another job a report without signatures makes it block every other acceptance
        // until it is signed.
        db().updateRepReport(unsigned, "Examined", "", "", false, true, "", false, "", null, null);
        CustomerRecordActivity record = tap(diary, "4001");
        click(record, R.id.button_accept);
        assertTrue(message("Cannot Accept Job").endsWith("engineer signature for job at Flat 3, 22 Station Street, Leeds."));
        press(dialog("Cannot Accept Job"), BUTTON_POSITIVE);
        // The dialog's positive button opens the unsigned job's record, whose local id travels as
        // ItemID, and the tapped job stays unaccepted.
        assertEquals(unsigned, shadowOf(record).getNextStartedActivity().getStringExtra("ItemID"));
        assertEquals("0", db().getJobDetails(db().getJobId("4001")).getThumbsUpCount());
    }

    @Test
    public void stagesAndNoShowAreStoredUploadedAndShown() {
        CustomerRecordActivity record = acceptedRecord("4001");
        View onSite = record.findViewById(R.id.button_onsite);
        onSite.performClick();
        // On Site pressed before En Route is refused with a dialog, and the button keeps its
        // yellow background until it succeeds.
        assertEquals("Click En Route before actioning this job.", message("Job Stage"));
        assertEquals(R.drawable.button_yellow, shadowOf(onSite.getBackground()).getCreatedFromResId());
        click(record, R.id.button_travel);
        onSite.performClick();
        assertEquals(R.drawable.button_green, shadowOf(onSite.getBackground()).getCreatedFromResId());
        SwitchCompat noShow = record.findViewById(R.id.noshow);
        noShow.setChecked(true);
        // Cancelling the No Show prompt turns the switch back off, so a no-show needs a reason to
        // stick.
        answer("No Show", null);
        assertFalse(noShow.isChecked());
        noShow.setChecked(true);
        answer("No Show", "Nobody home");
        DiaryItem item = db().getJobDetails(db().getJobId("4001"));
        assertTrue(item.isNoShow());

        click(record, R.id.button_complete); // a no-show needs no report
        press(dialog("Job Completion"), BUTTON_POSITIVE);
        waitFor(() -> job("4001").optBoolean("Completed"));
        // The server's stage times must equal the ones stored locally when the buttons were
        // pressed.
        assertEquals(item.getTravelling(), job("4001").optString("Travelling"));
        assertEquals(item.getOnSite(), job("4001").optString("OnSite"));
        assertEquals("true", job("4001").optString("NoShow"));
        assertEquals("Nobody home", job("4001").optString("NoShowReport"));
        // Waits for the remaining background syncs to finish so they cannot leak into the next
        // test.
        syncsDone();
    }

    @Test
    public void makeAndModelAreChosenStoredAndUploaded() {
        CustomerRecordActivity record = acceptedRecord("4003");
        View edit = record.findViewById(R.id.button_edit_make_model);
        // The make and model button stays hidden until the job is en route.
        assertEquals(View.GONE, edit.getVisibility());
        click(record, R.id.button_travel);
        edit.performClick();
        AlertDialog dialog = dialog("Set Make and Model");
        Spinner make = dialog.findViewById(R.id.field_make);
        Spinner model = dialog.findViewById(R.id.field_model);
        make.setSelection(2);
        // Idling lets the make spinner's selection listener refill the model spinner, which then
        // holds three entries.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Liftwell", make.getSelectedItem().toString());
        assertEquals(3, model.getCount());
        model.setSelection(1);
        press(dialog, BUTTON_POSITIVE);
        assertEquals("Curve 200", text(record, R.id.model));
        assertEquals(View.GONE, edit.getVisibility());
        // The chosen model is saved to the local job and then uploaded to the site's Sites entry
        // along with its make.
        assertEquals(11, db().getJobDetails(db().getJobId("4003")).getModelID());
        waitFor(() -> record("Sites", "ProductRef", "2004").optInt("ModelID") == 11);
        assertEquals(2, record("Sites", "ProductRef", "2004").optInt("MakeID"));
        syncsDone();
    }

    @Test
    public void mapAndTicketFileOpenTheirAddresses() throws Exception {
        DiaryPageActivity diary = diary();
        CustomerRecordActivity record = tap(diary, "4001");
        click(record, R.id.button_map);
        // The map button opens a directions address built from the site's latitude and longitude.
        assertEquals("https://www.google.co.uk/maps/dir/?api=1&destination=53.9921, -1.5418", started(record));
        ((ViewGroup) record.findViewById(R.id.files)).getChildAt(0).performClick();
        assertEquals("https://files.example/tickets/Service-Sheet-3001.pdf", started(record));

        // The server's state is changed under its own lock because it is shared with the thread
        // answering the app's requests.
        synchronized (server) {
            find(server.state().getJSONArray("Sites"), "ProductRef", "2001").put("Lat", "");
        }
        refresh(diary);
        // The record is not rebuilt; the click reads the refreshed site data, and with no latitude
        // it shows a toast and starts nothing.
        click(record, R.id.button_map);
        assertEquals("Could not determine coordinates", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(record).getNextStartedActivity());
    }

    @Test
    public void completeNeedsReportAndSignaturesThenLeavesTheDiary() throws Exception {
        DiaryPageActivity diary = diary();
        String id = db().getJobId("4001");
        db().updateAccept(id);
        CustomerRecordActivity record = tap(diary, "4001");
        View complete = record.findViewById(R.id.button_complete);
        // Completion is refused in a fixed order, first for a missing report, then the rep
        // signature, then the client signature; each update to the local store clears one refusal
        // in turn.
        complete.performClick();
        assertTrue(message("Completion Report").startsWith("Enter your report"));
        db().updateRepReport(id, "Serviced", "", "", false, true, "SL-44821", false, "", null, null);
        complete.performClick();
        assertTrue(message("Job Completion").startsWith("Enter your rep signature"));
        db().updateSignatures(id, "2025.01.01 10:00:00", "#", "Jane Holt", new byte[]{1}, null, "");
        complete.performClick();
        assertTrue(message("Job Completion").startsWith("Enter a client signature"));
        db().updateSignatures(id, "2025.01.01 10:00:00", "2025.01.01 10:01:00", "Jane Holt", null, new byte[]{2}, "");
        complete.performClick();
        press(dialog("Job Completion"), BUTTON_POSITIVE);
        // Confirming completion finishes the record, and after a sync the job leaves the diary.
        assertTrue(record.isFinishing());
        waitFor(() -> job("4001").optBoolean("Completed"));
        assertEquals("Serviced", job("4001").getString("RPRpt"));
        refresh(diary);
        assertEquals(-1, row(diary.findViewById(R.id.listview), "4001"));
    }

    /** Taps Add Photo/Video and one of its choices. */
    static void choose(CustomerRecordActivity record, int choice) {
        // Choices by index, as the tests use them: 0 takes a photo, 1 picks a photo, 2 takes a
        // video and 3 picks a video.
        click(record, R.id.button_photo);
        shadowOf(dialog("Add Photo/Video")).clickOnItem(choice);
    }

    /** Plays the camera app for TakePhotoActivity: writes the media into the file it owns. */
    static Intent camera(Intent take, byte[] media) throws IOException {
        // FileProvider caches the first test's folders; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // The capture screen is built from the intent the record started; it then starts a capture
        // intent naming its output file.
        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class, take).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The media is written into the cache's media folder under the output URI's last segment,
        // which is where that URI points.
        Files.write(new File(new File(camera.getCacheDir(), "media"), output.getLastPathSegment()).toPath(), media);
        // Delivering RESULT_OK lets the capture screen finish with its own result, which carries
        // the saved file's MediaPath.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        return shadowOf(camera).getResultIntent();
    }

    /** Answers the permission request the choice makes and returns the gallery pick it then starts. */
    static Intent pick(CustomerRecordActivity record, int choice, String permission) {
        choose(record, choice);
        // Robolectric records a permission request as a started activity; reading it here also
        // consumes it, so the next read returns the pick.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(record).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(record).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(record.getApplication()).grantPermissions(permission);
        // The permission result is called directly, as Robolectric does not deliver it, and only
        // then does the record start ACTION_PICK.
        record.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(record).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        return pick;
    }

    /** A file holding a JPEG of the given size and EXIF orientation. */
    static File jpeg(int width, int height, int orientation) throws IOException {
        File file = File.createTempFile("photo", ".jpg");
        // A blank RGB image is written by the JVM's ImageIO; its orientation tag is added
        // afterwards through ExifInterface.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** The bytes the stand-in keeps for the job's uploaded file. */
    byte[] uploaded(String servBId, String kind, String name) {
        // Waits until the server's job holds the named file under the given kind; its content is
        // kept as Base64 text.
        waitFor(() -> job(servBId).optJSONObject(kind) != null && job(servBId).optJSONObject(kind).has(name));
        return Base64.getDecoder().decode(job(servBId).optJSONObject(kind).optString(name));
    }

    @Test
    public void photosAreTurnedScaledStoredShownOpenedAndUploaded() throws Exception {
        CustomerRecordActivity record = acceptedRecord("4001");
        choose(record, 0);
        Intent take = shadowOf(record).getNextStartedActivity();
        // A 200 by 100 image turned 90 degrees becomes 100 by 200 and is scaled so its long side
        // is 1024, giving 512 by 1024.
        File photo = jpeg(200, 100, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(record).receiveResult(take, Activity.RESULT_OK, camera(take, Files.readAllBytes(photo.toPath())));
        GridView grid = record.findViewById(R.id.gridView);
        waitFor(() -> grid.getCount() == 1);
        Intent pick = pick(record, 1, Manifest.permission.READ_MEDIA_IMAGES);
        // A 300 by 200 upright image scales by 1024/300, giving 1024 by 682.67, which is stored as
        // 1024 by 682.
        photo = jpeg(300, 200, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(record).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> grid.getCount() == 2);
        int[][] sizes = {{512, 1024}, {1024, 682}};
        for (int i = 0; i < 2; i++) {
            long photoId = ((MediaItem) grid.getItemAtPosition(i)).getMediaId();
            byte[] stored = db().getImage(photoId);
            Bitmap bitmap = BitmapFactory.decodeByteArray(stored, 0, stored.length);
            assertArrayEquals(sizes[i], new int[]{bitmap.getWidth(), bitmap.getHeight()});
            // The bytes uploaded under the image's file name must match the stored bytes exactly,
            // so nothing is re-encoded on upload.
            assertArrayEquals(stored, uploaded("4001", "Images", "Image-3001-" + photoId + "-100.jpg"));
        }

        grid.performItemClick(null, 0, 0);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(record).getNextStartedActivity()).setup().get();
        // The viewer's title joins the customer number and the media kind, and it shows the first
        // photo at full height.
        assertEquals("C10231 - Photo", viewer.getTitle().toString());
        ImageView full = viewer.findViewById(R.id.photo_view);
        assertEquals(1024, ((BitmapDrawable) full.getDrawable()).getBitmap().getHeight());
        syncsDone();
    }

    @Test
    public void takenVideoIsStoredWithAThumbnailPlayedAndUploaded() throws Exception {
        // Every MediaPlayer source reports 12 000 ms, so the player can prepare the video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        CustomerRecordActivity record = acceptedRecord("4001");
        choose(record, 2);
        Intent take = shadowOf(record).getNextStartedActivity();
        assertTrue(take.getBooleanExtra("Video", false));
        byte[] video = "twelve seconds of video".getBytes();
        Intent taken = camera(take, video);
        String path = taken.getStringExtra("MediaPath");
        // The retriever is given the video's duration, size and a frame at 6 000 000 µs, half of
        // the 12 s, from which the thumbnail is made.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addFrame(path, 6000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(record).receiveResult(take, Activity.RESULT_OK, taken);
        GridView grid = record.findViewById(R.id.gridView);
        waitFor(() -> grid.getCount() == 1);
        MediaItem item = (MediaItem) grid.getItemAtPosition(0);
        assertEquals(MediaItem.Type.VIDEO, item.getType());
        assertArrayEquals(video, db().getVideo(item.getMediaId()));
        // One thumbnail is stored for the job alongside the video bytes.
        assertEquals(1, db().getAllVideoThumbnails(Long.parseLong(db().getJobId("4001"))).size());

        grid.performItemClick(null, 0, 0);
        Intent view = shadowOf(record).getNextStartedActivity();
        ActivityController<VideoViewerActivity> viewing = Robolectric.buildActivity(VideoViewerActivity.class, view).setup();
        VideoViewerActivity viewer = viewing.get();
        assertEquals("C10231 - Video", viewer.getTitle().toString());
        // The player is read from the viewer's private field, since there is no other way to reach
        // it.
        MediaPlayer player = ReflectionHelpers.getField(viewer, "mediaPlayer");
        // A call the player's state does not allow fails the test, as it throws on a device.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Robolectric makes no real surface, so the callbacks are fired by hand, and the player
        // must then be started.
        surfaceCreated(viewer);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Back on the screen, its new surface plays the video again.
        viewing.pause();
        surfaceCreated(viewer);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // A viewer left before its surface is made pauses and stops nothing.
        viewing = Robolectric.buildActivity(VideoViewerActivity.class, view).setup();
        player = ReflectionHelpers.getField(viewing.get(), "mediaPlayer");
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        viewing.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertArrayEquals(video, uploaded("4001", "Videos", "Video-3001-" + item.getMediaId() + "-100.mp4"));
        syncsDone();
    }

    private static void surfaceCreated(VideoViewerActivity viewer) {
        SurfaceView surface = viewer.findViewById(R.id.video_view);
        // Each callback registered on the fake holder is told the surface exists, and idling then
        // runs what they post.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenVideoLongerThanTheLimitIsRefused() throws Exception {
        // Every source reports 31 000 ms, one second over the 30-second limit the pick intent
        // carries.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(31000, 0));
        CustomerRecordActivity record = acceptedRecord("4001");
        Intent pick = pick(record, 3, Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals(30, pick.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        File video = File.createTempFile("video", ".mp4");
        // An empty file is enough, as the length check reads only the reported duration, and the
        // video is refused with nothing stored or shown.
        shadowOf(record).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        waitFor(() -> "Video must be no longer than 30 seconds.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, db().getAllVideoThumbnails(Long.parseLong(db().getJobId("4001"))).size());
        assertEquals(0, ((GridView) record.findViewById(R.id.gridView)).getCount());
    }
}
