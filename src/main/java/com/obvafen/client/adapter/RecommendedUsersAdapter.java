/*
 * Shows recommended users, each row with a name, item and follower counts, a round profile
 * picture, a follow button and a horizontal strip of sample items. Each row gets a nested
 * HorizontalPictureListAdapter for the strip, with this adapter as its click listener. Clicks on
 * the name, picture and follow button go straight to the caller's listener, with the user as the
 * view's view_metas tag. Clicks in the strip are passed on only when they carry a BasicItem, so a
 * listener can tell the two kinds apart by the tag's type.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.model.BasicItem;
import com.obvafen.client.model.RecommendedUser;

import java.util.List;

public class RecommendedUsersAdapter extends ArrayAdapter<RecommendedUser> implements View.OnClickListener {

    private View.OnClickListener clickListener;

    public RecommendedUsersAdapter(Context context, View.OnClickListener clickListener, List<RecommendedUser> objects) {
        // Resource id 0 is passed because getView inflates the row layout itself.
        super(context, 0, objects);
        this.clickListener = clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_recommended_users_group_child, parent, false);
            convertView.setTag(R.id.view_metas, createViewHolder(convertView));
        }
        ViewHolder holder;
        Object tag = convertView.getTag(R.id.view_metas);
        // A recycled view whose tag is not a holder gets a fresh holder, but it is not stored
        // back, so the view lookups repeat on that view's next use.
        if (tag instanceof ViewHolder) {
            holder = (ViewHolder) tag;
        }
        else {
            holder = createViewHolder(convertView);
        }

        RecommendedUser user = getItem(position);
        holder.name.setText(user.getName());
        holder.name.setTag(R.id.view_metas, user);
        holder.name.setOnClickListener(clickListener);

        // The format string receives the item count first and the follower count second.
        holder.count.setText(String.format(getContext().getString(R.string.recommendusers_count_text),
                user.getItemCount(), user.getFollowerCount()));

        holder.image.setTag(R.id.view_metas, user);
        holder.image.setOnClickListener(clickListener);
        // A separate final copy is needed because holder is assigned in two branches, so the
        // anonymous target below cannot capture it directly.
        final ViewHolder finalHolder = holder;
        Glide.with(getContext().getApplicationContext())
                .load(user.getProfilePicture())
                .asBitmap()
                .centerCrop()
                .animate(R.anim.abc_fade_in)
                .into(new BitmapImageViewTarget(holder.image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        // The corner radius is the view's layout width; for a fixed-size square
                        // view this exceeds half the side, so the corners meet and the
                        // centre-cropped bitmap is drawn as a circle.
                        circularBitmapDrawable.setCornerRadius(finalHolder.image.getLayoutParams().width);
                        circularBitmapDrawable.setAntiAlias(true);
                        finalHolder.image.setImageDrawable(circularBitmapDrawable);
                    }
                });

        holder.followBtn.setTag(R.id.view_metas, user);
        holder.followBtn.setOnClickListener(clickListener);
        holder.followBtn.setImageResource(user.isFollowing() ?
                R.drawable.following_button : R.drawable.follow_button);
        holder.followBtn.setContentDescription(user.isFollowing() ?
                getContext().getString(R.string.item_selected) : getContext().getString(R.string.item_unselected));

        // A new nested adapter is made on every bind, so the strip always shows the sample items
        // of the user bound now.
        HorizontalPictureListAdapter horizontalAdapter = new HorizontalPictureListAdapter(user.getSampleItems(),this, getContext());

        holder.itemsView.setAdapter(horizontalAdapter);
        holder.itemsView.setOnClickListener(this);

        return convertView;
    }

    private ViewHolder createViewHolder(View parent) {
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) parent.findViewById(R.id.username);
        holder.count = (TextView) parent.findViewById(R.id.count);
        holder.image = (ImageView) parent.findViewById(R.id.user_profile_pic);
        holder.followBtn = (ImageButton) parent.findViewById(R.id.follow);
        holder.itemsView = (RecyclerView) parent.findViewById(R.id.items_view);

        // The horizontal layout manager is set once, when the holder is made, not on each bind.
        LinearLayoutManager manager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        holder.itemsView.setLayoutManager(manager);

        return holder;
    }

    @Override
    public void onClick(View view) {
        // Views tagged with a RecommendedUser, or with no tag at all, such as the strip's
        // RecyclerView itself, are not forwarded.
        if(view != null && view.getTag(R.id.view_metas) != null
                && clickListener != null && view.getTag(R.id.view_metas) instanceof BasicItem) {
            clickListener.onClick(view);
        }
    }

    public static class ViewHolder {
        TextView name;
        TextView count;
        ImageView image;
        RecyclerView itemsView;
        ImageButton followBtn;
    }

}
