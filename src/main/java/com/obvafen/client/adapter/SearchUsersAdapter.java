/*
 * Shows DetailedUser entries in a RecyclerView, each row with a name, a round profile picture and
 * a follow button. The constructor reads the signed-in user's id once. onBindViewHolder fills a
 * row, tags its three views with the row's user and routes their clicks to this adapter. onClick
 * reads the tag back and hands the user to the SearchUserClickListener as either a follow click or
 * a profile click. The follow button is hidden for signed-out viewers and on the viewer's own row.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.tool.UserInfoManager;

import java.util.List;

public class SearchUsersAdapter extends RecyclerView.Adapter<SearchUsersAdapter.ViewHolder> implements View.OnClickListener {

    private Context context;
    private List<DetailedUser> list;
    private SearchUserClickListener listener;
    /**
     * Id of the signed-in user, read once in the constructor. It stays null if that lookup throws,
     * and then no row counts as the viewer's own.
     */
    private String profileId;


    public void setListener(SearchUserClickListener listener) {
        this.listener = listener;
    }

    /**
     * False whenever profileId is null or empty, even when userID is also null or empty.
     */
    private boolean isSameUser(String userID) {
        return !TextUtils.isEmpty(profileId) && profileId.equals(userID);
    }

    public interface SearchUserClickListener {
        void onFollowClick(View view, DetailedUser user);

        void onProfileClick(DetailedUser user);
    }

    public SearchUsersAdapter(Context context, List<DetailedUser> userList) {
        this.context = context;
        list = userList;

        // Any exception from this chain of calls, such as a null link, is printed and reported,
        // and construction still completes.
        try {
            this.profileId = UserInfoManager.getInstance(context).getUserProfile().getUser().getUserID();
        }catch (Exception ex){
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }

    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title)
        TextView name;
        @BindView(R.id.image)
        ImageView userPicture;
        @BindView(R.id.follow)
        ImageView followButton;


        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }


    }

    /**
     * Loads url as a center-cropped bitmap with a fade and shows it as a rounded drawable. For a
     * null or empty url it does nothing and leaves the view's current image.
     */
    public void showPicture(String url, final ImageView holder) {
        // show picture if picture URL is available
        if (url != null && url.length() > 0)
            Glide.with(context.getApplicationContext())
                    .load(url)
                    .asBitmap()
                    .centerCrop()
                    .animate(R.anim.abc_fade_in)
                    .into(new BitmapImageViewTarget(holder) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            // A radius equal to the full layout width is more than half of a
                            // bitmap cropped to that width, so the corners meet and a square
                            // picture becomes a circle. This relies on a fixed width, because
                            // MATCH_PARENT and WRAP_CONTENT are negative constants.
                            circularBitmapDrawable.setCornerRadius(holder.getLayoutParams().width);
                            holder.setImageDrawable(circularBitmapDrawable);
                        }
                    });
    }

    @Override
    public SearchUsersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommended_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchUsersAdapter.ViewHolder holder, int position) {

        // Read on every bind, so rebinding a row picks up sign-in changes for the follow button.
        boolean isLoggedIn = UserInfoManager.getInstance(context).hasAuth();

        // populate views
        DetailedUser user = list.get(position);
        holder.name.setText(user.getUsername());
        // The same user is tagged under R.id.view_metas on the name, follow button and picture, so
        // onClick can recover it from whichever view was tapped. Each bind overwrites the tag, so
        // a recycled holder never keeps an old user.
        holder.name.setTag(R.id.view_metas, user);
        holder.name.setOnClickListener(this);

        holder.followButton.setTag(R.id.view_metas, user);
        holder.followButton.setImageResource(user.isFollowing() ?
                R.drawable.btn_followed_new : R.drawable.btn_follow_new);
        // Gives the follow button a spoken state that matches its followed or not-followed image.
        holder.followButton.setContentDescription(user.isFollowing() ?
                context.getString(R.string.item_selected) : context.getString(R.string.item_unselected));
        // Visible only when the viewer is signed in and the row is not their own. Otherwise GONE,
        // so it takes no space.
        holder.followButton.setVisibility(isLoggedIn && !isSameUser(user.getUserID()) ? View.VISIBLE : View.GONE);
        holder.followButton.setOnClickListener(this);

        holder.userPicture.setTag(R.id.view_metas, user);
        holder.userPicture.setOnClickListener(this);

        if (user.getProfilePic() != null && user.getProfilePic().length() > 0)
            showPicture(user.getProfilePic(), holder.userPicture);
        else {
            // Cancels any Glide load still pending on this recycled view, so an earlier row's
            // picture cannot replace the placeholder.
            Glide.clear(holder.userPicture);
            holder.userPicture.setImageResource(R.drawable.profile_placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // Ignores the click when no listener is set or when the view has no DetailedUser tag.
        if (listener == null ||
                v.getTag(R.id.view_metas) == null ||
                !(v.getTag(R.id.view_metas) instanceof DetailedUser))
            return;

        DetailedUser user = (DetailedUser) v.getTag(R.id.view_metas);
        // Dispatches by view id. The follow button goes to onFollowClick together with the view,
        // the picture and the name both go to onProfileClick, and other ids are ignored.
        if (v.getId() == R.id.follow) {
            listener.onFollowClick(v, user);
        } else if (v.getId() == R.id.image ||
                v.getId() == R.id.title) {
            listener.onProfileClick(user);
        }
    }
}
