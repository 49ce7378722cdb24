/*
 * Shows one job's customer record and moves it through accept or reject, en route, on site,
 * report, signatures and completion. The record comes either from a diary job (the "ItemID" extra,
 * kept in diaryItemId) or from a service-route entry (the "ServAID" extra, used while diaryItemId
 * is null); accepting a service-route entry stores the new diary ID, and later resumes then use
 * diary mode. Each action writes to the local SQLlite database and usually starts UpdateDataTask,
 * and setupPage re-reads the record to reset which controls are visible. Photos and videos come
 * back through onActivityResult, are processed on AsyncTasks, stored as bytes in the database and
 * shown in a thumbnail grid. The right-hand drawer opens checklists, job history and sales
 * details.
 */
package com.weldevia.autovumobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.navigation.NavigationView;
import com.iceteck.silicompressorr.SiliCompressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Hands its side-menu layout to the base class through the constructor and serves as the drawer's
 * listener, so drawer clicks arrive in onNavigationItemSelected.
 */
public class CustomerRecordActivity extends AbstractActionBarActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes for startActivityForResult. onActivityResult tells camera capture apart from
     * gallery picking, and photo apart from video, by these values.
     */
    private static final int TAKE_PHOTO_REQUEST_ID = 1;
    private static final int PICK_PHOTO_REQUEST_ID = 2;
    private static final int TAKE_VIDEO_REQUEST_ID = 3;
    private static final int PICK_VIDEO_REQUEST_ID = 4;
    /**
     * Permission request codes arrive in onRequestPermissionsResult, a separate callback, so
     * reusing the values 1 and 2 does not clash with the activity request codes above.
     */
    private static final int REQUEST_IMAGE_PERMISSIONS = 1;
    private static final int REQUEST_VIDEO_PERMISSIONS = 2;

    /**
     * Checklist IDs. Each is sent as the "ListType" extra to CheckListsActivity, used to build the
     * "List" + id settings key for the menu title, and used to count checklists for the job's
     * ServBID.
     */
    private static final String ELECTRICAL_LIST_ID = "625";
    private static final String INSTALLATION_LIST_ID = "612";
    private static final String SERVICE_LIST_ID = "554";
    private static final String QUESTION_LIST_1_ID = "931";
    private static final String QUESTION_LIST_2_ID = "932";
    private static final String RISK_LIST_ID = "608";
    private static final String FAULT_ANALYSIS_LIST_ID = "288";
    private static final String EQUIPMENT_READINGS_LIST = "535";

    /**
     * When the job type equals this value, setupPage shows the sales menu entry and hides the
     * service, fault and readings checklists.
     */
    private static final String JOB_TYPE_SALES = "349";

    /**
     * A null value means the screen shows a service-route entry. It is set from the "ItemID" extra
     * on the first resume, or by doAccepted when a service-route entry becomes a diary job.
     */
    private String diaryItemId = null;
    /**
     * Read from the "ServAID" extra, and only while diaryItemId is null. The map button and job
     * history also use it in that mode.
     */
    private String servAID = null;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Keeps LoadMediaTask to one run per activity instance even though onResume calls setupPage
     * every time. Without it, each resume would clear and reload the grid. setupPage for
     * service-route entries sets it without loading anything.
     */
    private boolean loadedImages = false;

    private Button acceptButton;
    private Button rejectButton;
    private Button enRouteButton;
    private Button onSiteButton;
    private Button photoButton;
    private Button reportButton;
    private Button signButton;
    private Button completeButton;
    private Button editMakeModelButton;
    private Button mapButton;
    private SwitchCompat noShowSwitch;
    private SwitchCompat partsCollectedSwitch;

    /**
     * Copies of the record's travelling and on-site values, refreshed in setupPage. Both "0" and
     * "1900.01.01" count as not yet set. The stage listeners replace them with a UTC date string,
     * and the report button and stage buttons test them.
     */
    private String myTravelling = "0";
    private String myOnSite = "0";

    /**
     * Supplies the drawer layout that the base class inflates. The view lookups in onCreate depend
     * on the views that layout holds.
     */
    public CustomerRecordActivity() {
        super(R.layout.lay_customer_sidemenu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only wires views and listeners. Record content is filled in onResume, so edits made in
        // other activities (reports, signatures, checklists) show when the user comes back.
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Portrait is fixed, so rotation does not recreate the activity and lose loadedImages or
        // pending AsyncTask results.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        TextView version = header.findViewById(R.id.nav_header_title);
        // The drawer header shows the app's build version name.
        version.setText("Workforce Manager " + BuildConfig.VERSION_NAME);

        acceptButton = findViewById(R.id.button_accept);
        acceptButton.setOnClickListener(v -> updateAccepted());
        rejectButton = findViewById(R.id.button_reject);
        // Controls are disabled while updateRejected runs its date check and opens the reason
        // prompt.
        rejectButton.setOnClickListener(v -> {
            toggleControls(false);
            updateRejected();
            toggleControls(true);
        });
        reportButton = findViewById(R.id.button_report);
        reportButton.setOnClickListener(new ReportButtonListener());
        signButton = findViewById(R.id.button_signature);
        signButton.setOnClickListener(new SignButtonListener());
        photoButton = findViewById(R.id.button_photo);
        photoButton.setOnClickListener(new PhotoButtonListener());
        mapButton = findViewById(R.id.button_map);
        mapButton.setOnClickListener(new MapButtonListener());
        editMakeModelButton = findViewById(R.id.button_edit_make_model);
        editMakeModelButton.setOnClickListener(new EditMakeModelButtonListener());
        completeButton = findViewById(R.id.button_complete);
        completeButton.setOnClickListener(new CompleteButtonListener());
        enRouteButton = findViewById(R.id.button_travel);
        enRouteButton.setOnClickListener(new EnRouteButtonListener());
        onSiteButton = findViewById(R.id.button_onsite);
        onSiteButton.setOnClickListener(new OnSiteButtonListener());
        partsCollectedSwitch = findViewById(R.id.partscollected);
        // Only a check writes to the database. Unchecking records nothing, and setupPage shows the
        // switch only while no collection has been recorded.
        partsCollectedSwitch.setOnCheckedChangeListener((cb, isChecked) -> {
            if (isChecked) {
                getDatabase().setPartsCollected(diaryItemId);
            }
        });
        // Its change listener is attached in setupPage, after the saved no-show state is applied.
        noShowSwitch = findViewById(R.id.noshow);

        // Tapping a thumbnail opens the image or video viewer chosen by the item's type. The
        // viewer gets the job's customer number and the media ID returned when the item was
        // inserted.
        GridView gridView = findViewById(R.id.gridView);
        thumbnailAdapter = new ThumbnailAdapter(this);
        gridView.setAdapter(thumbnailAdapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            MediaItem item = (MediaItem) parent.getItemAtPosition(position);
            // The job is looked up on every tap. The grid only gets items in diary mode, because
            // the service-route setupPage never loads media.
            DiaryItem diaryItem = getDatabase().getJobDetails(diaryItemId);
            String customerNumber = diaryItem.getCustomerNumber();
            if (item.getType().equals(MediaItem.Type.IMAGE)) {
                Intent intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
                intent.putExtra(ImageViewerActivity.CUSTOMER_NUMBER_EXTRA, customerNumber);
                intent.putExtra(ImageViewerActivity.PHOTO_ID_EXTRA, item.getMediaId());
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), VideoViewerActivity.class);
                intent.putExtra(ImageViewerActivity.CUSTOMER_NUMBER_EXTRA, customerNumber);
                intent.putExtra(VideoViewerActivity.VIDEO_ID_EXTRA, item.getMediaId());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Checks the "Status" setting before anything else. "Fail" sends the user to MainActivity
        // instead of showing the record.
        super.onResume();
        SQLlite database = getDatabase();
        if (database.getMiscItem("Status").equals("Fail")) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this
            // record.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // Check current job
            if (diaryItemId == null) {
                diaryItemId = getIntent().getExtras().getString("ItemID");
            }

            if (diaryItemId != null) {
                // If the database no longer holds the job, the activity closes instead of showing
                // stale data.
                DiaryItem currentJob = database.getJobDetails(diaryItemId);
                if (currentJob != null) {
                    setupPage(currentJob);
                } else {
                    this.finish();
                }
            } else {
                // Service-route mode. A missing route item also closes the activity.
                servAID = getIntent().getExtras().getString("ServAID");
                ServiceRouteItem item = database.getServiceRouteItem(servAID);
                if (item != null) {
                    setupPage(item);
                } else {
                    this.finish();
                }
            }
        }
    }

    // Photo Button Listener
    // ******************

    private class PhotoButtonListener implements View.OnClickListener {
        /**
         * Video options are offered only when the "AllowVideo" setting is exactly "1". The dialog
         * index then maps to 0 take photo, 1 pick photo, 2 take video, 3 pick video, and when
         * video is off only indices 0 and 1 can occur.
         */
        public void onClick(View v) {
            boolean allowVideo = getDatabase().getMiscItem("AllowVideo").equals("1");

            String[] choices;

            if (allowVideo) {
                choices = new String[]{"Take Photo", "Choose Photo from Library",
                        "Take Video", "Choose Video from Library"};
            } else {
                choices = new String[]{"Take Photo", "Choose Photo from Library"};
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(CustomerRecordActivity.this);
            builder.setTitle(allowVideo ? "Add Photo/Video" : "Add Photo");
            builder.setItems(choices, (dialog, which) -> {
                if (which == 0) {
                    // Capture goes through TakePhotoActivity, which returns the file location in
                    // the "MediaPath" extra that onActivityResult reads.
                    Intent takePictureIntent = new Intent(
                            CustomerRecordActivity.this,
                            TakePhotoActivity.class);
                    startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_ID);
                } else {
                    // Storage read permission is the default. From Android 13 (TIRAMISU) the
                    // narrower READ_MEDIA_IMAGES or READ_MEDIA_VIDEO replaces it for the matching
                    // choice.
                    String permission = Manifest.permission.READ_EXTERNAL_STORAGE;

                    if (which == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permission = Manifest.permission.READ_MEDIA_IMAGES;
                        }

                        // If the permission is already held, the gallery opens at once. Otherwise
                        // the request is made, and onRequestPermissionsResult opens the chooser
                        // after a grant.
                        if (ContextCompat.checkSelfPermission(CustomerRecordActivity.this, permission) == PackageManager.PERMISSION_GRANTED) {
                            showImageChooser();
                        } else {
                            ActivityCompat.requestPermissions(
                                    CustomerRecordActivity.this,
                                    new String[]{permission},
                                    REQUEST_IMAGE_PERMISSIONS);
                        }
                    } else if (which == 2) {
                        Intent intent = new Intent(CustomerRecordActivity.this, TakePhotoActivity.class);
                        // The same capture activity is reused, with the "Video" flag telling it to
                        // record instead.
                        intent.putExtra("Video", true);
                        startActivityForResult(intent, TAKE_VIDEO_REQUEST_ID);
                    } else if (which == 3) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permission = Manifest.permission.READ_MEDIA_VIDEO;
                        }

                        if (ContextCompat.checkSelfPermission(CustomerRecordActivity.this, permission) == PackageManager.PERMISSION_GRANTED) {
                            showVideoChooser();
                        } else {
                            ActivityCompat.requestPermissions(
                                    CustomerRecordActivity.this,
                                    new String[]{permission},
                                    REQUEST_VIDEO_PERMISSIONS);
                        }
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * ACTION_PICK on the external image collection with multi-select allowed. Results come back
     * either as ClipData with several URIs or as a single data URI, and onActivityResult handles
     * both.
     */
    private void showImageChooser() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, PICK_PHOTO_REQUEST_ID);
    }

    private void showVideoChooser() {
        // The "Quality" setting is compared case-insensitively. "Low" or "low" gives quality 0,
        // and any other value, including empty, gives 1.
        boolean lowQuality = "Low".equalsIgnoreCase(getDatabase().getMiscItem("Quality"));
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The picker gets the same duration limit that ProcessVideoTask later enforces. Pickers
        // may ignore it, so the task checks length itself.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, getMaxVideoDurationSeconds(getDatabase()));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, lowQuality ? 0 : 1);
        startActivityForResult(intent, PICK_VIDEO_REQUEST_ID);
    }

    /**
     * Reads the "Duration" setting as whole seconds. "45" gives 45. Text that is not a number, an
     * empty string, or null (Integer.parseInt throws NumberFormatException for null) gives the
     * default of 30. It is static and package-visible, so the video task and the chooser share one
     * rule.
     */
    static int getMaxVideoDurationSeconds(SQLlite db) {
        try {
            String durationString = db.getMiscItem("Duration");
            return Integer.parseInt(durationString);
        } catch (NumberFormatException ex) {
            return 30; // Default max duration if parsing duration from the database fails.
        }
    }

    // Report Button Listener
    // **********************
    private class ReportButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            // Checks run in this order, and the first failure shows its dialog: no-show, on-site
            // not yet set, incomplete checklists, then a required photo with none stored. Example:
            // an on-site job with complete checklists, isPictureRequired true and photo count 0
            // gets "Add Picture".
            toggleControls(false);
            SQLlite database = getDatabase();
            DiaryItem item = database.getJobDetails(diaryItemId);
            if (item.isNoShow()) {
                showMessageDialog("No Show", "A report cannot be completed for a no-show.");
            } else {
                // On-site counts as set only when myOnSite is neither "0" nor "1900.01.01", which
                // requires the on-site button or a stored stage value.
                if (!myOnSite.equals("0") && !myOnSite.equals("1900.01.01")) {
                    if (database.areCheckListsComplete(diaryItemId)) {
                        boolean photoMandatory = item.isPictureRequired();
                        // The job's string ID is parsed to a Long for the photo count. Videos are
                        // not counted here.
                        if (photoMandatory && database.getPhotoCount(Long.valueOf(diaryItemId)) == 0) {
                            showMessageDialog("Add Picture", "Please add at least one photo before entering your report.");
                        } else {
                            Intent intent = new Intent(CustomerRecordActivity.this, RepReportActivity.class);
                            intent.putExtra("ItemID", diaryItemId);
                            startActivity(intent);
                        }
                    } else {
                        showMessageDialog("Job Completion", "Please complete the check lists before entering your report.");
                    }
                } else {
                    showMessageDialog("Job Stage", "Click On-Site before actioning this job.");
                }
            }
            // Dialogs and startActivity do not block, so controls are re-enabled as soon as the
            // chosen outcome has been started.
            toggleControls(true);
        }
    }

    // Sign Button Listener
    // *************************
    private class SignButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            toggleControls(false);
            // Signing needs a non-empty rep report. Any non-empty report, even whitespace, passes.
            DiaryItem item = getDatabase().getJobDetails(diaryItemId);
            String report = item.getRepReport();
            if (report.equals("")) {
                showMessageDialog("Completion Report", "Enter your report before signing off the job.");
            } else {
                Intent intent = new Intent(CustomerRecordActivity.this, SignaturesActivity.class);
                intent.putExtra("ItemID", diaryItemId);
                startActivity(intent);
            }
            toggleControls(true);
        }
    }

    // Map Button Listener
    // *************************
    private class MapButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            toggleControls(false);
            // Coordinates come from the service-route item as numbers, or from the diary job as
            // strings parsed to doubles. A string that does not parse shows the toast instead of
            // opening a map.
            try {
                double latitude;
                double longitude;
                if (diaryItemId == null) {
                    ServiceRouteItem sri = getDatabase().getServiceRouteItem(servAID);
                    latitude = sri.getLatitude();
                    longitude = sri.getLongitude();
                } else {
                    DiaryItem item = getDatabase().getJobDetails(diaryItemId);
                    latitude = Double.parseDouble(item.getLatitude());
                    longitude = Double.parseDouble(item.getLongitude());
                }
                // Builds a directions URL whose destination is "latitude, longitude" and opens it
                // with ACTION_VIEW in whichever app handles it.
                Uri gmmIntentUri = Uri.parse("https://www.google.co.uk/maps/dir/?api=1&destination=" + latitude + ", " + longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            } catch (NumberFormatException ex) {
                Toast.makeText(CustomerRecordActivity.this,
                        "Could not determine coordinates", Toast.LENGTH_SHORT).show();
            }
            toggleControls(true);
        }
    }

    // Edit Make/Model Listener
    // ************************
    private class EditMakeModelButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            // Uses its own SQLlite instance, which both dialog lambdas below capture for model
            // lookups and the final update.
            final SQLlite db = new SQLlite(CustomerRecordActivity.this);
            List<Make> makes = db.getMakes();
            // With no makes in the database the dialog is never built. The user only gets a toast.
            if (makes.isEmpty()) {
                Toast.makeText(CustomerRecordActivity.this,
                        "Failed to load makes/models", Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(CustomerRecordActivity.this);
                builder.setTitle("Set Make and Model");
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.lay_make_model, null, false);
                Spinner makeSpinner = view.findViewById(R.id.field_make);
                ArrayAdapter<Make> makeAdapter = new ArrayAdapter<>(CustomerRecordActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, makes);
                makeSpinner.setAdapter(makeAdapter);

                final Spinner modelSpinner = view.findViewById(R.id.field_model);
                // Each make selection reloads the model spinner from the database for that make.
                // The spinner's first layout also reports its initial selection, so models for the
                // first make appear without a tap.
                makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Make make = (Make) parent.getItemAtPosition(position);
                        List<Model> models = db.getModels(make);
                        ArrayAdapter<Model> modelAdapter = new ArrayAdapter<>(CustomerRecordActivity.this,
                                android.R.layout.simple_spinner_dropdown_item, models);
                        modelSpinner.setAdapter(modelAdapter);
                    }
                    // Clears the model list when nothing is selected, so OK then finds no model
                    // and shows "Make/model not set".
                    public void onNothingSelected(AdapterView<?> parent) {
                        ArrayAdapter<Model> modelAdapter = new ArrayAdapter<>(CustomerRecordActivity.this,
                                android.R.layout.simple_spinner_dropdown_item, Collections.emptyList());
                        modelSpinner.setAdapter(modelAdapter);
                    }
                });
                builder.setView(view);
                builder.setPositiveButton("OK", (dialog, id) -> {
                    // The model carries its make, so one selection gives both values for
                    // updateMakeAndModel.
                    Model model = (Model) modelSpinner.getSelectedItem();
                    if (model == null) {
                        Toast.makeText(CustomerRecordActivity.this,
                                "Make/model not set", Toast.LENGTH_LONG).show();
                    } else {
                        db.updateMakeAndModel(diaryItemId, model.getMake(), model);
                        // The database is written first and then the sync task runs. The on-screen
                        // fields update straight away without waiting for the sync.
                        new UpdateDataTask(CustomerRecordActivity.this).execute();
                        // An ID of 1 is treated as not set and shown blank. Example: make ID 4
                        // with model ID 1 shows the make name and an empty model, and the edit
                        // button stays visible. Only both IDs other than 1 hide it.
                        boolean makeSet = model.getMake().getId() != 1;
                        boolean modelSet = model.getId() != 1;
                        TextView makeField = findViewById(R.id.make);
                        makeField.setText(makeSet ? model.getMake().getName() : "");
                        TextView modelField = findViewById(R.id.model);
                        modelField.setText(modelSet ? model.getName() : "");
                        findViewById(R.id.button_edit_make_model).setVisibility(
                                makeSet && modelSet ? View.GONE : View.VISIBLE);
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.setCancelable(true);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    // Complete Button Listener
    // ************************
    private class CompleteButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            // Rep and customer signature rules come from database settings. Signatures are counted
            // as captured only when a Signatures row exists and holds the matching signature.
            toggleControls(false);
            SQLlite database = getDatabase();
            boolean repSignatureMandatory = database.isRepSignatureEnforced();
            boolean customerSignatureMandatory = database.isCustomerSignatureEnforced();
            DiaryItem item = database.getJobDetails(diaryItemId);
            boolean isNoShow = item.isNoShow();
            String report = item.getRepReport();

            Signatures signatures = database.getSignatures(diaryItemId);
            boolean repSignatureCaptured = signatures != null && signatures.getRepSignature() != null;
            boolean customerSignatureCaptured = signatures != null && signatures.getCustomerSignature() != null;

            // Each check is skipped for no-show jobs. Example: a no-show with an empty report and
            // no signatures goes straight to the confirmation dialog. Otherwise the order is
            // report, rep signature, customer signature.
            if (!isNoShow && report.equals("")) {
                showMessageDialog("Completion Report",
                        "Enter your report before completing the job.");
            } else if (!isNoShow && repSignatureMandatory && !repSignatureCaptured) {
                showMessageDialog("Job Completion",
                        "Enter your rep signature before completing the job.");
            } else if (!isNoShow && customerSignatureMandatory && !customerSignatureCaptured) {
                showMessageDialog("Job Completion",
                        "Enter a client signature before completing the job.");
            } else {
                final String title = "Job Completion";
                final String message = "Confirm job completion.\n\nThis will clear the job details"
                        + " from your device.\n\nWhere necessary, make sure a report and signature"
                        + " has been captured before continuing.";
                // Only confirming writes stage "3". The sync then starts and the activity closes
                // without waiting for it to finish.
                showConfirmationDialog(title, message, "Complete", (dialog, which) -> {
                    getDatabase().updateJobStage(diaryItemId, "3");
                    new UpdateDataTask(CustomerRecordActivity.this).execute();
                    CustomerRecordActivity.this.finish();
                });
            }
            toggleControls(true);
        }
    }

    // EnRoute Button Listener
    // ************************
    private class EnRouteButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            toggleControls(false);
            // Acts only while travelling is unset, so a second tap does nothing. It writes stage
            // "1", stamps the current UTC time and syncs.
            if (myTravelling.equals("0") || myTravelling.equals("1900.01.01")) {
                v.setBackgroundResource(R.drawable.button_green);
                getDatabase().updateJobStage(diaryItemId, "1");
                myTravelling = AutoVuUtils.getUTCDateString();
                new UpdateDataTask(CustomerRecordActivity.this, false, false).execute();
                // setupPage re-reads the job, which overwrites myTravelling with what
                // updateJobStage stored. It also re-evaluates the make/model button, which is
                // offered only once travelling is set.
                setupPage(getDatabase().getJobDetails(diaryItemId));
            }
            toggleControls(true);
        }
    }

    // OnSite Button Listener
    // **********************
    private class OnSiteButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            toggleControls(false);
            // On site needs en route first. If on site is already set, the tap does nothing and no
            // message shows.
            if (!myTravelling.equals("0") && !myTravelling.equals("1900.01.01")) {
                if (myOnSite.equals("0") || myOnSite.equals("1900.01.01")) {
                    v.setBackgroundResource(R.drawable.button_green);
                    // Writes stage "2". Unlike en route, setupPage is not called, so myOnSite
                    // keeps the local UTC stamp until the next resume. The report button checks
                    // that stamp.
                    getDatabase().updateJobStage(diaryItemId, "2");
                    myOnSite = AutoVuUtils.getUTCDateString();
                    new UpdateDataTask(CustomerRecordActivity.this, false, false).execute();
                }
            } else {
                showMessageDialog("Job Stage", "Click En Route before actioning this job.");
            }
            toggleControls(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open right-hand drawer and only leaves the screen when the drawer
        // is shut.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.job_extras, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.show_extras:
                // The menu entry toggles the right-hand drawer. The logged-on user name is
                // refreshed from the "UserName" setting each time it opens.
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    String userName = getDatabase().getMiscItem("UserName");
                    TextView loggedOnUser = drawerLayout.findViewById(R.id.logged_on_user);
                    loggedOnUser.setText(userName);
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_check:
                showChecklist(SERVICE_LIST_ID);
                break;
            case R.id.nav_electrical:
                showChecklist(ELECTRICAL_LIST_ID);
                break;
            case R.id.nav_fault:
                showChecklist(FAULT_ANALYSIS_LIST_ID);
                break;
            case R.id.nav_questions:
                showChecklist(INSTALLATION_LIST_ID);
                break;
            case R.id.nav_questions1:
                showChecklist(QUESTION_LIST_1_ID);
                break;
            case R.id.nav_questions2:
                showChecklist(QUESTION_LIST_2_ID);
                break;
            case R.id.nav_risk:
                showChecklist(RISK_LIST_ID);
                break;
            case R.id.nav_reading:
                showChecklist(EQUIPMENT_READINGS_LIST);
                break;
            case R.id.nav_history:
                showJobHistory();
                break;
            case R.id.nav_sales:
                showSalesDetails();
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.RIGHT);
        return true;
    }

    /**
     * Launches the check lists activity and displays the checklist of interest.
     */
    private void showChecklist(String checkListType) {
        // CheckListsActivity receives the job ID and the checklist ID. In service-route mode the
        // ID is null, but setupPage hides and disables these entries there.
        Intent intent = new Intent(this, CheckListsActivity.class);
        intent.putExtra("ItemID", diaryItemId);
        intent.putExtra("ListType", checkListType);
        startActivity(intent);
    }

    private void showJobHistory() {
        // The history key depends on the mode. The stored servAID is used for service-route
        // entries, and the diary job's own ServAID otherwise.
        String servAId = diaryItemId == null
                ? this.servAID
                : getDatabase().getJobDetails(diaryItemId).getServAID();
        Intent intent = new Intent(this, JobHistoryActivity.class);
        intent.putExtra("ServAID", servAId);
        startActivity(intent);
    }

    /**
     * Launches the sales prospect activity for the current job.
     */
    private void showSalesDetails() {
        // Only reachable when setupPage has made the sales entry visible for the sales job type.
        Intent intent = new Intent(this, SalesProspectActivity.class);
        intent.putExtra("ItemID", diaryItemId);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are processed. A non-OK result that carries data shows its
        // "CameraStatus" extra as a toast, and a cancelled pick with no data does nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == TAKE_PHOTO_REQUEST_ID) {
                String filePath = data.getStringExtra("MediaPath");
                // One ProcessPhotoTask per captured file. Each task decodes, scales and stores its
                // image independently.
                new ProcessPhotoTask().execute(filePath);
            } else if (requestCode == PICK_PHOTO_REQUEST_ID) {
                // Permission is checked again when the pick returns, using the same version rule
                // as the request. Without it the selection is ignored with a toast.
                if (ContextCompat.checkSelfPermission(this,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                ? Manifest.permission.READ_MEDIA_IMAGES
                                : Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED) {
                    ClipData clipData = data.getClipData();
                    // Multi-select results arrive as ClipData with one task per item, and a single
                    // pick arrives as getData. Each URI is turned into a file path first, because
                    // the tasks open files by path.
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            new ProcessPhotoTask().execute(getRealPathFromDocumentUri(item.getUri()));
                        }
                    } else if (data.getData() != null) {
                        new ProcessPhotoTask().execute(getRealPathFromDocumentUri(data.getData()));
                    }
                } else {
                    Toast.makeText(this, "The app does not have permission to access your photos.",
                            Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == TAKE_VIDEO_REQUEST_ID) {
                String path = data.getStringExtra("MediaPath");
                // Captured video goes straight to ProcessVideoTask, which enforces the duration
                // limit and compresses it.
                new ProcessVideoTask().execute(path);
            } else if (requestCode == PICK_VIDEO_REQUEST_ID) {
                if (ContextCompat.checkSelfPermission(this,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                ? Manifest.permission.READ_MEDIA_VIDEO
                                : Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED) {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            new ProcessVideoTask().execute(getRealPathFromDocumentUri(item.getUri()));
                        }
                    } else if (data.getData() != null) {
                        new ProcessVideoTask().execute(getRealPathFromDocumentUri(data.getData()));
                    }
                } else {
                    Toast.makeText(this, "The app does not have permission to access your videos.",
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (data != null) {
            String status = data.getStringExtra("CameraStatus");
            Toast.makeText(this, status, Toast.LENGTH_LONG).show();
        }
    }

    private void updateThumbnailGrid() {
        // Rows are count / 3 rounded up, because (count + 2) / 3 in integer division is a ceiling.
        // Example: 4 items give 2 rows and 210dp of height, 3 items give 1 row, 0 items give 0.
        // The fixed height lets the grid sit inside a scrolling page.
        int numberOfRows = (thumbnailAdapter.getCount() + 2) / 3;
        int px = convertDpToPixels(105.0f * numberOfRows);
        GridView gridView = findViewById(R.id.gridView);
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        layoutParams.height = px;
        gridView.setLayoutParams(layoutParams);

        View customImagePlaceholderImage = findViewById(R.id.flipper);
        // The flipper holding the grid is hidden while the adapter is empty.
        customImagePlaceholderImage.setVisibility(
                thumbnailAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since each request asks for one permission. A denial
        // does nothing, and the user must tap the photo button again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_IMAGE_PERMISSIONS) {
                showImageChooser();
            } else if (requestCode == REQUEST_VIDEO_PERMISSIONS) {
                showVideoChooser();
            }
        }
    }

    private final class ProcessPhotoTask extends AsyncTask<String, Void, MediaItem> {
        @Override
        protected MediaItem doInBackground(String... photoPath) {
            // The file is decoded at full size first. A file that does not decode as an image is
            // deleted, and the task returns null, which onPostExecute reports as a failure.
            File imageFile = new File(photoPath[0]);
            FileInputStream fis;
            try {
                fis = new FileInputStream(imageFile);
                Bitmap imageBitmap = BitmapFactory.decodeStream(fis);
                fis.close();

                if (imageBitmap == null) {
                    imageFile.delete();
                    return null;
                }

                // Image size limiter. Max size is the length of the longest side of the image.
                final int maxSize = 1024;
                // The longest side is scaled to 1024 with the aspect ratio kept, using truncating
                // integer division. Example: 4000x3000 gives 1024x768, 3000x4000 gives 768x1024,
                // and a square image gives 1024x1024. Smaller images are enlarged as well: 500x400
                // gives 1024x819.
                int newWidth, newHeight = 0;

                if (imageBitmap.getWidth() > imageBitmap.getHeight()) {
                    newHeight = (imageBitmap.getHeight() * maxSize) / imageBitmap.getWidth();
                    newWidth = maxSize;
                } else {
                    newWidth = (imageBitmap.getWidth() * maxSize) / imageBitmap.getHeight();
                    newHeight = maxSize;
                }

                // The EXIF orientation tag is read from the original file, because the decoded
                // bitmap has no orientation applied. A missing tag gives ORIENTATION_UNDEFINED and
                // falls to the default branch.
                ExifInterface exif = new ExifInterface(photoPath[0]);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);

                Bitmap scaledBitmap;
                Matrix matrix = new Matrix();

                switch (orientation) {
                    // A quarter turn swaps the bitmap's sides, so the target size is passed as
                    // (newHeight, newWidth). Example: 4000x3000 with ROTATE_90 targets 1024x768
                    // before rotation. Rotation gives 3000x4000, which is scaled to 768x1024.
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0,
                                imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                        scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, newHeight, newWidth, false);
                        break;
                    // A half turn keeps the sides as they were, so the width and height targets
                    // stay in their normal order.
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0,
                                imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                        scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight, false);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.setRotate(270);
                        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0,
                                imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                        scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, newHeight, newWidth, false);
                        break;
                    // A negative x scale mirrors left to right without changing the dimensions.
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.setScale(-1, 1);
                        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0,
                                imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                        scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight, false);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        // A 180 rotation followed by a horizontal mirror amounts to a vertical
                        // flip.
                        matrix.setRotate(180);
                        matrix.postScale(-1, 1);
                        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0,
                                imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                        scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight, false);
                        break;
                    // Transpose and transverse combine a quarter turn with a mirror. Like plain 90
                    // and 270, they swap the target width and height.
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0,
                                imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                        scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, newHeight, newWidth,
                                false);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0,
                                imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                        scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, newHeight, newWidth,
                                false);
                        break;
                    // No orientation change is needed, so the bitmap is only scaled.
                    default:
                        scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight,
                                false);
                }

                // The scaled, upright bitmap is stored and also reused as the grid thumbnail, so
                // the grid shows exactly what was saved.
                long mediaId = saveImage(scaledBitmap);
                return new MediaItem(scaledBitmap, mediaId, MediaItem.Type.IMAGE);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(MediaItem mediaItem) {
            super.onPostExecute(mediaItem);

            // Success adds the thumbnail, resizes the grid, shows the flipper's grid child and
            // starts a sync so the new photo is uploaded.
            if (mediaItem == null) {
                Toast.makeText(CustomerRecordActivity.this,
                        "Decoding image stream failed",
                        Toast.LENGTH_SHORT).show();
            } else {
                thumbnailAdapter.add(mediaItem);
                updateThumbnailGrid();

                ViewFlipper flipper = findViewById(R.id.flipper);
                flipper.setDisplayedChild(1);
                new UpdateDataTask(CustomerRecordActivity.this).execute();
            }
        }
    }

    private long saveImage(Bitmap image) {
        // Compresses to JPEG at quality 50 in memory. The row is stored under the job's numeric ID
        // and its job type, and the ID returned by insertPhoto becomes the thumbnail's media ID.
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 50, outstr);
        DiaryItem diaryItem = getDatabase().getJobDetails(diaryItemId);
        return getDatabase().insertPhoto(Long.valueOf(diaryItemId),
                outstr.toByteArray(),
                diaryItem.getJobType());
    }

    private int convertDpToPixels(float dp) {
        // Scales by the display density and truncates. Example: at density 2.0, 210dp gives 420px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private String getRealPathFromDocumentUri(Uri uri) {
        // Asks the content resolver for the file path column. A null cursor, a missing column or
        // an empty result falls back to uri.getPath(). The cursor is closed on every path once
        // obtained.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null){
            int columnIdx = cursor.getColumnIndex(proj[0]);
            if (columnIdx >= 0 && cursor.moveToFirst()) {
                String resolvedPath = cursor.getString(columnIdx);
                cursor.close();
                return resolvedPath;
            }
            cursor.close();
        }
        return uri.getPath();
    }

    private class LoadMediaTask extends AsyncTask<SQLlite, Void, List<MediaItem>> {

        @Override
        protected void onPreExecute() {
            // Clears the grid, hides the progress bar, shows the grid child and resizes the grid
            // to zero rows before loading starts.
            thumbnailAdapter.clear();
            ViewFlipper flipper = findViewById(R.id.flipper);
            ProgressBar progressBar = findViewById(R.id.progress);
            progressBar.setVisibility(View.GONE);
            flipper.setDisplayedChild(1); // Don't display loading image.
            updateThumbnailGrid();
        }

        @Override
        protected List<MediaItem> doInBackground(SQLlite... db) {
            // A job missing from the database gives an empty list instead of failing on
            // Long.valueOf or the image queries.
            DiaryItem job = db[0].getJobDetails(diaryItemId);
            if (job == null) return Collections.emptyList();

            List<MediaItem> items = new ArrayList<>();

            // Load images from the database. Only inside the AsyncTask.
            for (Map.Entry<Long, byte[]> entry : db[0].getAllImages(Long.valueOf(diaryItemId)).entrySet()) {
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(entry.getValue()));
                MediaItem item = new MediaItem(bitmap, entry.getKey(), MediaItem.Type.IMAGE);
                items.add(item);
            }

            // Load video thumbnails from the database. Only inside the AsyncTask.
            for (Map.Entry<Long, byte[]> entry : db[0].getAllVideoThumbnails(Long.valueOf(diaryItemId)).entrySet()) {
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(entry.getValue()));
                MediaItem item = new MediaItem(bitmap, entry.getKey(), MediaItem.Type.VIDEO);
                items.add(item);
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<MediaItem> mediaItems) {
            super.onPostExecute(mediaItems);
            // loadedImages is set only once the list is in the adapter. A resume while loading is
            // still running can therefore start a second load.
            thumbnailAdapter.addAll(mediaItems);
            loadedImages = true;
            updateThumbnailGrid();

            ViewFlipper flipper = findViewById(R.id.flipper);
            flipper.setDisplayedChild(1);
        }
    }

    private void updateAccepted() {
        SQLlite db = getDatabase();
        // Another job can block acceptance. Checked in order: an already-accepted job, one still
        // missing a rep signature, then one missing a customer signature. The first match builds
        // the message and offers to open that job.
        String alreadyAcceptedId = db.getAlreadyAcceptedJobId();
        String repSignatureRequiredId = db.getRepSignatureRequiredJobId();
        String customerSignatureRequiredId = db.getCustomerSignatureRequiredJobId();
        String message = null;
        String jobId = null;
        if (alreadyAcceptedId != null) {
            DiaryItem item = db.getJobDetails(alreadyAcceptedId);
            message = "This job cannot be accepted until you have entered an engineer signature for job at " + item.getAddress() + ".";
            jobId = alreadyAcceptedId;
        } else if (repSignatureRequiredId != null) {
            DiaryItem item = db.getJobDetails(repSignatureRequiredId);
            message = "This job cannot be accepted until you have entered an engineer signature for job at " + item.getAddress() + ".";
            jobId = repSignatureRequiredId;
        } else if (customerSignatureRequiredId != null) {
            DiaryItem item = db.getJobDetails(customerSignatureRequiredId);
            message = "This job cannot be accepted until you have entered a customer signature for job at " + item.getAddress() + ".";
            jobId = customerSignatureRequiredId;
        }
        if (message != null) {
            showSignOtherJobPrompt(message, jobId);
        } else {
            // Today's date is formatted by AutoVuUtils.dateToString and compared with the job's
            // ISO booked date string. The strings must match exactly.
            final Date dt = Calendar.getInstance().getTime();
            final String todayString = AutoVuUtils.dateToString(dt);
            if (diaryItemId != null) {
                DiaryItem diaryItem = db.getJobDetails(diaryItemId);
                String bookedDate = diaryItem.getIsoBookedDate();
                String collectParts = diaryItem.getCollectParts();
                String partsCollected = db.getPartsCollected(diaryItemId);

                // A job needing parts cannot be accepted until a collection is recorded. Example:
                // collectParts "true" with an empty partsCollected value shows the toast and
                // returns. These checks apply only in diary mode, so service-route entries skip
                // them.
                if (collectParts.equals("true") && partsCollected.equals("")) {
                    Toast.makeText(this,
                            "Parts need collecting before accepting this job",
                            Toast.LENGTH_LONG).show();
                    return ;
                } else {
                    if (!bookedDate.equals(todayString)) {
                        Toast.makeText(this,
                                "Job not booked for today",
                                Toast.LENGTH_LONG).show();
                        return ;
                    }
                }
            }
            // A null or empty "AcceptStatement" setting accepts at once. Any other text must be
            // agreed to in the statement dialog first.
            String acceptStatement = db.getMiscItem("AcceptStatement");
            if (acceptStatement == null || acceptStatement.isEmpty()) {
                doAccepted();
            } else {
                showAcceptStatementDialog(acceptStatement);
            }
        }
    }

    private void showSignOtherJobPrompt(String statement, final String itemId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cannot Accept Job");
        builder.setMessage(statement);
        builder.setPositiveButton("Sign Now", (dialog, which) -> {
            // Closes this screen and opens a new instance for the blocking job's ID, so Back does
            // not return to the job that could not be accepted.
            finish();
            Intent intent = new Intent(CustomerRecordActivity.this, CustomerRecordActivity.class);
            intent.putExtra("ItemID", itemId);
            startActivity(intent);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void showAcceptStatementDialog(String acceptStatement) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Accept Statement");
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.accept_statement_dialog, null);
        WebView webView = view.findViewById(R.id.webview);
        // The statement is rendered as HTML with no base URL. Only the Accept button continues to
        // doAccepted, and cancelling leaves the job unaccepted.
        webView.loadDataWithBaseURL(null, acceptStatement, "text/html", "UTF-8", null);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton("Accept", (dialog, which) -> doAccepted());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void doAccepted() {
        // Controls stay disabled until the sync task's onPostExecute turns them back on.
        toggleControls(false);

        if (diaryItemId != null) {
            SQLlite database = getDatabase();
            // The accept is written locally first, and the screen is changed only after the sync
            // finishes.
            database.updateAccept(diaryItemId);
            UpdateDataTask updateDataTask = new UpdateDataTask(this, false, false) {
                @Override
                protected void onPostExecute(Result result) {
                    super.onPostExecute(result);

                    // After the sync, the screen switches to the working layout: checklists
                    // enabled, accept and reject hidden, stage, report, sign, photo and complete
                    // buttons shown. The address is reloaded because setupPage may have shown
                    // "CLICK ACCEPT TO VIEW".
                    setChecklistsEnabled(true);
                    TextView rejectStatement = findViewById(R.id.rejectstatement);
                    rejectStatement.setVisibility(View.GONE);
                    acceptButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.GONE);
                    enRouteButton.setVisibility(View.VISIBLE);
                    onSiteButton.setVisibility(View.VISIBLE);
                    noShowSwitch.setVisibility(View.VISIBLE);
                    reportButton.setVisibility(View.VISIBLE);
                    signButton.setVisibility(View.VISIBLE);
                    photoButton.setVisibility(View.VISIBLE);
                    completeButton.setVisibility(View.VISIBLE);

                    SQLlite db = getDatabase();
                    DiaryItem item = db.getJobDetails(diaryItemId);
                    TextView postcode = findViewById(R.id.postcode);
                    postcode.setText(item.getPostCode());
                    // Hidden even if parts were never collected. The accept path has already
                    // passed the parts check.
                    partsCollectedSwitch.setVisibility(View.GONE);

                    toggleControls(true);

                    TextView address = findViewById(R.id.address);
                    address.setText(item.getAddress());
                }
            };
            updateDataTask.execute();
        } else {
            SQLlite db = getDatabase();
            // Accepting a service-route entry creates a diary job. Its ID is stored in
            // diaryItemId, so this screen and later resumes work in diary mode.
            diaryItemId = db.updateAcceptServiceRoute(servAID);

            UpdateDataTask updateDataTask = new UpdateDataTask(this) {
                @Override
                protected void onPostExecute(Result result) {
                    super.onPostExecute(result);

                    DiaryItem item = getDatabase().getJobDetails(diaryItemId);
                    // The new diary job is shown through the full diary setupPage once the sync
                    // has finished.
                    setupPage(item);
                    toggleControls(true);
                }
            };
            updateDataTask.execute();
        }
    }

    private void setChecklistsEnabled(boolean enabled) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        // Enables or disables the whole checklist group in the drawer. Entries stay visible but
        // cannot be selected when disabled.
        menu.setGroupEnabled(R.id.nav_checklists, enabled);
    }

    private void updateRejected() {
        if (diaryItemId != null) {
            SQLlite database = getDatabase();
            // Rejection in diary mode compares the booked date with AutoVuUtils.getISODate().
            // Service-route entries skip the date check.
            String isoDate = AutoVuUtils.getISODate();
            DiaryItem item = database.getJobDetails(diaryItemId);
            String bookedDate = item.getIsoBookedDate();
            if (!bookedDate.equals(isoDate)) {
                Toast.makeText(this,
                        "Job not booked for today",
                        Toast.LENGTH_LONG).show();
                return ;
            }
        }
        AbstractActionBarActivity.InputDialogCallback callback = new InputDialogCallback() {
            @Override
            public void processResponse(String input) {
                doRejected(input);
            }

            @Override
            public void inputCancelled() {
                // Do nothing.
            }
        };
        promptForInput("Reject Job", "Please enter a reason for rejecting this job:", callback);
    }

    private void doRejected(String reason) {
        // The reason is written to the diary job or to the service-route entry, depending on the
        // mode.
        if (diaryItemId != null) {
            getDatabase().updateReject(diaryItemId, reason);
        } else {
            getDatabase().updateRejectServiceRoute(servAID, reason);
        }

        TextView rejectStatement = findViewById(R.id.rejectstatement);
        // Only the reject statement is revealed and a sync started. Buttons keep their state until
        // the next setupPage.
        rejectStatement.setVisibility(View.VISIBLE);
        new UpdateDataTask(this, false, false).execute();
    }

    private void setupPage(DiaryItem item) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("C" + item.getCustomerNumber());

        SQLlite database = getDatabase();
        // The address stays hidden while the accept-singular rule is enforced and the
        // ThumbsUpCount is "0". doAccepted reveals it later.
        boolean hideAddress = database.isAcceptSingularEnforced() && item.getThumbsUpCount().equals("0");

        // The parts switch is only ever shown here, when parts are needed and none are recorded.
        // Hiding is left to doAccepted.
        if ("true".equals(item.getCollectParts())) {
            if ("".equals(database.getPartsCollected(diaryItemId))) {
                partsCollectedSwitch.setVisibility(View.VISIBLE);
            }
        }

        myTravelling = item.getTravelling();
        myOnSite = item.getOnSite();

        // Yellow marks a stage not yet reached and green one already stamped. "0" and "1900.01.01"
        // both count as not reached.
        if (myOnSite.equals("0") || myOnSite.equals("1900.01.01")) {
            onSiteButton.setBackgroundResource(R.drawable.button_yellow);
        } else {
            onSiteButton.setBackgroundResource(R.drawable.button_green);
        }

        if (myTravelling.equals("0") || myTravelling.equals("1900.01.01")) {
            enRouteButton.setBackgroundResource(R.drawable.button_yellow);
        } else {
            enRouteButton.setBackgroundResource(R.drawable.button_green);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem serviceCheckListMenu = menu.findItem(R.id.nav_check);
        // Titles are rebuilt on each resume, so block-checklist ticks reflect checklists completed
        // in CheckListsActivity.
        serviceCheckListMenu.setTitle(getCheckListTitle(SERVICE_LIST_ID, item.getServBID(),
                item.isCheckListBlock()));
        MenuItem faultCheckListMenu = menu.findItem(R.id.nav_fault);
        faultCheckListMenu.setTitle(getCheckListTitle(FAULT_ANALYSIS_LIST_ID, item.getServBID(),
                item.isCheckListBlock()));
        MenuItem equipmentReadingMenu = menu.findItem(R.id.nav_reading);
        equipmentReadingMenu.setTitle(getCheckListTitle(EQUIPMENT_READINGS_LIST,
                item.getServBID(), item.isCheckListBlock()));
        MenuItem installationListMenu = menu.findItem(R.id.nav_questions);
        installationListMenu.setTitle(getCheckListTitle(INSTALLATION_LIST_ID,
                item.getServBID(), item.isCheckListBlock()));
        MenuItem electricalListMenu = menu.findItem(R.id.nav_electrical);
        electricalListMenu.setTitle(getCheckListTitle(ELECTRICAL_LIST_ID,
                item.getServBID(), item.isCheckListBlock()));
        MenuItem riskCheckListMenu = menu.findItem(R.id.nav_risk);
        riskCheckListMenu.setTitle(getCheckListTitle(RISK_LIST_ID,
                item.getServBID(), item.isCheckListBlock()));
        MenuItem questionList1Menu = menu.findItem(R.id.nav_questions1);
        questionList1Menu.setTitle(getCheckListTitle(QUESTION_LIST_1_ID, item.getServBID(),
                item.isCheckListBlock()));
        MenuItem questionList2Menu = menu.findItem(R.id.nav_questions2);
        questionList2Menu.setTitle(getCheckListTitle(QUESTION_LIST_2_ID, item.getServBID(),
                item.isCheckListBlock()));

        // An entry is visible only when at least one checklist of that ID exists for the job's
        // ServBID.
        serviceCheckListMenu.setVisible(
                database.getCheckListCount(SERVICE_LIST_ID, item.getServBID()) > 0);
        faultCheckListMenu.setVisible(
                database.getCheckListCount(FAULT_ANALYSIS_LIST_ID, item.getServBID()) > 0);
        equipmentReadingMenu.setVisible(
                database.getCheckListCount(EQUIPMENT_READINGS_LIST, item.getServBID()) > 0);
        installationListMenu.setVisible(
                database.getCheckListCount(INSTALLATION_LIST_ID, item.getServBID()) > 0);
        electricalListMenu.setVisible(
                database.getCheckListCount(ELECTRICAL_LIST_ID, item.getServBID()) > 0);
        riskCheckListMenu.setVisible(
                database.getCheckListCount(RISK_LIST_ID, item.getServBID()) > 0);
        questionList1Menu.setVisible(
                database.getCheckListCount(QUESTION_LIST_1_ID, item.getServBID()) > 0);
        questionList2Menu.setVisible(
                database.getCheckListCount(QUESTION_LIST_2_ID, item.getServBID()) > 0);

        // Sales jobs expose the sales entry and hide three checklist kinds, overriding the counts
        // above.
        if (item.getJobType().equals(JOB_TYPE_SALES)) {
            menu.findItem(R.id.nav_sales).setVisible(true);
            serviceCheckListMenu.setVisible(false);
            faultCheckListMenu.setVisible(false);
            equipmentReadingMenu.setVisible(false);
        }

        // Checklists start disabled. Only the ThumbsUpCount "1" branch, with the shift started,
        // turns them back on.
        setChecklistsEnabled(false);

        TextView lockStatement = findViewById(R.id.recordlocked);
        // The listener is detached before the saved state is applied, so restoring a no-show does
        // not open the reason prompt again.
        noShowSwitch.setOnCheckedChangeListener(null);
        noShowSwitch.setChecked(item.isNoShow());
        // Checking asks for a reason and stores no-show with it. Cancelling unchecks the switch,
        // which runs this listener again with false and stores no-show as false with a null
        // reason.
        noShowSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                final InputDialogCallback callback = new InputDialogCallback() {
                    @Override
                    public void processResponse(String input) {
                        SQLlite database = getDatabase();
                        database.updateNoShow(diaryItemId, true, input);
                    }

                    @Override
                    public void inputCancelled() {
                        noShowSwitch.setChecked(false);
                    }
                };
                promptForInput("No Show", "Please enter a reason:", callback);
            } else {
                getDatabase().updateNoShow(diaryItemId, false, null);
            }
        });
        // Defaults for a job not yet accepted. The branches below adjust these visibilities.
        acceptButton.setVisibility(View.VISIBLE);
        rejectButton.setVisibility(View.VISIBLE);
        onSiteButton.setVisibility(View.GONE);
        enRouteButton.setVisibility(View.GONE);
        noShowSwitch.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        signButton.setVisibility(View.GONE);
        photoButton.setVisibility(View.GONE);
        completeButton.setVisibility(View.GONE);

        // A job whose rep ID differs from the "UserID" setting is read-only, and the lock
        // statement names the booked rep.
        if (!item.getJobRepID().equals(database.getMiscItem("UserID"))) {
            // Job is not booked to this user.
            lockStatement.setText("Cannot Update. This job is booked for " + item.getJobRepName());
            lockStatement.setVisibility(View.VISIBLE);
            acceptButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
            onSiteButton.setVisibility(View.GONE);
            enRouteButton.setVisibility(View.GONE);
            noShowSwitch.setVisibility(View.GONE);
        } else {
            // Job is booked to this user but this needs to be accepted/rejected.
            TextView rejectStatement = findViewById(R.id.rejectstatement);
            // "1" shows the working buttons, and "2" shows the reject statement with accept and
            // reject still offered. Any other value keeps the defaults above.
            switch (item.getThumbsUpCount()) {
                case "1":
                    acceptButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.GONE);
                    enRouteButton.setVisibility(View.VISIBLE);
                    onSiteButton.setVisibility(View.VISIBLE);
                    setChecklistsEnabled(true);
                    noShowSwitch.setVisibility(View.VISIBLE);
                    reportButton.setVisibility(View.VISIBLE);
                    signButton.setVisibility(View.VISIBLE);
                    photoButton.setVisibility(View.VISIBLE);
                    completeButton.setVisibility(View.VISIBLE);

                    String make = item.getMake();
                    String model = item.getModel();

                    // Make and model both count as set only when each is non-null and non-empty.
                    // The edit button is considered only after travelling is set.
                    boolean makeAndModelSet = (model != null && !model.isEmpty()) && (make != null && !make.isEmpty());
                    if (!myTravelling.equals("0") && !myTravelling.equals("1900.01.01")) {
                        findViewById(R.id.button_edit_make_model).setVisibility(makeAndModelSet ? View.GONE : View.VISIBLE);
                    }

                    break;
                case "2":
                    rejectStatement.setVisibility(View.VISIBLE);
                    acceptButton.setVisibility(View.VISIBLE);
                    rejectButton.setVisibility(View.VISIBLE);
                    enRouteButton.setVisibility(View.GONE);
                    onSiteButton.setVisibility(View.GONE);
                    noShowSwitch.setVisibility(View.GONE);
                    reportButton.setVisibility(View.GONE);
                    signButton.setVisibility(View.GONE);
                    photoButton.setVisibility(View.GONE);
                    break;
            }

            // Job is booked to this user, but check if the user has started the shift
            String shiftStatus = database.getMiscItem("ShiftStatus");
            // The shift counts as started when "ShiftStatus" is neither empty nor "ShiftEnd".
            // Otherwise the stage, accept, reject, complete and no-show controls are hidden, and
            // the lock text opens TimeKeepingActivity.
            if (!shiftStatus.equals("") && !shiftStatus.equals("ShiftEnd")) {
                lockStatement.setOnClickListener(null);
                lockStatement.setVisibility(View.GONE);
            } else {
                // Report, sign and photo buttons are not changed by this branch and keep what the
                // switch above set.
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                onSiteButton.setVisibility(View.GONE);
                enRouteButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.GONE);
                noShowSwitch.setVisibility(View.GONE);
                lockStatement.setText("Start your shift before updating");
                lockStatement.setOnClickListener(v -> {
                    Intent intent = new Intent(CustomerRecordActivity.this, TimeKeepingActivity.class);
                    startActivity(intent);
                });
                lockStatement.setVisibility(View.VISIBLE);
                setChecklistsEnabled(false);
            }
        }

        // The expiry shows "Not Set" when the job has no guarantee expiry.
        final String expiryString = item.hasExpGuarantee() ? item.getExpGuarantee() : "Not Set";
        TextView expiry = findViewById(R.id.expiry);
        expiry.setText("Expiry: " + expiryString);
        TextView cnum = findViewById(R.id.cnum);
        cnum.setText("C" + item.getCustomerNumber());
        TextView name = findViewById(R.id.name);
        name.setText(item.getName());
        TextView address = findViewById(R.id.address);
        address.setText(hideAddress ? "CLICK ACCEPT TO VIEW" : item.getAddress());
        TextView postcode = findViewById(R.id.postcode);
        postcode.setText(item.getPostCode());
        TextView landline1 = findViewById(R.id.landline1);
        landline1.setText(item.getLandLine());
        TextView mobile1 = findViewById(R.id.mobile1);
        mobile1.setText(item.getMobile());
        TextView landline2 = findViewById(R.id.landline2);
        landline2.setText(item.getLandLine2());
        TextView mobile2 = findViewById(R.id.mobile2);
        mobile2.setText(item.getMobile2());
        TextView serial = findViewById(R.id.serial);
        serial.setText(item.getSerial());
        TextView mainContractor = findViewById(R.id.maincontractor);
        mainContractor.setText(item.getMainContractor());
        TextView contractorContact = findViewById(R.id.contractorcontact);
        contractorContact.setText(item.getContractorContact());
        TextView contactTel = findViewById(R.id.contacttel);
        contactTel.setText(item.getContactTel());
        TextView jobNumber = findViewById(R.id.jnum);
        jobNumber.setText("J" + item.getJobNumber());
        TextView jobName = findViewById(R.id.jobtype);
        jobName.setText(item.getJobName());
        TextView jobCategory = findViewById(R.id.jobcat);
        jobCategory.setText(item.getJobCat());
        TextView repInitsField = findViewById(R.id.repinits);
        repInitsField.setText(item.getRepInits());

        // Only the exact string "true" counts as confirmed. Anything else appends " - UNCONFIRMED"
        // and shows the rep initials in white on red.
        boolean isConfirmed = item.getConfirmed().equals("true");

        if (!isConfirmed) {
            repInitsField.setText(item.getRepInits() + " - UNCONFIRMED");
            repInitsField.setBackgroundColor(Color.parseColor("#ff0000"));
            repInitsField.setTextColor(Color.parseColor("#ffffff"));
        }

        TextView booked = findViewById(R.id.booked);
        booked.setText(item.getBookedDate() + "       " + item.getStartTime() + " - " + item.getEndTime());
        TextView priority = findViewById(R.id.priority);
        priority.setText(item.getPriorityLevel());
        TextView createdBy = findViewById(R.id.createdby);
        createdBy.setText(item.getCreatedBy());
        TextView jobDetails = findViewById(R.id.jobdetails);
        jobDetails.setText(item.getJobText());
        TextView tag = findViewById(R.id.tag);
        tag.setText(item.getTag());
        TextView make = findViewById(R.id.make);
        make.setText(item.getMake());
        TextView model = findViewById(R.id.model);
        model.setText(item.getModel());
        TextView yourRef = findViewById(R.id.ref);
        yourRef.setText(item.getYourRef());
        TextView siteRisks = findViewById(R.id.siterisks);
        siteRisks.setText(item.getSiteRisks());
        siteRisks.setVisibility(item.hasSiteRisks() ? View.VISIBLE : View.GONE);
        View sitRisksLabel = findViewById(R.id.siteriskslabel);
        sitRisksLabel.setVisibility(item.hasSiteRisks() ? View.VISIBLE : View.GONE);

        final String engineerNotes = item.getNotesToEng();
        TextView engNotes = findViewById(R.id.engnotes);

        // Engineer notes and their label are shown only when the notes are non-empty.
        if (engineerNotes == null || engineerNotes.isEmpty()) {
            TextView engNotesLabel = findViewById(R.id.engnoteslabel);
            engNotesLabel.setVisibility(View.GONE);
            engNotes.setVisibility(View.GONE);
        } else {
            TextView engNotesLabel = findViewById(R.id.engnoteslabel);
            engNotesLabel.setVisibility(View.VISIBLE);
            engNotes.setVisibility(View.VISIBLE);
            engNotes.setText(item.getNotesToEng());
        }

        TextView warranty = findViewById(R.id.warranty);

        // An empty contract name shows grey "Unassigned". Otherwise the stored colour is read as
        // hex digits with '#' added in front, and a value that does not parse falls back to white.
        if (item.getContractName().equals("")) {
            warranty.setBackgroundColor(Color.parseColor("#E0E0E0"));
            warranty.setText("Unassigned");
        } else {
            try {
                warranty.setBackgroundColor(
                        Color.parseColor("#" + item.getContractColour()));
            } catch (IllegalArgumentException iae) {
                warranty.setBackgroundColor(Color.WHITE); // In case colour has not been set
            }
            warranty.setText(item.getContractName());
        }

        // Load task from the database on background thread
        if (!loadedImages) {
            new LoadMediaTask().execute(database);
        }

        LinearLayout linearLayout = findViewById(R.id.files);
        // File rows are built only while the container is empty, so repeated resumes do not add
        // duplicate rows. Each row opens its file URL plus file name with ACTION_VIEW.
        if (linearLayout.getChildCount() == 0) {
            List<JobTicketFile> files = getDatabase().getFiles(item.getServAID());
            JobTicketFilesAdapter jobTicketFilesAdapter = new JobTicketFilesAdapter(this, files);
            for (int i = 0; i < jobTicketFilesAdapter.getCount(); i++) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                View view = jobTicketFilesAdapter.getView(i, null, linearLayout);
                final JobTicketFile ticketFile = jobTicketFilesAdapter.getItem(i);
                view.setOnClickListener(v -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(ticketFile.getFileURL() + ticketFile.getFileName()));
                    startActivity(browserIntent);
                });

                linearLayout.addView(view, layoutParams);
            }
        }
    }

    /**
     * Returns the check list title. For "block" checklists this is an HTML string which displays
     * a tick or cross depending on whether the checklist is completed. Otherwise the name of the
     * checklist is returned.
     */
    private CharSequence getCheckListTitle(String checkListId, String servBID, boolean blockChecklist) {
        SQLlite database = getDatabase();
        // The base title is the "List" + id setting.
        String title = database.getMiscItem("List" + checkListId);
        // Block checklists get three non-breaking spaces and a green check mark or red cross based
        // on completion for this ServBID. Html.fromHtml turns that into styled text. Example: a
        // complete list gives "<title>   ✓" in green.
        if (blockChecklist) {
            boolean complete = database.isCheckListComplete(checkListId, servBID);
            String color = complete ? "#009900" : "#990000";
            String completionMark = complete ? "\u2713" : "\u2717";
            title = String.format("%s&nbsp;&nbsp;&nbsp;<span style=\"color: %s;\">%s</span>", title, color, completionMark);
            return Html.fromHtml(title);
        } else {
            return title;
        }
    }

    private void setupPage(ServiceRouteItem item) {
        SQLlite database = getDatabase();
        // Service-route entries hide the address whenever accept-singular is enforced, without a
        // ThumbsUpCount check.
        boolean hideAddress = database.isAcceptSingularEnforced();

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        // No checklist entries apply before acceptance, so all eight are hidden and the group is
        // disabled.
        menu.findItem(R.id.nav_check).setVisible(false);
        menu.findItem(R.id.nav_fault).setVisible(false);
        menu.findItem(R.id.nav_reading).setVisible(false);
        menu.findItem(R.id.nav_questions).setVisible(false);
        menu.findItem(R.id.nav_electrical).setVisible(false);
        menu.findItem(R.id.nav_risk).setVisible(false);
        menu.findItem(R.id.nav_questions1).setVisible(false);
        menu.findItem(R.id.nav_questions2).setVisible(false);

        setChecklistsEnabled(false);

        TextView noShow = findViewById(R.id.noshow);
        noShow.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        signButton.setVisibility(View.GONE);
        photoButton.setVisibility(View.GONE);
        completeButton.setVisibility(View.GONE);

        // Check if the user has started the shift
        String shiftStatus = database.getMiscItem("ShiftStatus");
        // With the shift started, only accept and reject are offered. Otherwise every action is
        // hidden, and the lock text opens TimeKeepingActivity.
        if (!shiftStatus.equals("") && !shiftStatus.equals("ShiftEnd")) {
            acceptButton.setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.VISIBLE);
            onSiteButton.setVisibility(View.GONE);
            enRouteButton.setVisibility(View.GONE);

            TextView lockStatement = findViewById(R.id.recordlocked);
            lockStatement.setOnClickListener(null);
            lockStatement.setVisibility(View.GONE);
        } else {
            acceptButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
            onSiteButton.setVisibility(View.GONE);
            enRouteButton.setVisibility(View.GONE);
            TextView lockStatement = findViewById(R.id.recordlocked);
            lockStatement.setText("Start your shift before updating");
            lockStatement.setOnClickListener(v -> {
                Intent intent = new Intent(CustomerRecordActivity.this, TimeKeepingActivity.class);
                startActivity(intent);
            });
            lockStatement.setVisibility(View.VISIBLE);
        }

        final String expiryString = item.hasExpGtee() ? item.getExpGtee() : "Not Set";
        TextView expiry = findViewById(R.id.expiry);
        expiry.setText("Expiry: " + expiryString);
        TextView reference = findViewById(R.id.cnum);
        reference.setText("C" + item.getRef());
        TextView name = findViewById(R.id.name);
        name.setText(item.getCustomer());
        TextView address = findViewById(R.id.address);
        address.setText(hideAddress ? "CLICK ACCEPT TO VIEW" : item.getAddress());
        TextView postcode = findViewById(R.id.postcode);
        postcode.setText(item.getPCode());
        TextView landline1 = findViewById(R.id.landline1);
        landline1.setText(item.getLandline());
        TextView mobile1 = findViewById(R.id.mobile1);
        mobile1.setText(item.getMobile());
        TextView landline2 = findViewById(R.id.landline2);
        landline2.setText(item.getLandline2());
        TextView mobile2 = findViewById(R.id.mobile2);
        mobile2.setText(item.getMobile2());
        TextView serial = findViewById(R.id.serial);
        serial.setText(item.getSerial());
        TextView mainContractor = findViewById(R.id.maincontractor);
        mainContractor.setText(item.getMainContractor());
        TextView contractorContact = findViewById(R.id.contractorcontact);
        contractorContact.setText(item.getContractorContact());
        TextView jobType = findViewById(R.id.jobtype);
        jobType.setText(item.getJobName());
        TextView jobCategory = findViewById(R.id.jobcat);
        jobCategory.setText(item.getJobCat());
        TextView jobDetails = findViewById(R.id.jobdetails);
        jobDetails.setText(item.getJobText());
        TextView tag = findViewById(R.id.tag);
        tag.setText(item.getTag());
        TextView make = findViewById(R.id.make);
        make.setText(item.getMake());
        TextView model = findViewById(R.id.model);
        model.setText(item.getModel());
        TextView yourRef = findViewById(R.id.ref);
        yourRef.setText(item.getYourRef());
        TextView siteRisks = findViewById(R.id.siterisks);
        siteRisks.setText(item.getSiteRisks());
        siteRisks.setVisibility(item.hasSiteRisks() ? View.VISIBLE : View.GONE);
        View sitRisksLabel = findViewById(R.id.siteriskslabel);
        sitRisksLabel.setVisibility(item.hasSiteRisks() ? View.VISIBLE : View.GONE);
        TextView warranty = findViewById(R.id.warranty);

        if (item.getContractName().equals("")) {
            warranty.setBackgroundColor(Color.parseColor("#E0E0E0"));
            warranty.setText("Unassigned");
        } else {
            try {
                warranty.setBackgroundColor(Color.parseColor("#" + item.getContractColour()));
            } catch (Exception e) {
                warranty.setBackgroundColor(Color.WHITE); // In case colour is not set
            }
            warranty.setText(item.getContractName());
        }

        // Service-route entries never show engineer notes.
        TextView engNote = findViewById(R.id.engnoteslabel);
        engNote.setVisibility(View.GONE);
        TextView engNotes = findViewById(R.id.engnotes);
        engNotes.setVisibility(View.GONE);

        // Marks media as loaded without running LoadMediaTask. The grid is sized from whatever the
        // adapter holds, and in this mode that is nothing.
        loadedImages = true;
        updateThumbnailGrid();

        ViewFlipper flipper = findViewById(R.id.flipper);
        flipper.setDisplayedChild(1);
    }

    private class ProcessVideoTask extends AsyncTask<String, Void, MediaItem> {

        /**
         * Set only when the video is too long. Every other failure leaves it null, which gives the
         * generic message.
         */
        private String failureReason = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the progress bar on the flipper's first child while compression runs.
            ViewFlipper flipper = findViewById(R.id.flipper);
            ProgressBar progressBar = findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
            flipper.setDisplayedChild(0);
        }

        @Override
        protected MediaItem doInBackground(String... videoPath) {
            try {
                File inFile = new File(videoPath[0]);
                int maxDuration = getMaxVideoDurationSeconds(getDatabase());
                // The length is compared in whole seconds. Example: with a 30-second limit, a
                // 30.9-second clip reports 30 and is accepted, and a 31.2-second clip reports 31
                // and is rejected.
                if (getVideoLengthSeconds(inFile) > maxDuration) {
                    failureReason = "Video must be no longer than " + maxDuration + " seconds.";
                    return null;
                }
                // SiliCompressor writes the compressed file into the app cache directory and
                // returns its path.
                String compressedVideoPath = SiliCompressor.with(getBaseContext()).compressVideo(
                        inFile.getAbsolutePath(), getCacheDir().getAbsolutePath());
                File compressedFile = new File(compressedVideoPath);
                // The buffer is sized from the file length, and readFully fills it exactly or
                // throws. The whole video is held in memory for the database insert.
                byte videoData[] = new byte[(int) compressedFile.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(compressedFile))) {
                    in.readFully(videoData);
                }
                // The thumbnail comes from the original file, not the compressed one, and is
                // stored as JPEG at quality 50 alongside the video bytes.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath[0], MediaStore.Images.Thumbnails.MINI_KIND);
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, outstr);
                DiaryItem diaryItem = getDatabase().getJobDetails(diaryItemId);
                long videoId = getDatabase().insertVideo(Long.valueOf(diaryItemId), videoData, outstr.toByteArray(),
                        diaryItem.getJobType());
                // The compressed copy is deleted after the insert. The database holds the only
                // stored copy.
                compressedFile.delete();
                return new MediaItem(thumbnail, videoId, MediaItem.Type.VIDEO);
            } catch (IOException | URISyntaxException e) {
                return null;
            }
        }

        private int getVideoLengthSeconds(File inFile) {
            // Converts milliseconds to seconds, truncating, and releases the player straight after
            // reading the duration.
            MediaPlayer mp = MediaPlayer.create(CustomerRecordActivity.this, Uri.fromFile(inFile));
            int result = mp.getDuration() / 1000;
            mp.release();
            return result;
        }

        @Override
        protected void onPostExecute(MediaItem mediaItem) {
            super.onPostExecute(mediaItem);

            if (mediaItem == null) {
                // A too-long video shows its specific reason, and any other null result shows the
                // generic decoding message.
                String message = failureReason == null ? "Decoding video stream failed." : failureReason;
                Toast.makeText(CustomerRecordActivity.this, message, Toast.LENGTH_LONG).show();
            } else {
                // Success adds the thumbnail, resizes the grid, switches the flipper back to the
                // grid child and starts a sync.
                thumbnailAdapter.add(mediaItem);
                updateThumbnailGrid();
                ViewFlipper flipper = findViewById(R.id.flipper);
                flipper.setDisplayedChild(1);
                new UpdateDataTask(CustomerRecordActivity.this).execute();
            }
        }
    }
}
