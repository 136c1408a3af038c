/*
 * Shows one thumbnail per BasicItem in a RecyclerView and sends every tap to a single click
 * listener supplied by the caller. Binding loads the item's main image with the thumbnail suffix
 * appended, centre-cropped. It then tags the image view with the item, so the listener can tell
 * which item was tapped.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.adapter.holder.RecomendedUserListingHolder;
import com.obvafen.client.model.BasicItem;

import java.util.List;

public class HorizontalPictureListAdapter extends RecyclerView.Adapter<RecomendedUserListingHolder>{

    /**
     * Appended to the main image value, so a value of "abc" loads "abc_t".
     */
    private static final String THUMBNAIL_POSTFIX = "_t";
    private List<BasicItem> basicItems;
    private Context context;
    private View.OnClickListener clickListener;

    public HorizontalPictureListAdapter(List<BasicItem> basicItems, View.OnClickListener clickListener, Context context) {
        this.basicItems = basicItems;
        this.clickListener = clickListener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.basicItems.size();
    }

    @Override
    public RecomendedUserListingHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_horizontal_picture_list, null);
        return new RecomendedUserListingHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecomendedUserListingHolder holder, int position) {
        if (holder != null) {
            ImageView image = holder.image;
            image.setOnClickListener(clickListener);


            Glide.with(context.getApplicationContext()).load(basicItems.get(position).getMainImage() + THUMBNAIL_POSTFIX).centerCrop()
                    .animate(R.anim.abc_fade_in).into(image);
            // The listener reads this view_metas tag to find the tapped BasicItem.
            // RecommendedUsersAdapter.onClick forwards only clicks whose tag is a BasicItem.
            image.setTag(R.id.view_metas, basicItems.get(position));

        }
    }

}
