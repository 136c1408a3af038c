/*
 * Lists social-network friends, each with an invite button whose state comes from a list of
 * invited network user IDs. Friends that already have an account get no button, not-yet-invited
 * friends get an enabled one, and invited friends get a disabled "invited" one. Clicks are handled
 * by the adapter: the invite button first records the ID through addInvited, which triggers a
 * redraw, and then notifies the callback; name and picture taps are only forwarded. Each row's
 * views are cached in a ViewHolder kept in the view_metas tag.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.model.v2.Friend;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsSocialAdapter extends ArrayAdapter<Friend> implements View.OnClickListener {

    /**
     * Network user IDs of the invited friends
     */
    private List<String> invitedList;

    /**
     * Callback
     */
    private InviteFriendsSocialAdapterCallback callback;

    public InviteFriendsSocialAdapter(Context context, List<Friend> list, List<Friend> invitedFriendsList) {

        super(context, 0, list);

        if (invitedFriendsList != null && invitedFriendsList.size() > 0) {

            invitedList = new ArrayList<>();

            for (final Friend friend : invitedFriendsList) {
                invitedList.add(friend.getNetworkUserID());
            }

        }

    }

    public void setListener(InviteFriendsSocialAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces the list reference without notifying, so the rows show the new state only on their
     * next redraw.
     */
    public void setInvited(List<String> invited) {
        this.invitedList = invited;
    }

    public void removeInvited(String networkUserID) {

        if (invitedList != null) {
            invitedList.remove(networkUserID);
            notifyDataSetChanged();
        }

    }

    public void addInvited(String networkUserID) {

        if (invitedList == null) {
            invitedList = new ArrayList<>();
        }

        // The contains check keeps IDs unique. The notify call runs even for a duplicate, so every
        // call triggers a redraw.
        if (!invitedList.contains(networkUserID)) {
            invitedList.add(networkUserID);
        }

        notifyDataSetChanged();

    }

    private boolean isInvited(String networkUserID) {
        return invitedList != null && invitedList.contains(networkUserID);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Friend friend = getItem(position);
        View v = convertView;

        if (v == null) {

            final LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_invite_friend_social, null);
            v.setTag(R.id.view_metas, obtainHolder(v));

        }

        final ViewHolder holder = obtainHolder(v);

        // A friend with an account gets the "user" text, but the button is hidden just below.
        // Otherwise the text depends on whether the friend's network ID is already in the invited
        // list.
        if (friend.hasUser()) {
            holder.inviteButton.setText(R.string.invite_friends_user);
        } else {
            holder.inviteButton.setText(isInvited(friend.getNetworkUserID())
                    ? R.string.invite_friends_invited
                    : R.string.invite_friends_invite);
        }

        holder.inviteButton.setVisibility(friend.hasUser() ? View.GONE : View.VISIBLE);
        // Enabled only for a friend with no account who has not been invited. After a tap,
        // addInvited redraws the list and this line disables the button.
        holder.inviteButton.setEnabled(!isInvited(friend.getNetworkUserID()) && !friend.hasUser());
        // The same Friend is tagged on the button, name and picture, and onClick tells them apart
        // by view ID.
        holder.inviteButton.setTag(R.id.view_metas, friend);
        holder.inviteButton.setOnClickListener(this);

        holder.name.setText(friend.getName());
        holder.name.setTag(R.id.view_metas, friend);
        holder.name.setOnClickListener(this);

        holder.userPicture.setTag(R.id.view_metas, friend);
        holder.userPicture.setOnClickListener(this);

        if (friend.hasUser() && friend.getUser().hasPicture()) {
            showPicture(friend.getUser().getProfilePicture(), holder.userPicture, true);
        } else {
            // Friends without an account, or with no picture, get their pending load cancelled and
            // the placeholder shown, so a recycled row doesn't keep the previous friend's image.
            Glide.clear(holder.userPicture);
            holder.userPicture.setImageResource(R.drawable.profile_placeholder);
        }

        return v;

    }

    /**
     * A null or empty URL returns without changing the view. With roundForm, the cropped bitmap is
     * shown with its corner radius set to the view's layout width; otherwise the image is loaded
     * as is.
     */
    public void showPicture(final String url, final ImageView holder, final boolean roundForm) {

        if (url != null && url.length() > 0) {

            if (roundForm) {

                Glide.with(getContext().getApplicationContext()).load(url)
                        .asBitmap().centerCrop().animate(R.anim.abc_fade_in)
                        .into(new BitmapImageViewTarget(holder) {

                            @Override
                            protected void setResource(Bitmap resource) {

                                final RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                        .create(getContext().getResources(), resource);
                                circularBitmapDrawable.setCornerRadius(holder.getLayoutParams().width);
                                circularBitmapDrawable.setAntiAlias(true);
                                holder.setImageDrawable(circularBitmapDrawable);

                            }

                        });

            } else {

                Glide.with(getContext().getApplicationContext()).load(url)
                        .animate(R.anim.abc_fade_in).into(holder);

            }

        }

    }

    @Override
    public void onClick(View v) {

        if (v.getTag(R.id.view_metas) != null && v.getTag(R.id.view_metas) instanceof Friend) {

            final Friend friend = (Friend) v.getTag(R.id.view_metas);

            // An invite tap records the ID before the callback runs, so the button is already
            // disabled when the callback is reached.
            if (v.getId() == R.id.invite) {

                addInvited(friend.getNetworkUserID());

                if (callback != null) {
                    callback.onUserInvitePressed(friend);
                }

            } else if (v.getId() == R.id.title || v.getId() == R.id.image) {

                if (callback != null) {
                    callback.onUserPressed(friend);
                }

            }

        }

    }

    private ViewHolder obtainHolder(View v) {

        final ViewHolder holder;

        // Returns the holder cached in the tag when there is one; otherwise builds one from the
        // row's title, image and invite views.
        if (v.getTag(R.id.view_metas) != null && v.getTag(R.id.view_metas) instanceof ViewHolder) {

            holder = (ViewHolder) v.getTag(R.id.view_metas);

        } else {

            holder = new ViewHolder();

            holder.name = (TextView) v.findViewById(R.id.title);
            holder.userPicture = (ImageView) v.findViewById(R.id.image);
            holder.inviteButton = (Button) v.findViewById(R.id.invite);
        }

        return holder;

    }

    private static class ViewHolder {
        TextView name;
        ImageView userPicture;
        Button inviteButton;
    }

    public interface InviteFriendsSocialAdapterCallback {

        void onUserInvitePressed(Friend friend);

        void onUserPressed(Friend friend);

    }
}
