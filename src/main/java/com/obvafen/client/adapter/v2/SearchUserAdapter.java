/*
 * Shows users found by search, each with a name, a profile picture and a follow button. The
 * constructor reads the signed-in user's id once, and it is used to hide the follow button on that
 * user's own row. Authentication is also checked on every bind. Each clickable view carries its
 * DetailedUser under the R.id.view_metas tag, and onClick passes it on: the follow button goes to
 * onFollowClick, the name and picture go to onProfileClick. Pictures load through Glide and are
 * rounded, with a placeholder when no URL is set.
 */
package com.obvafen.client.adapter.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.tool.UserInfoManager;

import java.util.List;

public class SearchUserAdapter extends ArrayAdapter<DetailedUser> implements View.OnClickListener {
    private SearchUserClickListener listener;
    /**
     * Own user id; when null, isSameUser is false for every row and the follow button depends only
     * on authentication.
     */
    private String profileId;

    public interface SearchUserClickListener {
        void onFollowClick(View v, DetailedUser user);

        void onProfileClick(DetailedUser user);
    }

    public SearchUserAdapter(Context context, List<DetailedUser> objects) {
        super(context, R.layout.item_recommended_user, objects);
        try {
            profileId = UserInfoManager.getInstance(getContext()).getUserProfile().getUser().getUserID();
        } catch (Exception e) {
            // no logged-in profile available; profileId stays null
        }
    }

    public void setListener(SearchUserClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserInfoManager manager = UserInfoManager.getInstance(getContext());
        // Read on each bind, so signing in or out shows on the next redraw.
        boolean hasAuth = manager.hasAuth();
        DetailedUser user = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_recommended_user, null);
            convertView.setTag(R.id.view_metas, obtainHolder(convertView));
        }
        ViewHolder holder = obtainHolder(convertView);
        holder.name.setText(user.getUsername());
        holder.name.setTag(R.id.view_metas, user);
        holder.name.setOnClickListener(this);

        holder.followButton.setTag(R.id.view_metas, user);
        // The follow icon and its accessibility description both follow isFollowing.
        holder.followButton.setImageResource(user.isFollowing() ? R.drawable.btn_followed_new : R.drawable.btn_follow_new);
        holder.followButton.setContentDescription(user.isFollowing() ? getContext().getString(R.string.item_selected) : getContext().getString(R.string.item_unselected));
        // For example, an authenticated user sees no button on their own entry, and an
        // unauthenticated user sees no follow button on any row.
        holder.followButton.setVisibility(hasAuth && !isSameUser(user.getUserID()) ? View.VISIBLE : View.GONE);
        holder.followButton.setOnClickListener(this);

        holder.userPicture.setTag(R.id.view_metas, user);
        holder.userPicture.setOnClickListener(this);

        if (user.getProfilePic() != null && user.getProfilePic().length() > 0)
            showPicture(user.getProfilePic(), holder.userPicture, true);
        else {
            // Clearing Glide cancels a pending load from the row's earlier user before the
            // placeholder is set.
            Glide.clear(holder.userPicture);
            holder.userPicture.setImageResource(R.drawable.profile_placeholder);
        }

        return convertView;
    }


    /**
     * Requires a non-empty own id, so a missing or empty profileId never matches.
     */
    private boolean isSameUser(String id) {
        return (profileId != null && !profileId.isEmpty()) && profileId.equals(id);
    }

    /**
     * A null or empty url does nothing and leaves the current drawable in place; round selects the
     * bitmap path that wraps the result in a rounded drawable.
     */
    public void showPicture(String url, final ImageView holder, boolean round) {
        if (url != null && url.length() > 0) {

            if (round) {
                // asBitmap makes Glide deliver a Bitmap, which the overridden setResource wraps
                // before display.
                Glide.with(getContext().getApplicationContext()).load(url).asBitmap().centerCrop().animate(R.anim.abc_fade_in).into(new BitmapImageViewTarget(holder) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        // The corner radius is the view's layout width in pixels, for example a
                        // width of 96 gives a radius of 96.
                        circularBitmapDrawable.setCornerRadius(holder.getLayoutParams().width);
                        holder.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else
                Glide.with(getContext().getApplicationContext()).load(url).animate(R.anim.abc_fade_in).into(holder);
        }
    }

    /**
     * Returns the cached holder or looks up the views; it does not store a new holder, which
     * getView does for a newly inflated row.
     */
    private ViewHolder obtainHolder(View v) {
        final ViewHolder holder;
        if (v.getTag(R.id.view_metas) != null && v.getTag(R.id.view_metas) instanceof ViewHolder)
            holder = (ViewHolder)
                    v.getTag(R.id.view_metas);
        else {
            holder = new ViewHolder();
            holder.name = (TextView) v.findViewById(R.id.title);
            holder.userPicture = (ImageView) v.findViewById(R.id.image);
            holder.followButton = (ImageView) v.findViewById(R.id.follow);
        }
        return holder;
    }

    private static class ViewHolder {
        TextView name;
        ImageView userPicture;
        ImageView followButton;
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with a DetailedUser react. The follow button also passes the clicked
        // view, while the picture and name give the profile callback.
        if (listener != null && v.getTag(R.id.view_metas) != null && v.getTag(R.id.view_metas) instanceof DetailedUser) {
            final DetailedUser user = (DetailedUser) v.getTag(R.id.view_metas);
            if (v.getId() == R.id.follow)
                listener.onFollowClick(v, user);
            else if (v.getId() == R.id.image || v.getId() == R.id.title)
                listener.onProfileClick(user);
        }

    }
}
