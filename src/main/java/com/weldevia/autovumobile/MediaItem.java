package com.weldevia.autovumobile;

import android.graphics.Bitmap;

/**
 * A stored photo or video of a job, as shown in the thumbnail grid. The media id is the row id
 * the database gave the photo or video.
 */
public class MediaItem {

    public enum Type {
        IMAGE,
        VIDEO
    }

    private final Bitmap thumbnail;
    private final long mediaId;
    private final Type type;

    public MediaItem(Bitmap thumbnail, long mediaId, Type type) {
        this.thumbnail = thumbnail;
        this.mediaId = mediaId;
        this.type = type;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public long getMediaId() {
        return mediaId;
    }

    public Type getType() {
        return type;
    }
}
