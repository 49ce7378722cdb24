package com.weldevia.autovumobile;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one stored photo of a job at full size.
 */
public class ImageViewerActivity extends AbstractActionBarActivity {

    /**
     * Also used as the key of the video viewer's intent, so it equals
     * VideoViewerActivity.CUSTOMER_NUMBER_EXTRA.
     */
    public static final String CUSTOMER_NUMBER_EXTRA = "customerNumber";
    public static final String PHOTO_ID_EXTRA = "photoId";

    public ImageViewerActivity() {
        super(R.layout.lay_image_viewer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(String.format("C%s - Photo", getIntent().getStringExtra(CUSTOMER_NUMBER_EXTRA)));
        long photoId = getIntent().getLongExtra(PHOTO_ID_EXTRA, -1);
        // A missing row gives null, and the view stays empty.
        byte[] photo = getDatabase().getImage(photoId);

        if (photo != null) {
            ImageView photoView = findViewById(R.id.photo_view);
            photoView.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
        }
    }
}
