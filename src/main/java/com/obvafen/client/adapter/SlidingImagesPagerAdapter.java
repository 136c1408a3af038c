/*
 * Pages through the image URLs of an Item, one DetailImageView per page, loaded with Glide. The
 * constructor copies the URLs into its own list, so later changes to the item's list are not seen.
 * A null item or null image list gives zero pages. Every page gets the same measure and click
 * listeners, and its image view is tagged with that page's URL.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.view.DetailImageView;

import java.util.ArrayList;
import java.util.List;

public class SlidingImagesPagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> images;
    private View.OnClickListener clickListener;
    private DetailImageView.OnImageMeasuredListener measureListener;

    public SlidingImagesPagerAdapter(Context context, Item item, DetailImageView.OnImageMeasuredListener measureListener, View.OnClickListener clickListener) {
        this.measureListener = measureListener;
        this.clickListener = clickListener;
        this.context = context;
        // Starting from an empty list means getCount's null check never applies after
        // construction.
        this.images = new ArrayList<>();
        if (item != null && item.getImages() != null)
            this.images.addAll(item.getImages());
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_detailed_image, collection, false);
        DetailImageView image = (DetailImageView) v.findViewById(R.id.image);
        // The listeners are shared by all pages, so the URL tag is what ties a callback's view to
        // a particular image.
        image.setOnImageMeasuredListener(measureListener);
        image.setOnClickListener(clickListener);
        // tag the view with its image URL
        image.setTag(R.id.image_tag, images.get(position));

        Glide.with(context.getApplicationContext())
                .load(images.get(position))
                .animate(R.anim.abc_fade_in)
                .into(image);
        // The inflated root, not the image view, is added and returned, so isViewFromObject and
        // destroyItem work with the root.
        collection.addView(v, 0);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
