package com.weldevia.autovumobile;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Has the camera app take a photo, or a video when the boolean extra "Video" is true, into a file
 * in the cache's media folder. Returns RESULT_OK with that file's absolute path in the extra
 * "MediaPath"; otherwise RESULT_CANCELED with a message in the extra "CameraStatus".
 */
public class TakePhotoActivity extends AppCompatActivity {
    private static final int CAPTURE_REQUEST = 1;
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    private static final String MEDIA_PATH_EXTRA = "MediaPath";

    private File mediaFile;
    private boolean video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = getIntent().getBooleanExtra("Video", false);

        // After a restart while the camera app was open, only its result is awaited.
        if (savedInstanceState != null && savedInstanceState.getString(MEDIA_PATH_EXTRA) != null) {
            mediaFile = new File(savedInstanceState.getString(MEDIA_PATH_EXTRA));
        } else {
            File mediaDir = new File(getCacheDir(), "media");
            mediaDir.mkdirs();
            mediaFile = new File(mediaDir, (video ? "VID_" : "IMG_") + System.currentTimeMillis()
                    + (video ? ".mp4" : ".jpg"));
            startCamera();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(MEDIA_PATH_EXTRA, mediaFile.getAbsolutePath());
    }

    private void startCamera() {
        try {
            // The camera app writes through the file provider declared for the cache's media
            // folder.
            Uri uri = FileProvider.getUriForFile(this, "com.weldevia.autovumobile.fileprovider", mediaFile);
            Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (video) {
                // The same limits as for videos picked from the library.
                SQLlite db = ((AutoVuApplication) getApplication()).getDatabase();
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, CustomerRecordActivity.getMaxVideoDurationSeconds(db));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, "Low".equalsIgnoreCase(db.getMiscItem("Quality")) ? 0 : 1);
            }
            startActivityForResult(intent, CAPTURE_REQUEST);
        } catch (SecurityException ex) {
            // Thrown when the manifest declares CAMERA and it is not granted yet.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            } else {
                fail("The camera could not be opened.");
            }
        } catch (ActivityNotFoundException | IllegalArgumentException ex) {
            fail("No camera is available.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            fail("The app does not have permission to use the camera.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST)
            return;

        // Some camera apps report OK without writing the file, so the file itself is checked.
        if (resultCode == RESULT_OK && mediaFile.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra(MEDIA_PATH_EXTRA, mediaFile.getAbsolutePath()));
            finish();
        } else {
            mediaFile.delete();
            fail(resultCode == RESULT_CANCELED
                    ? (video ? "No video was taken." : "No photo was taken.")
                    : "The camera failed.");
        }
    }

    private void fail(String message) {
        setResult(RESULT_CANCELED, new Intent().putExtra("CameraStatus", message));
        finish();
    }
}
