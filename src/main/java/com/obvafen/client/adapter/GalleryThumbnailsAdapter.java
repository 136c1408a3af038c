/*
 * Binds a list of image location strings to thumbnail views in a RecyclerView and reports taps by
 * item position. onCreateViewHolder inflates the thumbnail_item layout and keeps its thumb
 * ImageView in a holder. onBindViewHolder loads the string at that position into that view with
 * Glide and attaches a click handler. The adapter keeps the list it is given rather than a copy,
 * so edits to that list show only after the caller notifies the adapter.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.obvafen.client.R;

import java.util.ArrayList;

public class GalleryThumbnailsAdapter extends RecyclerView.Adapter<GalleryThumbnailsAdapter.viewHolder> {

    /**
     * The initial empty list is replaced by the list a constructor receives; getItemCount and
     * binding both read that list.
     */
    ArrayList<String> images = new ArrayList<>();
    Context context;
    /**
     * Stays null when the two-argument constructor is used; taps are then ignored.
     */
    clickListener listener;

    public class viewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public ImageView thumbnail;
        public viewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.thumb);
        }
    }

    /**
     * Without a listener, thumbnails still load but taps do nothing.
     */
    public GalleryThumbnailsAdapter(ArrayList<String> images,  Context context) {
        this.images = images;
        this.context = context;
    }

    public GalleryThumbnailsAdapter(ArrayList<String> images,  Context context, clickListener listener) {
        this.images = images;
        this.context = context;
        this.listener= listener;
    }

    @Override
    public GalleryThumbnailsAdapter.viewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.thumbnail_item, parent, false);
        viewHolder holder = new viewHolder(v);

        return holder;
    }

    @Override
    public void onBindViewHolder(final GalleryThumbnailsAdapter.viewHolder holder, final int position) {

        // Loads through the application context, so the request follows the application's
        // lifecycle rather than an activity's. The bitmap is loaded through a view target, sized to
        // the thumbnail view.
        Glide.with(context.getApplicationContext()).load(images.get(position)).asBitmap().animate(R.anim.abc_fade_in).into(holder.thumbnail);

        // A new handler is set on every bind, replacing the one left from the view's previous
        // item, and it reports the position given to this bind.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onItemClicked(position);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public interface clickListener{
        public void onItemClicked(int pos);
    }
}
