/*
 * Pages through a list of ShoppingBanner entries, one inflated view per page with an image, an
 * optional label and an optional title. instantiateItem builds the page, adds it to the container
 * and returns the view itself as the page key. isViewFromObject matches that key and destroyItem
 * removes it. A click on a page reads its banner tag and forwards the banner to the listener. A
 * null list gives zero pages.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.model.ShoppingBanner;

import java.util.List;

public class ShoppingBannersPagerAdapter extends PagerAdapter implements View.OnClickListener {

    private Context context;
    private List<ShoppingBanner> bannersList;
    private OnShoppingBannerClickListener listener;

    public ShoppingBannersPagerAdapter(Context context, List<ShoppingBanner> items) {
        bannersList = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return bannersList != null ? bannersList.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_shopping_banner, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView label = (TextView) view.findViewById(R.id.label);
        TextView title = (TextView) view.findViewById(R.id.title);

        // If the lookup fails with an index or null error, the page is never added to the
        // container and gets no tag or click listener. The detached view is still returned as its
        // key.
        try {
            ShoppingBanner banner = bannersList.get(position);
            // A null or empty label or title hides its text view instead of showing blank text.
            if (TextUtils.isEmpty(banner.getLabel()))
                label.setVisibility(View.GONE);
            else
                label.setText(banner.getLabel());

            if (TextUtils.isEmpty(banner.getTitle()))
                title.setVisibility(View.GONE);
            else
                title.setText(banner.getTitle());

            Glide.with(context.getApplicationContext())
                    .load(banner.getImageUrl())
                    .animate(R.anim.abc_fade_in)
                    .into(image);

            container.addView(view, 0);
            // The tag lets the shared onClick find the page's banner without tracking positions.
            view.setTag(R.id.view_metas, banner);
            view.setOnClickListener(this);

        } catch (ArrayIndexOutOfBoundsException | NullPointerException ex) {

        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public interface OnShoppingBannerClickListener {
        void onShoppingBannerClicked(ShoppingBanner banner);
    }

    public OnShoppingBannerClickListener getListener() {
        return listener;
    }

    public void setListener(OnShoppingBannerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // instanceof is false for a null tag, so untagged views are ignored. With no listener set,
        // the click does nothing.
        if (view.getTag(R.id.view_metas) instanceof ShoppingBanner) {
            ShoppingBanner banner = (ShoppingBanner) view.getTag(R.id.view_metas);
            if (listener != null) {
                listener.onShoppingBannerClicked(banner);
            }
        }

    }
}
