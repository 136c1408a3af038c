/*
 * Shows comment messages in the collapsible block from CommonMessageView. Each Message.Comment
 * becomes a row with clickable mentions, a relative time, an @-prefixed author name and a round
 * avatar; rows are sorted newest first. Taps on the name or avatar are passed to the base class
 * listener, with the message kept on the view under R.id.view_metas.
 */
package com.obvafen.client.view.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.tool.DateTimeUtils;
import com.obvafen.client.tool.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommentsView extends CommonMessageView<Message> {
	
	/**
	 * One instance is shared by the name and avatar views of every row.
	 */
	private ClickListener clickListener = new ClickListener();
	
	/**
	 * Read when each row is built, so it has to be set before prepare or addItem creates the rows.
	 */
	private TextUtils.MentionClickableSpanCallback mentionListener;
	
	public CommentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setMentionListener(TextUtils.MentionClickableSpanCallback mentionListener) {
		this.mentionListener = mentionListener;
	}

	@Override
	protected View createView(Message item) {
		View v = null;
		// A null return makes the base class skip the item, as prepare and addItem add only
		// non-null views.
		if (item == null || !(item instanceof Message.Comment)) {
			return v;
		}
		v = LayoutInflater.from(getContext()).inflate(R.layout.item_details_comment, null);
		TextView username = (TextView) v.findViewById(R.id.username);
		ImageView image = (ImageView) v.findViewById(R.id.image);
		TextView comment = (TextView) v.findViewById(R.id.comment);
		String commentText = ((Message.Comment) item).getPayload(); 
		TextUtils.makeMentionLinksClickable(commentText, comment, mentionListener);
		((TextView) v.findViewById(R.id.time)).setText(DateTimeUtils.calculateTimeDiff(this.getContext(), item.getUpdatedDate()));
		// With no author, the name and picture keep whatever the layout shows.
		if (item.getAuthor() != null) {
			username.setText("@" + item.getAuthor().getName());
			showPicture(item.getAuthor().getProfilePicture(), image, true);
		} 
		// Stored under an id key so other tags are untouched and whoever handles the click can get
		// the message back from the clicked view.
		username.setTag(R.id.view_metas, item);
		image.setTag(R.id.view_metas, item);
		username.setOnClickListener(clickListener);
		image.setOnClickListener(clickListener);
 		return v;
	}
	
	@Override
	protected String getTitle(int count) {
		return String.format(getContext().getResources().getString(R.string.item_details_offers_comments), count);
	}	
	
	@Override
	public void sortItems(List<Message> items) {
		// Sorts the list in place; the list is the one passed to setItems, so the caller's order
		// changes too.
		if (items != null && items.size() != 0) {
			Collections.sort(items, new MessageComparator());
		}
	}

	private class ClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// The listener is the base class field; clicks are dropped while it is null.
			if (listener != null) {
				listener.onViewClicked(v);
			}
		}

	}
	
	private class MessageComparator implements Comparator<Message> {
	
		@Override
		public int compare(Message lhs, Message rhs) {
			if (lhs.getUpdatedDate() != null && rhs.getUpdatedDate() != null) {
				// Negated to put the newest first. Messages without a date go after those with
				// one.
				return -lhs.getUpdatedDate().compareTo(rhs.getUpdatedDate());
			}
			if (lhs.getUpdatedDate() != null) {
				return -1;
			}
			if (rhs.getUpdatedDate() != null) {
				return 1;
			}
			return 0;
		}
		
	}
}
