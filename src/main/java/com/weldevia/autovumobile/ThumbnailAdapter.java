/*
 * Supplies thumbnail views for media items, showing images as they are and laying a centred play
 * icon over any other item type. Each row is inflated once and reused through a ViewHolder kept in
 * the view's tag, so later calls only rebind the image.
 */
package com.weldevia.autovumobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class ThumbnailAdapter extends ArrayAdapter<MediaItem> {

    private final Context context;

    public ThumbnailAdapter(Context context) {
        // The adapter starts with no items; they are added later through ArrayAdapter's own
        // methods.
        super(context, R.layout.job_ticket_images);

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // The context must be an Activity, since it is cast here to reach its layout inflater;
            // any other Context throws ClassCastException.
            convertView = ((Activity) context).getLayoutInflater()
                .inflate(R.layout.job_ticket_images, parent, false);

            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.image);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        MediaItem item = getItem(position);

        if (MediaItem.Type.IMAGE.equals(item.getType())) {
            holder.image.setImageBitmap(item.getThumbnail());
        }
        else {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), item.getThumbnail());
            Drawable playIcon = context.getDrawable(R.drawable.video_play);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {bitmapDrawable, playIcon});

            // The icon layer's width and height are left unset and its gravity is centred, so the
            // icon keeps its intrinsic size instead of stretching over the thumbnail.
            layerDrawable.setLayerSize(1, -1, -1);
            layerDrawable.setLayerGravity(1, Gravity.CENTER);

            holder.image.setImageDrawable(layerDrawable);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView image;
    }
}
