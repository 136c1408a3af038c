package com.obvafen.client.view.staggered;

/**
 * The listener interface for receiving onScroll events.
 * The class that is interested in processing a onScroll
 * event implements this interface, and the object created
 * with that class is registered with a component. When
 * the onScroll event occurs, that object's appropriate
 * method is invoked.
 */
public interface OnScrollListener {
	/** The Constant SCROLL_STATE_IDLE. */
	public static final int SCROLL_STATE_IDLE = 0;

	/**
	 * The scroll state indicating that the view is currently being
	 * adjusted by touch manipulation.
	 */
	public static final int SCROLL_STATE_TOUCH_SCROLL = 1;

	/** 
	 * The scroll state indicating that the view is currently using 
	 * momentum based scrolling. 
	 */
	public static final int SCROLL_STATE_FLING = 2;

	/**
	 * Callback method to be invoked while the view is being scrolled.
	 * 
	 * @param view the view
	 * @param firstVisibleItem the first visible item
	 * @param visibleItemCount the visible item count
	 * @param totalItemCount the total item count
	 */
	public void onScroll(StaggeredGridView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount);

	/**
	 * Callback method to be invoked on scroll state change.
	 * 
	 * @param view the view
	 * @param scrollState the scroll state
	 */
	public void onScrollStateChanged(StaggeredGridView view, int scrollState);
}
