/*
 * Backs an @-mention autocomplete list for a comment field. Its Filter sends each non-blank query
 * to the web service on the filter's worker thread, removes the signed-in user from the returned
 * users, and swaps the results into the adapter. getView then draws each BasicUser as an "@name"
 * row with a round avatar. getItem returns only the user's name while getItemUser returns the
 * whole user, so callers choose which view of a row they need.
 */
package com.obvafen.client.adapter.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.UserInfoManager;

import java.util.List;

public class CommentFieldMentionAdapter extends ArrayAdapter<Object> implements Filterable {

    // Service
    private WebService webService;

    public CommentFieldMentionAdapter(Context context) {
        super(context, R.layout.item_comment_field_mention);
        webService = WebService.getInstance(getContext().getApplicationContext());
    }

    /**
     * Returns the user's name string instead of the BasicUser, so anything reading rows through
     * getItem gets plain text; use getItemUser for the full object at the same position.
     */
    @Override
    public Object getItem(int position) {
        return ((BasicUser) super.getItem(position)).getName();
    }

    public BasicUser getItemUser(int position) {
        return (BasicUser) super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            // On a miss, a row is inflated from the application context with no parent; otherwise
            // the recycled row is rebound in place.
            final LayoutInflater vi = LayoutInflater.from(getContext().getApplicationContext());
            v = vi.inflate(R.layout.item_comment_field_mention, null);

        }

        final TextView title = (TextView) v.findViewById(R.id.title);

        title.setText("@" + getItemUser(position).getName());

        final ImageView userPicture = (ImageView) v.findViewById(R.id.picture);

        // A recycled row may still have a pending avatar request, so the empty-picture branch
        // clears it before setting the placeholder; otherwise a late response could overwrite the
        // placeholder with another user's face.
        if (!TextUtils.isEmpty(getItemUser(position).getProfilePicture())) {

            Glide.with(getContext().getApplicationContext()).load(getItemUser(position).getProfilePicture())
                    .asBitmap().centerCrop().animate(R.anim.abc_fade_in)
                    .into(new BitmapImageViewTarget(userPicture) {
                        @Override
                        protected void setResource(Bitmap resource) {

                            final RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                    .create(getContext().getApplicationContext().getResources(), resource);
                            // The corner radius is the image view's layout width, which rounds the
                            // square crop into a circle-like avatar.
                            circularBitmapDrawable.setCornerRadius(userPicture.getLayoutParams().width);
                            circularBitmapDrawable.setAntiAlias(true);
                            userPicture.setImageDrawable(circularBitmapDrawable);

                        }
                    });

        } else {
            Glide.clear(userPicture);
            userPicture.setImageResource(R.drawable.profile_placeholder);
        }

        return v;

    }

    @Override
    public Filter getFilter() {

        final Filter nameFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // A null FilterResults is the "no change" signal: publishResults ignores it and
                // the list keeps its current rows.
                FilterResults filterResults = null;
                List<BasicUser> result;
                String constraintString = null;

                if (constraint == null) {
                    filterResults = null;
                } else {
                    constraintString = constraint.toString();
                }

                // TextUtils.isEmpty(null) is true, so a null constraint stops here before trim()
                // is reached. A blank query such as "   " trims to empty and also yields null
                // results, so no request is sent.
                if (TextUtils.isEmpty(constraint) || TextUtils.isEmpty(constraintString.trim())) {
                    filterResults = null;
                } else {

                    // Filter runs performFiltering off the UI thread, so this call waits for the
                    // list it returns; a null list leaves the current suggestions in place.
                    result = webService.getAutocompleteUsernameAsync(constraintString);

                    if (result == null) {
                        filterResults = null;
                    } else {

                        // Only the first entry matching the signed-in user is removed. For
                        // example, [ann, me, bob] becomes [ann, bob] with count 2.
                        final int currentUserIndex = getCurrentUserFromBasicUsers(result);

                        if (currentUserIndex >= 0) {
                            result.remove(currentUserIndex);
                        }

                        filterResults = new FilterResults();
                        filterResults.values = result;
                        filterResults.count = result.size();
                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                if (results != null && results.values != null) {

                    // The old rows are replaced wholesale rather than merged. An empty but
                    // non-null list clears the adapter and takes the notifyDataSetInvalidated
                    // branch.
                    clear();
                    addAll((List<BasicUser>) results.values);

                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }

                }

            }

        };

        return nameFilter;

    }

    /**
     * Walks the list in order and returns the position of the first user that UserInfoManager
     * reports as the current user, or -1 when none matches.
     */
    private int getCurrentUserFromBasicUsers(List<BasicUser> result) {

        int index = 0;

        for (final BasicUser user : result) {

            if (UserInfoManager.getInstance(getContext()).isSameUser(user.getUserID())) {
                return index;
            }

            index++;
        }

        return -1;
    }

}
