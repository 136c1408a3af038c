/*
 * Displays a fixed list of ratings as feedback rows. Each row shows the author's name, comment,
 * relative time, star rating and picture. The constructor copies the given list into ratingList,
 * and getCount and getItem read only that copy. Each row's views are cached in a ViewHolder kept
 * in the view_metas tag. The adapter itself listens for clicks and reports username taps to a
 * FeedbackAdapterListener.
 */
package com.obvafen.client.adapter.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.model.v2.Rating;
import com.obvafen.client.tool.DateTimeUtils;
import com.obvafen.client.tool.Utils;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends ArrayAdapter<Rating> implements View.OnClickListener {

    /**
     * Listener
     */
    private FeedbackAdapterListener listener;

    /**
     * A separate copy of the constructor's list. Because getCount and getItem are overridden to
     * read it, changes made through the superclass's list methods don't alter what is displayed.
     */
    private List<Rating> ratingList;

    public FeedbackAdapter(Context context, String type, List<Rating> objects) {

        super(context, 0, objects);
        ratingList = new ArrayList<>();

        for (final Rating parse : objects) {
            ratingList.add(parse);
        }

    }

    public void setListener(FeedbackAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return ratingList.size();
    }

    @Override
    public Rating getItem(int position) {
        return ratingList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_feedback_v2, parent, false);

            // Caches the holder on the new row, so the call just below and every later rebind take
            // the tag branch of obtainHolder.
            convertView.setTag(R.id.view_metas, obtainHolder(convertView));

        }

        // Get the data item for this position
        final ViewHolder holder = obtainHolder(convertView);
        final Rating rating = getItem(position);

        holder.userName.setText("@" + rating.getMessage().getAuthor().getName());
        // The Rating is stored on the username view so onClick can find the author without a
        // position lookup.
        holder.userName.setTag(R.id.view_metas, rating);
        holder.userName.setOnClickListener(this);

        holder.comment.setText(rating.getMessage().getPayload().getComment());
        holder.time.setText(DateTimeUtils.calculateTimeDiff(getContext(), rating.getMessage().getUpdatedDate()));
        holder.ratingBar.setRating(rating.getMessage().getPayload().getRating());

        Utils.showPicture(getContext(), rating.getMessage().getAuthor().getProfilePicture(),
                holder.authorImage, R.drawable.profile_placeholder, true);

        return convertView;

    }

    private ViewHolder obtainHolder(View v) {

        final ViewHolder holder;

        // A holder is built from the row's child views only when the tag is missing or holds
        // something else; otherwise the cached holder is returned.
        if (v.getTag(R.id.view_metas) == null || !(v.getTag(R.id.view_metas) instanceof ViewHolder)) {

            holder = new ViewHolder();

            holder.authorImage = (ImageView) v.findViewById(R.id.author_image);
            holder.comment = (TextView) v.findViewById(R.id.comment);
            holder.time = (TextView) v.findViewById(R.id.time);
            holder.userName = (TextView) v.findViewById(R.id.username);
            holder.ratingBar = (RatingBar) v.findViewById(R.id.rating_bar);

        } else {
            holder = (ViewHolder) v.getTag(R.id.view_metas);
        }

        return holder;

    }

    @Override
    public void onClick(View v) {

        // Only views tagged with a Rating count, and of those only the username view. When no
        // listener is set, clicks are dropped.
        if (listener != null && v.getTag(R.id.view_metas) != null && v.getTag(R.id.view_metas) instanceof Rating) {

            final Rating rating = (Rating) v.getTag(R.id.view_metas);

            if (v.getId() == R.id.username) {
                listener.onUserClicked(rating.getMessage().getAuthor().getUserID(),
                        rating.getMessage().getAuthor().getName());
            }

        }

    }

    private static class ViewHolder {

        ImageView authorImage;

        TextView comment;

        TextView time;

        TextView userName;

        RatingBar ratingBar;

    }

    public interface FeedbackAdapterListener {

        void onUserClicked(String userId, String userName);

    }

}
