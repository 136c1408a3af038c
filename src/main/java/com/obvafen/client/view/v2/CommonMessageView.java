/*
 * Base for a collapsible block of message rows: the subclass builds one view per item and may sort
 * the items, and this class holds the rows in a container along with a "no comments" text and a
 * load-more area. setItems and setItem come first, then prepare sorts the list, builds the rows
 * and applies visibility; addItem puts a new item at the top. With showAll false and more items
 * than getMaxVisibleElementCount, only the first rows show and the load-more area appears. A click
 * on more expands the list, and when the Item has over five comments a later click opens
 * CommentsActivity; refresh resets that two-step state.
 */
package com.obvafen.client.view.v2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obvafen.client.R;
import com.obvafen.client.activity.CommentsActivity;
import com.obvafen.client.model.v2.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonMessageView<T> extends LinearLayout implements
		View.OnClickListener {

	public static final int MAX_IN_SCREEN_ELEMENT_COUNT = 5;
	/**
	 * Rows shown while collapsed; read through getMaxVisibleElementCount so subclasses can change
	 * it.
	 */
	private static final int MAX_VISIBLE_ELEMENT_COUNT = 3;
	private List<T> items;
	private boolean showAll;
	private View loadMoreCointainer;
	private ViewGroup itemContainer;
	private List<View> itemList;
	protected TextView messageNoComment;
	protected CommonMessageViewClickListener listener;
	private Button moreCommentsButton;
	private Item item;
	private boolean prepared;
	/**
	 * Set by the expanding click when the item has more than five comments, so the next click
	 * opens the full comments screen; refresh clears it.
	 */
	private boolean secondTime = false;

	public CommonMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		// init runs inside this constructor, before a subclass's field initializers, so an
		// overridden getResourse cannot rely on subclass fields.
		init();
	}

	public void setListener(CommonMessageViewClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps the caller's list itself; prepare sorts and reads that same list.
	 */
	public void setItems(List<T> items) {
		this.items = items;
	}

	public void addItem(T item) {
		if (items == null) {
			items = new ArrayList<T>();
		}
		// New items always go to the top, whatever order sortItems would give.
		items.add(0, item);
		if (itemContainer == null || itemList == null) {
			// Before any rows exist, prepare builds all rows, including the new one.
			prepare();
		} else {
			View view = createView(item);
			if (view != null) {
				itemContainer.addView(view, 0);
				itemList.add(0, view);
			}
			// For example, adding a fourth item to three sets showAll, so all four rows stay
			// visible instead of the new one hiding the last.
			if (items.size() > MAX_VISIBLE_ELEMENT_COUNT) {
				showAll = true;
			}
			updateItemsVisibility();
		}
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
		updateItemsVisibility();
	}

	public boolean isShowAll() {
		return showAll;
	}

	protected void init() {
		// The view ids looked up below have to exist in any layout a subclass returns.
		LayoutInflater.from(getContext()).inflate(getResourse(),
				this, true);
		loadMoreCointainer = findViewById(R.id.load_more_container);
		itemContainer = (ViewGroup) findViewById(R.id.messages_container);
		messageNoComment = (TextView) findViewById(R.id.txt_no_comments);
		moreCommentsButton = (Button) findViewById(R.id.more_comments_button);
	}

	protected int getResourse() {
		return R.layout.item_common_message_view;
	}
	
	protected int getMaxVisibleElementCount() {
		return MAX_VISIBLE_ELEMENT_COUNT;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.more_comments_button || v.getId() == R.id.load_more_container) {
			if (!secondTime) {
				if (item.getCommentsCount() > 5) {
					secondTime = true;
				}
				setShowAll(true);
			}else 
				if(secondTime){
					CommentsActivity.openCommentsWithItemId((Activity) getContext(), item);
				}
		}
	}

	/**
	 * Reads item.getCommentsCount(), so setItem has to be called before this runs. Example with
	 * five rows and showAll false: rows 0 to 2 are visible, rows 3 and 4 are GONE, and the
	 * load-more area shows the "more" text.
	 */
	private void updateItemsVisibility() {
		boolean shouldHideItems = !showAll && items != null
				&& items.size() > getMaxVisibleElementCount();
		loadMoreCointainer
				.setVisibility(shouldHideItems ? View.VISIBLE : View.GONE);
		loadMoreCointainer.setOnClickListener(this);
		moreCommentsButton.setOnClickListener(this);
		Button moreCommentsButton = (Button) loadMoreCointainer.findViewById(R.id.more_comments_button);
		// After the expanding click on an item with over five comments, the area stays visible
		// with the "see all" text, pointing to the full screen.
		if (!shouldHideItems && item.getCommentsCount() > 5 && secondTime) {
			loadMoreCointainer
			.setVisibility(View.VISIBLE);
			moreCommentsButton
					.setText(getContext().getString(R.string.see_all_comments));
		} else {
			moreCommentsButton
					.setText(getContext().getString(R.string.common_message_view_more));
		}
		if (itemList != null) {
			for (int i = 0; i < itemList.size(); i++) {
				itemList.get(i).setVisibility(
						shouldHideItems && i >= getMaxVisibleElementCount() ? View.GONE
								: View.VISIBLE);
			}
		}
	}

	public void prepare() {
		// A null list shows the no-comments text, but an empty list builds no rows and leaves that
		// text as it was.
		if (items == null) {
			messageNoComment.setVisibility(VISIBLE);
		} else {
			if (!prepared) {
				sortItems(items);
				itemContainer.removeAllViews();
				// Each prepare starts collapsed.
				showAll = false;
				itemList = new ArrayList<View>();
				for (T item : items) {
					View view = createView(item);
					// Skipped null views are not in itemList, so its indexes count built rows
					// only, and those indexes decide which rows hide.
					if (view != null) {
						itemContainer.addView(view);
						itemList.add(view);
					}
				}

				updateItemsVisibility();
			}
		}
	}
	
	/**
	 * A null or empty URL leaves the holder unchanged. Glide is given the application context, so
	 * the load is not bound to this view's Activity.
	 */
	public void showPicture(String url, final ImageView holder, boolean round) {
		if (url != null && url.length() > 0) {
			if (round) {
			Glide.with(getContext().getApplicationContext()).load(url)
				.asBitmap().centerCrop()
				.animate(R.anim.abc_fade_in).into(new BitmapImageViewTarget(holder) {
				
				    @Override
				    protected void setResource(Bitmap resource) {
				        RoundedBitmapDrawable circularBitmapDrawable =
				                RoundedBitmapDrawableFactory.create(CommonMessageView.this.getContext().getApplicationContext().getResources(), resource);
				        // The corner radius comes from the holder's layout width, and centerCrop
				        // has already cropped the bitmap to the holder's shape.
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

	/**
	 * Default keeps the given order; prepare calls it on the stored list before building rows.
	 */
	public void sortItems(List<T> items){
		
	}
	
	protected abstract View createView(T item);

	public void setItem(Item item) {
		this.item = item;
	}

	public void refresh(){
		// The next more click expands again instead of opening the comments screen.
		secondTime = false;
		updateItemsVisibility();
	}
	
	public interface CommonMessageViewClickListener {

		public void onViewClicked(View view);

	}

	protected abstract String getTitle(int count);
	
}
