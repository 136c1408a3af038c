/*
 * Lays items out in content coordinates. recordItems gives each adapter position a column, top and
 * height just far enough to fill the screen. layoutVisibleItems attaches and positions the
 * children whose record overlaps the window from mScrollOffset to mScrollOffset plus the content
 * height. Scrolling changes only mScrollOffset and runs that placement again. Records grow as the
 * content scrolls down and are cleared when the data or the column width changes. Touch handling
 * turns drags into scrollContentBy calls, flings into Scroller steps in computeScroll, and taps
 * into item clicks, with edge glow at either end. Nothing shows until there is an adapter and a
 * laid-out width above zero.
 */
package com.obvafen.client.view.staggered;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EdgeEffect;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Vertically scrolling grid of adapter views in two columns of equal width. Each item goes into
 * the column that ends highest, so items of different heights stack without gaps. Only the items
 * on screen are attached; views that scroll away are recycled by view type. Children are kept in
 * adapter order, so getChildAt(0) is the first visible item.
 */
public class StaggeredGridView extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(StaggeredGridView parent, View view, int position, long id);
	}

	/**
	 * The inner width is split evenly; with an odd width the pixel left over stays unused, so 1001
	 * px gives columns of 500.
	 */
	private static final int COLUMN_COUNT = 2;
	private static final int INVALID_POSITION = -1;

	/**
	 * Where an item sits in the content: its column, and its top and height in content
	 * coordinates (0 is the top of the first row).
	 */
	private static class ItemRecord {
		/**
		 * 0 or 1, chosen as the column that ended highest when the item was recorded.
		 */
		int column;
		int top;
		int height;
	}

	private static class GridLayoutParams extends ViewGroup.LayoutParams {
		/**
		 * INVALID_POSITION while the view sits in the scrap; viewType picks the scrap list the
		 * view goes back to.
		 */
		int position = INVALID_POSITION;
		int viewType;

		GridLayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		GridLayoutParams(int width, int height) {
			super(width, height);
		}

		GridLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	private ListAdapter mAdapter;
	/**
	 * Only marks the data as changed and asks for layout; onLayout then throws all records away
	 * and binds again.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};
	private boolean mDataChanged;
	/**
	 * Adapter count at the last reset; it caps recording and is the total passed to the scroll
	 * listener.
	 */
	private int mItemCount;
	/**
	 * 0 until the first layout, which keeps populate and scrollContentBy from doing anything.
	 */
	private int mColumnWidth;

	/**
	 * Indexed by adapter position and always covering positions 0 to size-1 with no gaps, because
	 * recordItems appends in order and truncateRecords cuts only the tail.
	 */
	private final ArrayList<ItemRecord> mRecords = new ArrayList<ItemRecord>();
	/**
	 * Bottom of each column in content coordinates, counting recorded items only.
	 */
	private final int[] mColumnBottoms = new int[COLUMN_COUNT];
	/**
	 * Detached views by view type, offered to the adapter as convertView.
	 */
	private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();
	/** Views bound and measured while recording positions, waiting to be attached or recycled. */
	private final SparseArray<View> mMeasuredViews = new SparseArray<View>();

	/** How far the content is scrolled: the content offset shown at the top padding edge. */
	private int mScrollOffset;

	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
	private float mDownY;
	private float mLastTouchY;
	private boolean mBeingDragged;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Position of the pressed item that the selector is drawn over, or INVALID_POSITION.
	 */
	private int mMotionPosition = INVALID_POSITION;
	private final EdgeEffect mTopEdge;
	private final EdgeEffect mBottomEdge;

	private Drawable mSelector;
	private OnItemClickListener mOnItemClickListener;
	private OnScrollListener mOnScrollListener;

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mScroller = new Scroller(context);
		mTopEdge = new EdgeEffect(context);
		mBottomEdge = new EdgeEffect(context);
		setWillNotDraw(false);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		// Children go to the scrap and the scrap is then cleared, so no view of the old adapter
		// reaches the new one as convertView.
		recycleAllChildren();
		mScrapViews.clear();
		mRecords.clear();
		mScroller.forceFinished(true);
		mScrollOffset = 0;
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		// Records are rebuilt in the next onLayout.
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
		// Reports the current state to the new listener right away.
		invokeOnScroll();
	}

	/**
	 * Drawable drawn over an item while it is pressed, e.g. a state list with a pressed state.
	 */
	public void setDefaultSelector(int resId) {
		if (mSelector != null) {
			// Detaches the old drawable so it can no longer invalidate this view.
			mSelector.setCallback(null);
			unscheduleDrawable(mSelector);
		}
		mSelector = ContextCompat.getDrawable(getContext(), resId);
		if (mSelector != null) {
			mSelector.setCallback(this);
		}
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mSelector || super.verifyDrawable(who);
	}

	// ******************************** LAYOUT *******************************

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size the spec offers; children are measured in onLayout, against the column
		// width.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example: a 1080 px layout with 16 px padding on each side gives (1080 - 32) / 2 = 524.
		int columnWidth = Math.max(0, (r - l - getPaddingLeft() - getPaddingRight()) / COLUMN_COUNT);
		// New data or a new width makes every recorded height stale; otherwise only the attached
		// children are checked.
		if (mDataChanged || columnWidth != mColumnWidth) {
			mColumnWidth = columnWidth;
			resetRecords();
		} else {
			remeasureChildren();
		}
		populate();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new GridLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new GridLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new GridLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof GridLayoutParams;
	}

	private int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * The adapter may have changed without telling yet; never read past its current end.
	 */
	private int getUsableCount() {
		// mItemCount lags until the next layout, and the adapter may have shrunk meanwhile, so the
		// smaller of the two is used.
		return mAdapter == null ? 0 : Math.min(mItemCount, mAdapter.getCount());
	}

	private boolean allItemsRecorded() {
		// Once every usable item has a record, the content bottom is final and the scroll can be
		// clamped.
		return mRecords.size() >= getUsableCount();
	}

	private int getContentBottom() {
		int bottom = 0;
		for (int columnBottom : mColumnBottoms) {
			bottom = Math.max(bottom, columnBottom);
		}
		return bottom;
	}

	private int getMaxScrollOffset() {
		// Example: content bottom 3000 and content height 1800 give 1200; content shorter than the
		// screen gives 0.
		return Math.max(0, getContentBottom() - getContentHeight());
	}

	/**
	 * Forgets every position after data or width changes; the items are bound again by populate.
	 */
	private void resetRecords() {
		recycleAllChildren();
		mRecords.clear();
		for (int i = 0; i < COLUMN_COUNT; i++) {
			mColumnBottoms[i] = 0;
		}
		// Records are empty now, so populate binds from position 0.
		mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
		mDataChanged = false;
	}

	/**
	 * Children may have changed height since they were recorded (an image arrived); positions from
	 * the first changed one on are placed again.
	 */
	private void remeasureChildren() {
		int firstChanged = INVALID_POSITION;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			GridLayoutParams lp = (GridLayoutParams) child.getLayoutParams();
			// A child whose position has no record has nothing to compare with.
			if (lp.position >= mRecords.size()) {
				continue;
			}
			measureItem(child);
			// The lowest changed position wins: if children 5, 6 and 7 are attached and 6 and 7
			// changed height, records are cut back to 0 to 5.
			if (child.getMeasuredHeight() != mRecords.get(lp.position).height
					&& (firstChanged == INVALID_POSITION || lp.position < firstChanged)) {
				firstChanged = lp.position;
			}
		}
		if (firstChanged != INVALID_POSITION) {
			// populate then records again from the first changed position with the new heights.
			truncateRecords(firstChanged);
		}
	}

	private void truncateRecords(int count) {
		while (mRecords.size() > count) {
			mRecords.remove(mRecords.size() - 1);
		}
		for (int i = 0; i < COLUMN_COUNT; i++) {
			mColumnBottoms[i] = 0;
		}
		// Column bottoms are rebuilt from the records left; after truncateRecords(0) both are 0.
		for (ItemRecord record : mRecords) {
			mColumnBottoms[record.column] = Math.max(mColumnBottoms[record.column], record.top + record.height);
		}
	}

	private void populate() {
		// With no adapter or no width, nothing can be placed, so every child is dropped.
		if (mAdapter == null || mColumnWidth <= 0) {
			recycleAllChildren();
			invokeOnScroll();
			return;
		}
		int contentHeight = getContentHeight();
		// Records down to the bottom of the visible window.
		recordItems(mScrollOffset + contentHeight);
		// The maximum scroll is only known when all items are recorded; clamping then pulls the
		// offset back if the content got shorter, for example after items shrank.
		if (allItemsRecorded()) {
			mScrollOffset = Math.min(mScrollOffset, getMaxScrollOffset());
		}
		layoutVisibleItems();
		invokeOnScroll();
		invalidate();
	}

	/**
	 * Places items one after another into the column that ends highest until every column
	 * reaches the given content offset or the adapter runs out.
	 */
	private void recordItems(int untilOffset) {
		int count = getUsableCount();
		while (mRecords.size() < count) {
			// Ties go to the lower index, so item 0 goes to column 0 and item 1 to column 1.
			int column = 0;
			for (int i = 1; i < COLUMN_COUNT; i++) {
				if (mColumnBottoms[i] < mColumnBottoms[column]) {
					column = i;
				}
			}
			// When even the shortest column reaches the target, every column does. Example: target
			// 1800 with bottoms 1900 and 1750 puts the next item in column 1; with bottoms 1900
			// and 2050 recording stops.
			if (mColumnBottoms[column] >= untilOffset) {
				return;
			}
			int position = mRecords.size();
			View view = obtainView(position);
			if (view == null) {
				return;
			}
			measureItem(view);
			// An unattached view is kept so that layoutVisibleItems can attach it in this pass
			// instead of binding the position a second time.
			if (view.getParent() == null) {
				mMeasuredViews.put(position, view);
			}
			ItemRecord record = new ItemRecord();
			record.column = column;
			record.top = mColumnBottoms[column];
			record.height = view.getMeasuredHeight();
			mRecords.add(record);
			mColumnBottoms[column] = record.top + record.height;
		}
	}

	private boolean isVisible(ItemRecord record) {
		// Half-open overlap. Example: offset 1000 and content height 800: a record with top 1790
		// and height 50 is visible, top 1800 is not, and top 900 with height 100 is not, since it
		// ends at 1000.
		return record.top < mScrollOffset + getContentHeight() && record.top + record.height > mScrollOffset;
	}

	/**
	 * Detaches the items that left the screen, attaches the ones that came in, and positions them.
	 */
	private void layoutVisibleItems() {
		// Before attaching, so the views that left can be bound for the ones that came in.
		detachInvisibleChildren();

		int bottomLimit = mScrollOffset + getContentHeight();
		for (int position = 0; position < mRecords.size(); position++) {
			ItemRecord record = mRecords.get(position);
			if (record.top >= bottomLimit) {
				// Tops never decrease with the position, so nothing further down is visible.
				break;
			}
			if (!isVisible(record)) {
				continue;
			}
			// An attached child is reused without binding it again.
			View child = findChildForPosition(position);
			if (child == null) {
				child = obtainView(position);
				if (child == null) {
					break;
				}
				measureItem(child);
				attachChild(child, position);
				// A view from the scrap can be bound with a different height than the one
				// recorded.
				if (child.getMeasuredHeight() != record.height) {
					// Bound again with a different height: this and later items are placed anew.
					truncateRecords(position);
					recordItems(bottomLimit);
					// Stops when the new placement did not reach this position again, for example
					// because the adapter gave no view.
					if (position >= mRecords.size()) {
						break;
					}
					record = mRecords.get(position);
				}
			}
			// Example: column 1, column width 524, left padding 16 gives left 540; top padding 16,
			// record top 2000 and offset 1800 give top 216.
			int left = getPaddingLeft() + record.column * mColumnWidth;
			int top = getPaddingTop() + record.top - mScrollOffset;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		// Again, for items that a placement anew above moved off the screen.
		detachInvisibleChildren();

		// Views measured while recording but not attached go to the scrap, and the map is cleared
		// at the end of every pass.
		for (int i = 0; i < mMeasuredViews.size(); i++) {
			View view = mMeasuredViews.valueAt(i);
			if (view.getParent() == null) {
				addScrapView(view);
			}
		}
		mMeasuredViews.clear();
	}

	private void detachInvisibleChildren() {
		// Walks backwards, so removing a child does not shift the indices still to be checked.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			GridLayoutParams lp = (GridLayoutParams) child.getLayoutParams();
			if (lp.position >= mRecords.size() || !isVisible(mRecords.get(lp.position))) {
				removeViewInLayout(child);
				addScrapView(child);
			}
		}
	}

	private void measureItem(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int widthSpec = MeasureSpec.makeMeasureSpec(mColumnWidth, MeasureSpec.EXACTLY);
		// The width is always the column width. A fixed layout height is used exactly;
		// MATCH_PARENT and WRAP_CONTENT (both negative) measure unspecified, so the child takes
		// its natural height.
		int heightSpec = lp != null && lp.height >= 0
				? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	private View findChildForPosition(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (((GridLayoutParams) child.getLayoutParams()).position == position) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The attached or already measured view of the position, or one bound by the adapter from a
	 * recycled view of the same type.
	 */
	private View obtainView(int position) {
		View view = findChildForPosition(position);
		if (view != null) {
			return view;
		}
		// A measured view is handed out once and then leaves the map.
		view = mMeasuredViews.get(position);
		if (view != null) {
			mMeasuredViews.remove(position);
			return view;
		}
		int viewType = mAdapter.getItemViewType(position);
		View scrap = null;
		ArrayList<View> scraps = mScrapViews.get(viewType);
		if (scraps != null && !scraps.isEmpty()) {
			scrap = scraps.remove(scraps.size() - 1);
		}
		view = mAdapter.getView(position, scrap, this);
		if (view == null) {
			return null;
		}
		// The adapter made a new view instead of using the scrap one, so that view goes back to
		// the scrap.
		if (view != scrap && scrap != null) {
			addScrapView(scrap);
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		GridLayoutParams lp;
		if (params instanceof GridLayoutParams) {
			lp = (GridLayoutParams) params;
		} else {
			// Other layout params are converted so that position and viewType can be stored; with
			// none, the default is MATCH_PARENT by WRAP_CONTENT.
			lp = params == null ? (GridLayoutParams) generateDefaultLayoutParams() : new GridLayoutParams(params);
			view.setLayoutParams(lp);
		}
		lp.position = position;
		lp.viewType = viewType;
		return view;
	}

	private void attachChild(View child, int position) {
		// Keeps children sorted by position, which invokeOnScroll relies on to read the first
		// visible position from getChildAt(0).
		int index = 0;
		while (index < getChildCount()
				&& ((GridLayoutParams) getChildAt(index).getLayoutParams()).position < position) {
			index++;
		}
		// addViewInLayout does not request another layout, because this runs inside layout or
		// scrolling.
		addViewInLayout(child, index, child.getLayoutParams(), true);
	}

	private void addScrapView(View view) {
		GridLayoutParams lp = (GridLayoutParams) view.getLayoutParams();
		// IGNORE views are not kept for reuse.
		if (lp.viewType == AdapterView.ITEM_VIEW_TYPE_IGNORE) {
			return;
		}
		lp.position = INVALID_POSITION;
		ArrayList<View> scraps = mScrapViews.get(lp.viewType);
		if (scraps == null) {
			scraps = new ArrayList<View>();
			mScrapViews.put(lp.viewType, scraps);
		}
		scraps.add(view);
	}

	private void recycleAllChildren() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			removeViewInLayout(child);
			addScrapView(child);
		}
		// The pressed view is gone, so the selector has nothing to draw over.
		mMotionPosition = INVALID_POSITION;
	}

	// ******************************** SCROLLING *******************************

	/**
	 * Moves the content by dy pixels (positive scrolls towards the end). Returns the part of dy
	 * that could not be applied because an end was reached.
	 */
	private int scrollContentBy(int dy) {
		// Nothing can move, so the whole of dy is returned as unapplied.
		if (mAdapter == null || mColumnWidth <= 0) {
			return dy;
		}
		int target = mScrollOffset + dy;
		// Scrolling down first records enough items to fill the window at the target. Example:
		// offset 1000, dy 300 and content height 800 record down to 2100.
		if (dy > 0) {
			recordItems(target + getContentHeight());
			if (allItemsRecorded()) {
				target = Math.min(target, getMaxScrollOffset());
			}
		}
		// Scrolling up stops at the top.
		target = Math.max(0, target);
		int applied = target - mScrollOffset;
		if (applied != 0) {
			mScrollOffset = target;
			layoutVisibleItems();
			invokeOnScroll();
			invalidate();
		}
		// Example: offset 1150, maximum 1200 and dy 100 give target 1200; 50 is applied and 50 is
		// returned, which callers turn into edge glow.
		return dy - applied;
	}

	@Override
	public boolean canScrollVertically(int direction) {
		if (direction < 0) {
			return mScrollOffset > 0;
		}
		// While records don't reach the last item, more content is assumed below.
		return !allItemsRecorded() || mScrollOffset < getMaxScrollOffset();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// The Scroller tracks an absolute offset; only the difference from the current offset
			// is applied.
			int remaining = scrollContentBy(mScroller.getCurrY() - mScrollOffset);
			if (remaining != 0) {
				// Anything left over means the fling hit an end: the glow at that end absorbs the
				// speed and the fling stops.
				if (Build.VERSION.SDK_INT >= 14 && getOverScrollMode() != OVER_SCROLL_NEVER) {
					int velocity = (int) ScrollerCompatIcs.getCurrVelocity(mScroller);
					(remaining > 0 ? mBottomEdge : mTopEdge).onAbsorb(Math.abs(velocity));
				}
				mScroller.abortAnimation();
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			} else {
				// Keeps asking for frames until the Scroller finishes.
				ViewCompat.postInvalidateOnAnimation(this);
			}
		} else if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
			setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	private void fling(int velocityY) {
		// The Scroller starts at the current offset. The velocity is negated because a finger
		// moving up (negative velocity) scrolls toward the end. The huge maximum leaves the real
		// end to scrollContentBy, whose leftover stops the fling in computeScroll.
		mScroller.fling(0, mScrollOffset, 0, -velocityY, 0, 0, 0, Integer.MAX_VALUE / 2);
		setScrollState(OnScrollListener.SCROLL_STATE_FLING);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	private void setScrollState(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	private void invokeOnScroll() {
		if (mOnScrollListener != null) {
			// Children are kept in position order, so the first child holds the first visible
			// position.
			int first = getChildCount() > 0 ? ((GridLayoutParams) getChildAt(0).getLayoutParams()).position : 0;
			mOnScrollListener.onScroll(this, first, getChildCount(), mItemCount);
		}
	}

	// ******************************** TOUCH *******************************

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startGesture(ev);
				if (!mScroller.isFinished()) {
					// A touch during a fling stops it and takes the gesture.
					mScroller.abortAnimation();
					startDragging();
				}
				break;
			case MotionEvent.ACTION_MOVE: {
				trackVelocity(ev);
				int index = ev.findPointerIndex(mActivePointerId);
				// The index check covers an active pointer that is no longer in the event.
				if (index >= 0 && !mBeingDragged && Math.abs(ev.getY(index) - mDownY) > mTouchSlop) {
					mLastTouchY = ev.getY(index);
					startDragging();
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				onSecondaryPointerUp(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mBeingDragged = false;
				setPressedItem(INVALID_POSITION);
				recycleVelocityTracker();
				break;
			default:
				break;
		}
		// Returning true takes the rest of the gesture away from the children.
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// onInterceptTouchEvent may already have stopped a fling for this touch.
				boolean stopsFling = mBeingDragged || !mScroller.isFinished();
				startGesture(ev);
				if (stopsFling) {
					mScroller.abortAnimation();
					startDragging();
				} else {
					// A plain touch down marks the item under the finger as pressed, for the
					// selector and a later tap.
					setPressedItem(findPositionAt(ev.getX(), ev.getY()));
				}
				return true;
			}

			case MotionEvent.ACTION_POINTER_DOWN: {
				int index = ev.getActionIndex();
				// The new pointer takes over the drag, and mLastTouchY is reset so the content
				// does not jump.
				mActivePointerId = ev.getPointerId(index);
				mLastTouchY = ev.getY(index);
				return true;
			}

			case MotionEvent.ACTION_MOVE: {
				trackVelocity(ev);
				int index = ev.findPointerIndex(mActivePointerId);
				if (index < 0) {
					return true;
				}
				float y = ev.getY(index);
				if (!mBeingDragged && Math.abs(y - mDownY) > mTouchSlop) {
					mLastTouchY = y;
					startDragging();
				}
				if (mBeingDragged) {
					// Positive when the finger moves up, which scrolls toward the end. Example:
					// last 500 and y 480 give dy 20.
					int dy = (int) (mLastTouchY - y);
					if (dy != 0) {
						// Subtracting the whole-pixel dy instead of setting y keeps the fraction:
						// last 500 and y 479.6 give dy 20, and last becomes 480.
						mLastTouchY -= dy;
						int overscroll = scrollContentBy(dy);
						// The part that could not be scrolled pulls the glow at that end.
						pullEdge(overscroll);
					}
				}
				return true;
			}

			case MotionEvent.ACTION_POINTER_UP:
				onSecondaryPointerUp(ev);
				return true;

			case MotionEvent.ACTION_UP:
				if (mBeingDragged) {
					trackVelocity(ev);
					// Pixels per second, capped at the system's maximum fling speed.
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int velocity = (int) mVelocityTracker.getYVelocity(mActivePointerId);
					if (Math.abs(velocity) > mMinimumVelocity) {
						fling(velocity);
					} else {
						setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
					}
				} else if (mMotionPosition != INVALID_POSITION
						&& findPositionAt(ev.getX(), ev.getY()) == mMotionPosition) {
					performItemClick(mMotionPosition);
				}
				endGesture();
				return true;

			case MotionEvent.ACTION_CANCEL:
				if (mBeingDragged) {
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				}
				endGesture();
				return true;

			default:
				return true;
		}
	}

	private void startGesture(MotionEvent ev) {
		mActivePointerId = ev.getPointerId(0);
		mDownY = ev.getY();
		mLastTouchY = mDownY;
		mBeingDragged = false;
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void startDragging() {
		mBeingDragged = true;
		setPressedItem(INVALID_POSITION);
		// Keeps an outer scrolling parent from taking the drag away.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	}

	private void endGesture() {
		mBeingDragged = false;
		mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		setPressedItem(INVALID_POSITION);
		recycleVelocityTracker();
		mTopEdge.onRelease();
		mBottomEdge.onRelease();
		invalidate();
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		int index = ev.getActionIndex();
		if (ev.getPointerId(index) == mActivePointerId) {
			// With two pointers, the one not lifting takes over.
			int newIndex = index == 0 ? 1 : 0;
			mActivePointerId = ev.getPointerId(newIndex);
			mLastTouchY = ev.getY(newIndex);
			if (mVelocityTracker != null) {
				mVelocityTracker.clear();
			}
		}
	}

	private void pullEdge(int overscroll) {
		if (overscroll == 0 || getOverScrollMode() == OVER_SCROLL_NEVER) {
			return;
		}
		// The pull is a fraction of the view height: 30 px of overscroll on a 1500 px view pulls
		// 0.02.
		float distance = (float) Math.abs(overscroll) / Math.max(1, getHeight());
		(overscroll > 0 ? mBottomEdge : mTopEdge).onPull(distance);
		invalidate();
	}

	private int findPositionAt(float x, float y) {
		// Searched from the last child, the one drawn on top.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return ((GridLayoutParams) child.getLayoutParams()).position;
			}
		}
		return INVALID_POSITION;
	}

	private void setPressedItem(int position) {
		mMotionPosition = position;
		if (mSelector != null) {
			// The selector shows the pressed state only while an item is pressed.
			mSelector.setState(position == INVALID_POSITION ? EMPTY_STATE_SET : PRESSED_ENABLED_STATE_SET);
		}
		invalidate();
	}

	private void performItemClick(int position) {
		View child = findChildForPosition(position);
		if (mOnItemClickListener != null && child != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			// The id comes from the adapter for that position.
			mOnItemClickListener.onItemClick(this, child, position, mAdapter.getItemId(position));
		}
	}

	// ******************************** DRAWING *******************************

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, so the selector covers the pressed item.
		if (mSelector != null && mMotionPosition != INVALID_POSITION) {
			View child = findChildForPosition(mMotionPosition);
			if (child != null) {
				mSelector.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
				mSelector.draw(canvas);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		boolean needsInvalidate = false;
		if (!mTopEdge.isFinished()) {
			mTopEdge.setSize(width, height);
			needsInvalidate = mTopEdge.draw(canvas);
		}
		if (!mBottomEdge.isFinished()) {
			int restoreCount = canvas.save();
			// The translate and the rotation by 180 degrees flip the canvas so the bottom glow is
			// drawn at the bottom edge, pointing up.
			canvas.translate(-width, height);
			canvas.rotate(180, width, 0);
			mBottomEdge.setSize(width, height);
			needsInvalidate |= mBottomEdge.draw(canvas);
			canvas.restoreToCount(restoreCount);
		}
		if (needsInvalidate) {
			// Glow still animating asks for another frame.
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
}
