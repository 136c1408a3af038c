/*
 * An ArrayAdapter of Friend rows, each with a name, a rounded photo and a follow or following
 * button, plus a name filter that ignores case. It keeps two copied lists of its own. originalList
 * is the full set the filter searches. filteredList is what getCount and getItem serve, and the
 * filter replaces it. The three clickable views in a row share one listener and each carries the
 * friend's user under R.id.view_metas, so the listener can tell which row was tapped.
 */
package com.obvafen.client.adapter;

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
import com.obvafen.client.model.v2.Friend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FindFriendsAdapter extends ArrayAdapter<Friend> implements Filterable {

  protected static class ViewHolder {
    TextView userId;
    ImageView userPhoto;
    ImageView followPic;
  }

  private View.OnClickListener clickListener;
  private ItemFilter filter = new ItemFilter();
  private List<Friend> originalList;
  private List<Friend> filteredList;

  public FindFriendsAdapter(Context context, List<Friend> data) {
    super(context, 0, data);
    // Copies, so later changes to the caller's list do not shift rows until setData is called.
    originalList = new ArrayList<>(data);
    filteredList = new ArrayList<>(data);
  }

  /**
   * Replaces both lists, which also drops any filtered result shown before.
   */
  public void setData(List<Friend> friends) {
    originalList = new ArrayList<>(friends);
    filteredList = new ArrayList<>(friends);
    notifyDataSetChanged();
  }

  /**
   * Rebinds the visible rows without touching the lists; each button image is read again from its
   * user's isFollowing.
   */
  public void refreshAdapter() {
    notifyDataSetChanged();
  }

  public void setListener(View.OnClickListener listener) {
    clickListener = listener;
  }

  @Override public int getCount() {
    // Counts filteredList and not ArrayAdapter's own list, which these overrides do not read.
    return (null == filteredList) ? 0 : filteredList.size();
  }

  @Override public Friend getItem(int i) {
    return filteredList.get(i);
  }

  @Override public View getView(int i, View view, ViewGroup viewGroup) {

    if (view == null) {
      view = LayoutInflater.from(getContext())
          .inflate(R.layout.item_follow_friends, viewGroup, false);
      view.setTag(R.id.view_metas, createViewHolder(view));
    }

    Friend model = getItem(i);

    Object tag = view.getTag(R.id.view_metas);
    // If a view arrives with some other tag, a holder is built for this bind only and is not
    // stored.
    final ViewHolder holder = (tag instanceof ViewHolder) ? (ViewHolder) tag : createViewHolder(view);


    holder.userId.setText(model.getUser().getName());

    if (!TextUtils.isEmpty(model.getUser().getProfilePicture())) {

      Glide.with(getContext().getApplicationContext()).load(model.getUser().getProfilePicture())
          .asBitmap()
          .centerCrop()
          .placeholder(R.drawable.profile_placeholder)
          .animate(R.anim.abc_fade_in)
          .into(new BitmapImageViewTarget(holder.userPhoto) {
            @Override protected void setResource(Bitmap resource) {
              RoundedBitmapDrawable circularBitmapDrawable =
                  RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
              circularBitmapDrawable.setCornerRadius(holder.userPhoto.getLayoutParams().width);
              circularBitmapDrawable.setAntiAlias(true);
              holder.userPhoto.setImageDrawable(circularBitmapDrawable);
            }
          });
    } else {
      Glide.clear(holder.userPhoto);
      holder.userPhoto.setImageResource(R.drawable.profile_placeholder);
    }

    // All three views get the same user tag and listener on every bind, so a recycled row never
    // reports its previous friend.
    holder.followPic.setTag(R.id.view_metas, model.getUser());
    holder.followPic.setOnClickListener(clickListener);

    holder.userId.setOnClickListener(clickListener);
    holder.userId.setTag(R.id.view_metas, model.getUser());

    holder.userPhoto.setOnClickListener(clickListener);
    holder.userPhoto.setTag(R.id.view_metas, model.getUser());

    // Set on every bind because the follow state can differ from the recycled row's last user.
    holder.followPic.setImageResource(model.getUser().isFollowing() ? R.drawable.following_button
        : R.drawable.follow_button);

    return view;
  }

  protected ViewHolder createViewHolder(View v) {
    final ViewHolder holder = new ViewHolder();
    holder.userId = (TextView) v.findViewById(R.id.text_user_id);
    holder.userPhoto = (ImageView) v.findViewById(R.id.image_user_icon);
    holder.followPic = (ImageView) v.findViewById(R.id.image_follow);

    return holder;
  }

  @Override public Filter getFilter() {
    return filter;
  }

  private class ItemFilter extends Filter {

    /**
     * Filter runs this off the UI thread, so it searches a copy of originalList. Example: the
     * constraint "An" becomes "an", and the names Anna, Dan and Bob give Anna and Dan. An empty
     * constraint matches every name.
     */
    @Override protected Filter.FilterResults performFiltering(CharSequence constraint) {

      final String filterString = constraint.toString().toLowerCase(Locale.getDefault());

      FilterResults results = new FilterResults();

      // We implement here the filter logic
      final List<Friend> list = new ArrayList<>(originalList);
      int count = list.size();
      final ArrayList<Friend> nlist = new ArrayList<>(count);

      Friend filterableString;

      for (int i = 0; i < count; i++) {
        filterableString = list.get(i);
        if (filterableString.getUser()
            .getName()
            .toLowerCase(Locale.getDefault())
            .contains(filterString)) {
          nlist.add(filterableString);
        }
      }

      results.values = nlist;
      results.count = nlist.size();

      return results;
    }

    @Override protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

      // Now we have to inform the adapter about the new list filtered
      filteredList = (ArrayList<Friend>) results.values;
      // publishResults runs on the UI thread, so the list swap and the redraw both happen there.
      notifyDataSetChanged();
    }
  }
}
