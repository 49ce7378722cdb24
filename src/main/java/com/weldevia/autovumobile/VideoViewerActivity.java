package com.weldevia.autovumobile;

import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoViewerActivity extends AbstractActionBarActivity implements SurfaceHolder.Callback {

    public static String CUSTOMER_NUMBER_EXTRA = "customerNumber";
    public static String VIDEO_ID_EXTRA = "videoId";

    private MediaDataSource videoSource;
    private MediaPlayer mediaPlayer;
    // Set once preparation has finished and playback started; pause and stop are valid only then.
    private boolean prepared;

    public VideoViewerActivity() {
        super(R.layout.video_viewer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(String.format("C%s - Video", getIntent().getStringExtra(CUSTOMER_NUMBER_EXTRA)));
        long videoId = getIntent().getLongExtra(VIDEO_ID_EXTRA, -1);
        // The whole video is read into memory as one byte array and played from there.
        byte[] video = getDatabase().getVideo(videoId);

        videoSource = new ByteArrayVideo(video);

        SurfaceView videoView = findViewById(R.id.video_view);

        videoView.getHolder().addCallback(this);

        mediaPlayer = new MediaPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (prepared) mediaPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After release() this player cannot be used again.
        if (prepared) mediaPlayer.stop();
        mediaPlayer.release();
    }

    /**
     * Playback waits for the surface. The player is reset, as a returning screen creates the
     * surface again, then the source is attached and preparation starts here, and start() runs
     * only once preparation has finished.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        prepared = false;
        mediaPlayer.reset();
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setDataSource(videoSource);
        mediaPlayer.setOnPreparedListener((player) -> {
            prepared = true;
            mediaPlayer.start();
        });
        mediaPlayer.prepareAsync();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    private static class ByteArrayVideo extends MediaDataSource {

        private final byte[] bytes;

        public ByteArrayVideo(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Copies at most the bytes left after position. For example, with 100 bytes, position 90
         * and size 32, it copies 10; at or past the end it returns -1. The position is cast to
         * int, so offsets above Integer.MAX_VALUE are not supported.
         */
        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            int intPosition = (int) position;
            if (intPosition >= bytes.length) return -1;
            int len = Math.min(bytes.length - intPosition, size);

            System.arraycopy(bytes, intPosition, buffer, offset, len);

            return len;
        }

        @Override
        public long getSize() {
            return bytes.length;
        }

        /**
         * Nothing to release, because the bytes are held in a plain array.
         */
        @Override
        public void close() {

        }
    }
}
