/*
 * Supplies views for a list of ImageItem entries in which entries with an empty URI act as
 * placeholder slots. getView builds each row through getLayout, which loads the photo with Glide
 * and remembers the resulting view in an LRU cache keyed by URI. addImage inserts new photos ahead
 * of the first placeholder, removePhoto drops an entry, and getPhotos returns only entries that
 * have a URI. The list passed to the constructor is the one edited in place.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.model.v2.ImageItem;

import java.util.LinkedList;
import java.util.List;

public class HorizontalListAdapter extends BaseAdapter {

    private Context context;
    private List<ImageItem> mImages;
    private LruCache<Uri, View> imagesMap;
    public static final int ADD_PHOTO_ITEMS_COUNT = 5;

    public HorizontalListAdapter(Context ctx, List<ImageItem> photos) {
        this.context = ctx;
        this.mImages = photos;
        initImageCache();
    }

    private void initImageCache() {
        // Holds at most ten views; the least recently used one is dropped when an eleventh URI is
        // put.
        imagesMap = new LruCache<>(10);
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public ImageItem getItem(int position) {
        return mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View layout = getLayout(position);
        // Only the first entry shows the main-picture label.
        if (position == 0) {
           layout.findViewById(R.id.txt_main_picture).setVisibility(View.VISIBLE);
        }
        return layout;
    }

    private View getLayout(int position) {
        Uri uri = mImages.get(position).getItemUri();
        // A fresh layout is inflated on every call, and convertView is ignored, so the only reuse
        // is through the cache.
        View layout = LayoutInflater.from(context).inflate(R.layout.item_horizontal_list_photo, null);

        if (uri != null) {
            // A URI seen before returns the same view instance when it is not attached, so its image
            // is not loaded again.
            View convertView = imagesMap.get(uri);
            if (convertView != null && convertView.getParent() == null) {
                return convertView;
            }
            Glide.with(context.getApplicationContext()).load(uri.toString()).animate(R.anim.abc_fade_in).into((ImageView) layout.findViewById(R.id.image_sell));
            imagesMap.put(uri, layout);
        }
        return layout;
    }

    public void addImage(ImageItem photo) {
        // Example: with [A, B, empty, empty], findImageIndex returns 2 and the list becomes [A, B,
        // new, empty, empty]. The placeholder is not replaced, so the list grows by one.
        int indx = findImageIndex();
        mImages.add(indx, photo);
        notifyDataSetChanged();
    }
    /**
     * Returns the index of the first placeholder, or the list size (an append) when there is none.
     */
    private int findImageIndex() {
        int i;
        for (i=0; i<mImages.size(); i++) {
            if (mImages.get(i).isItemUriEmpty()) {
                return i;
            }
        }
        i = mImages.size();
        return i;
    }

    public void removePhoto(int position) {
        // Out-of-range positions are ignored and no refresh happens.
        if (position <= mImages.size()-1 && position>=0) {
            mImages.remove(position);
            notifyDataSetChanged();
        }
    }

    public LinkedList<ImageItem> getPhotos() {
        LinkedList<ImageItem> result = new LinkedList<>();
        for (int i=0; i<mImages.size(); i++) {
            if (!mImages.get(i).isItemUriEmpty()) {
                result.add(mImages.get(i));
            }
        }

        return result;
    }

}
