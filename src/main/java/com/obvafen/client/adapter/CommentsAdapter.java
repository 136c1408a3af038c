/*
 * Feeds a RecyclerView with comments kept in a LinkedList, one row per comment. Each row shows
 * text with clickable mentions, a relative time, the author name with "@" in front, and an avatar
 * loaded through Glide. The owning CommentsActivity serves three roles: the context, the click
 * listener for username and image, and the mention callback. Each mutator changes data and then
 * sends the notify call for the same positions, which keeps the RecyclerView in step. The username
 * and image views carry the bound comment as a tag under R.id.view_metas, so a click handler can
 * tell which comment was tapped.
 */
package com.obvafen.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.activity.CommentsActivity;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.tool.DateTimeUtils;
import com.obvafen.client.tool.TextUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

  /**
   * Public and mutable, so any outside change to it must be followed by the matching notify call,
   * or the rows go out of step with the list.
   */
  public LinkedList<Message.Comment> data = new LinkedList<>();
  private Context context;
  /**
   * Handed to each holder when it is created, so every holder reports to its own adapter's
   * activity.
   */
  private View.OnClickListener listener;
  /**
   * Passed to TextUtils when mention links are built for each comment's text.
   */
  private TextUtils.MentionClickableSpanCallback mentionListener;

  /**
   * The activity is stored in three roles, so it must implement both View.OnClickListener and the
   * mention callback.
   */
  public CommentsAdapter(CommentsActivity activity) {
    this.listener = activity;
    this.mentionListener = activity;
    this.context = activity;
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.comment) public TextView comment;
    @BindView(R.id.username) public TextView username;
    @BindView(R.id.image) public ImageView image;
    @BindView(R.id.time) public TextView time;
    private View.OnClickListener clickListener;

    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }

    /**
     * Butter Knife routes taps on username and image here; while clickListener is null the taps
     * are ignored.
     */
    @OnClick({R.id.username, R.id.image}) public void onClick(View view) {
      if (clickListener != null) {
        clickListener.onClick(view);
      }
    }
  }

  @Override public int getItemCount() {
    return data.size();
  }

  /**
   * The id is the position and not the comment, so after an insert or removal the same comment can
   * get a different id.
   */
  @Override public long getItemId(int i) {
    return i;
  }

  @Override public CommentsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.item_details_comment, viewGroup, false);
    ViewHolder holder = new ViewHolder(view);
    // Set after construction; only holders created here forward clicks.
    holder.clickListener = listener;
    return holder;
  }

  @Override public void onBindViewHolder(CommentsAdapter.ViewHolder holder, int position) {

    Message.Comment comment = data.get(position);

    if (comment != null) {
      String commentText = comment.getPayload();
      TextUtils.makeMentionLinksClickable(commentText, holder.comment, mentionListener);
      holder.time.setText(DateTimeUtils.calculateTimeDiff(context, comment.getUpdatedDate()));

      holder.username.setText("@" + comment.getAuthor().getName());

      showPicture(comment.getAuthor().getProfilePicture(), holder.image, true);

      // Both clickable views carry the comment, so the shared listener knows which row's author or
      // picture was tapped.
      holder.username.setTag(R.id.view_metas, comment);
      holder.image.setTag(R.id.view_metas, comment);
    }
  }

  public void add(Message.Comment message) {
    // Duplicates are found through Message.Comment equality; passing a null item sends insert down
    // its plain branch, even for an empty list where the size is 0.
    if (!data.contains(message)) insert(message, data.size(), null);
  }

  public void insert(Message.Comment message, int k, Item mItem) {

    //--// if k == 0 add to top of list, plus update item's comment counter.
    if (k == 0 && mItem != null) {
      // The top branch needs both k == 0 and a non-null item. With k 0 and a null item the else
      // branch still inserts at 0, but the item's comment count is not raised.
      data.addFirst(message);
      mItem.setCommentsCount(mItem.getCommentsCount() + 1);
      notifyItemInserted(k);

      //--// else add comment into list based on `k` position.
    } else {
      data.add(k, message);
      notifyItemInserted(k);
    }
  }

  /**
   * The int argument picks LinkedList's remove-by-index overload, so k is a position and not an
   * element.
   */
  public void remove(int k) {
    data.remove(k);
    notifyItemRemoved(k);
  }

  public void clear() {
    // The size is read before clearing, so the removed range covers every old row; for an empty
    // list this notifies a range of 0.
    int size = data.size();
    data.clear();
    notifyItemRangeRemoved(0, size);
  }

  /**
   * Skips entries that are not comments or are already present, and appends the rest. Example:
   * with 3 rows and an input of 4 messages, one a duplicate and one not a comment, 2 rows are
   * appended and the range notified is (3, 2).
   */
  public void addAll(List<Message> comments) {
    int size = data.size();
    int insertCount = 0;
    for (Message message : comments) {
      if (message instanceof Message.Comment) {
        if (!data.contains(message)) {
          data.add((Message.Comment) message);
          insertCount++;
        }
      }
    }
    notifyItemRangeInserted(size, insertCount);
  }

  /**
   * When bNew is set, the caller's list is reversed in place and each entry is put on top.
   * Example: [a, b, c] becomes [c, b, a], and inserting c, then b, then a at 0 gives [a, b, c,
   * ...old], so the original order is restored above the old rows. Each top insertion also raises
   * the item's comment count when the item is not null.
   */
  public void addAll(List<Message.Comment> comments, boolean bNew, Item item) {
    int size = data.size();
    int insertCount = 0;

    if (bNew) Collections.reverse(comments);

    for (Message.Comment message : comments) {
      if (!data.contains(message)) {
        if (bNew) insert(message, 0, item);
        else data.add(message);
        insertCount++;
      }
    }
    // insert() already notifies each top insertion
    if (!bNew) notifyItemRangeInserted(size, insertCount);
  }

  /**
   * Copies entries from the head of data. The check comes after the add, so the loop stops once
   * count reaches 6, which returns at most six comments.
   */
  public List<Message> getMostNewComments() {
    List<Message> list = new LinkedList<>();
    int count = 0;
    for (Message message : data) {
      list.add(message);
      ++count;
      if (count > 5) break;
    }
    return list;
  }

  /**
   * A null or empty url shows the placeholder. Loads are tied to the application context, so Glide
   * does not stop them with the activity lifecycle.
   */
  public void showPicture(String url, final ImageView holder, boolean isRounded) {
    if (url != null && url.length() > 0) {
      if (isRounded) {
        Glide.with(context.getApplicationContext()).load(url).asBitmap().centerCrop()
            .animate(R.anim.abc_fade_in).into(new BitmapImageViewTarget(holder) {
          @Override protected void setResource(Bitmap resource) {
            RoundedBitmapDrawable circularBitmapDrawable =
                RoundedBitmapDrawableFactory.create(context.getApplicationContext().getResources(),
                    resource);
            // The view's layout width is used as the corner radius of the rounded drawable.
            circularBitmapDrawable.setCornerRadius(holder.getLayoutParams().width);
            circularBitmapDrawable.setAntiAlias(true);
            holder.setImageDrawable(circularBitmapDrawable);
          }
        });
      } else {
        Glide.with(context.getApplicationContext())
            .load(url)
            .animate(R.anim.abc_fade_in)
            .into(holder);
      }
    } else {
      // Clearing cancels any earlier load still pending on a recycled view, so it cannot replace
      // the placeholder later.
      Glide.clear(holder);
      holder.setImageResource(R.drawable.profile_placeholder);
    }
  }
}
