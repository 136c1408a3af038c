/*
 * Loads the wish list from the web service into a staggered grid in pages of 30, fetching the next
 * page as the user scrolls near the end and starting again from offset zero on pull-to-refresh.
 * loadData sets isLoading and the loading indicators, and its callback passes each page to
 * setData. setData adds the items, advances itemOffset, clears the flags and switches between the
 * grid and the empty message. Like taps change the item at once and are undone if the request
 * fails, and sticky like events posted elsewhere update matching items while the fragment is
 * started.
 */
package com.obvafen.client.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.adapter.v2.DiscoverAdapter;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.event.ItemLikeStateChangedEvent;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.tool.SharingManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.staggered.OnScrollListener;
import com.obvafen.client.view.staggered.StaggeredGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyWishListFragment extends AbstractFragment implements
		OnScrollListener {

	/**
	 * How many items from the end of the list the last visible item may be before the next page is
	 * requested.
	 */
	private final static int LIST_ITEM_THRESHOLD = 3;

	private DiscoverAdapter adapter;

	private StaggeredGridView list;
	private View emptyMsgContainer;


	// PAGING
	private int itemOffset = 0;
	private boolean isLoading;
	private boolean hasMoreItems = true;

	private boolean isReadyForPull;

	private View smallLoadIndicator;

	private ItemMeta shareItem;

    /**
     * IDs of items whose like request has not yet answered; while an ID is here, further like taps
     * on that item are ignored.
     */
    private List<String> pendingLikesList = Collections.synchronizedList(new ArrayList<String>());

	public MyWishListFragment() {
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg,final  Bundle data) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_wish_list, vg, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		AppEventManager.getInstance().sendScreenEvent(getActivity(),
				R.string.screen_wishlist);
		// Sticky registration delivers the last posted like event at once, so changes made while
		// this fragment was stopped are still applied; onStop unregisters.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		adapter = new DiscoverAdapter(getActivity());
        adapter.setNotifyOnChange(false);
		// Automatic notification is off, so every change below calls notifyDataSetChanged itself.
		adapter.setListener(new ItemWishlistListController());

		actionBarTitle = getString( R.string.wishlist_screen_title);

		// Set up the list view
		list = (StaggeredGridView) view.findViewById(R.id.discover_grid_view);
		list.setAdapter(adapter);
		list.setOnScrollListener(this);
		list.setDefaultSelector(R.drawable.discover_item_background);

		emptyMsgContainer = view.findViewById(R.id.empty_list_msg_container);

		// Set up the pull to refresh layout
		pullToRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.pull_to_refresh_layout);
		if (pullToRefreshLayout != null) {
			pullToRefreshLayout.setOnRefreshListener(this);
			pullToRefreshLayout.setColorSchemeResources(
					android.R.color.holo_blue_bright,
					android.R.color.holo_green_light,
					android.R.color.holo_orange_light,
					android.R.color.holo_red_light);
		}

		smallLoadIndicator = view
				.findViewById(R.id.small_loading_indicator);

		loadData();
	}

	private void showEmptyMsg(boolean isVisible) {
		emptyMsgContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		list.setVisibility(isVisible ? View.GONE : View.VISIBLE);
	}

	private void showSmallLoadIndicator(boolean isVisible) {
		smallLoadIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private void loadData() {
		loadData( 0, true);
	}

	private void loadData(int offset, boolean useLoadAnimation) {

		int count = 30;
		isLoading = true;

		// Offset zero means a fresh load: paging state is reset and the grid cleared; any other
		// offset only shows the small indicator under the list.
		if (offset == 0) {
			// a fresh load starts paging from the beginning
			itemOffset = 0;
			hasMoreItems = true;

			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}

			// show only the animated loader, if specified
			showData(useLoadAnimation ? false : true);
			setLoading(useLoadAnimation);
		} else {
			// set the progress bar
			showSmallLoadIndicator(true);
		}

		// The second page, for example, is requested as Range(30, 30) once 30 items are held.
		Range range = new Range(offset, count);

		getWebService().wishList(range,
                new FragmentDataRequestCallback<List<ItemMeta>>(this, this) {

                    @Override
                    public void onRetryClicked() {
                        // A retry always reloads from the first page, not from the offset that
                        // failed.
                        loadData();
                    }

                    @Override
                    public void onHandledWebServiceResult(List<ItemMeta> profileItems) {
                        setData(profileItems);
                    }
                });
	}

	private void setData(List<ItemMeta> data) {
		// The first page is added as is; later pages are merged through addAllUnique.
		if (adapter.getCount() == 0) {
			adapter.addAll(data);
		} else {
			adapter.addAllUnique(data);
		}

		adapter.notifyDataSetChanged();

		// itemOffset grows by the number of items received, not by 30; a page of 12 items adds 12
		// and ends paging, and a full page of 30 keeps it on even if the next page turns out
		// empty.
		itemOffset += data.size();
		if (data.size() < 30) {
			hasMoreItems = false;
		}
		if (adapter.getCount() > 0) {
			showData(true);
		} else {
			showData(false);
		}

		if (pullToRefreshLayout != null) {
			pullToRefreshLayout.setRefreshing(false);
		}

		setLoading(false);
		if (pullToRefreshLayout != null) {
			pullToRefreshLayout.setRefreshing(false);
		}

		showSmallLoadIndicator(false);
		isLoading = false;
		// Run after the flags are cleared, so the empty message reflects the final adapter count.
		updateScreenState();
	}

	private void updateScreenState() {
		showEmptyMsg(adapter == null || adapter.getCount() == 0);
	}
	
	private void openItemDetails(ItemMeta item, Bundle args) {

		Bundle bundle = new Bundle();
		bundle.putString("bundle_item_id", item.getItemID());
		if (args != null) {
			// Caller arguments are added after the item ID, so they can replace that key.
			bundle.putAll(args);
		}
		ItemDetailActivity.openItemDetails(getActivity(), item.getItemID(), bundle);
	}

	// PAGING
	@Override
	public void onScrollStateChanged(StaggeredGridView view, int scrollState) {
	}

	@Override
	public void onScroll(StaggeredGridView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// track whether the list is scrolled to the top
		isReadyForPull = list.getChildCount() == 0
				|| (list.getChildAt(0).getTop() == 0);

		// paging
		if (!isLoading && hasMoreItems && visibleItemCount > 0) {
			// With 30 items, 8 visible and the first visible at 19, 22 <= 22 holds, so the page at
			// offset 30 is requested.
			if (totalItemCount - visibleItemCount <= firstVisibleItem
					+ LIST_ITEM_THRESHOLD) {
				// Set before the call so further scroll callbacks in the same pass cannot start a
				// second request.
				isLoading = true;
				loadData(itemOffset, true);
			}
		}
	}

	@Override
	public void onRefresh() {
		// No animated loader here, since the swipe spinner already shows progress.
		loadData(0, false);
	}
	
	
	public void onEvent(ItemLikeStateChangedEvent event) {

		if (event != null) {
			updateItemLikeState(event.itemId, event.isLiked);
		}

		// Removing the sticky event keeps the next registerSticky from delivering it again.
		EventBus.getDefault().removeStickyEvent(event);
	}
	
	private void updateItemLikeState(String itemId, boolean state) {

		// Nothing changes when the fragment is detached, the adapter is not built or the event has
		// no item ID.
		if (adapter != null && isAdded() && !TextUtils.isEmpty(itemId)) {

			boolean isUpdated = false;
			for (int i = 0; i < adapter.getCount(); i++) {

				ItemMeta item = adapter.getItem(i);

				// Only items whose liked state differs are touched, so a repeated event leaves
				// counts alone.
				if (item.getItemID().equals(itemId)
						&& (item.isLiked() != state)) {
					isUpdated = true;
					item.setLiked(state);

					int likeCount = item.getLikeCount();
					// The count rises by one when liked and falls by one when unliked, but never
					// below zero: a count of 0 stays 0.
					item.setLikeCount(likeCount + (state ? 1 : -(item.getLikeCount() == 0 ? 0 : 1)));
				}
			}

			if (isUpdated) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	

	/**
	 * Receives the grid cell actions from the adapter and routes them to navigation, sharing,
	 * likes and offers.
	 */
	private class ItemWishlistListController implements DiscoverAdapter.DiscoverAdapterListener {

		@Override
		public void onUserProfileClicked(ItemMeta item) {

			// No profile is opened without an activity, an item or a seller; the host must be a
			// NewMainActivity for the cast below.
			if (getActivity() == null || item == null) {
				return;
			}
            String sellerName, sellerId;
			if (item != null && item.getSeller() != null) {
				sellerId = item.getSeller().getUserID();
			} else {
				return;
			}
			
			if (item != null && item.getSeller() != null) {
				sellerName = item.getSeller().getName();
			} else {
				sellerName = "Unknown User";
			}
			((NewMainActivity) getActivity()).showUserProfile(sellerId, sellerName);
		}

		@Override
		public void onItemClicked(ItemMeta item, int position) {

			if (item != null) {
				openItemDetails(item, null);
			}
		}

		@Override
		public void onShareItem(ItemMeta item) {

			shareItem = item;
			
			if (shareItem != null) {
				SharingManager.getInstance().shareItemFromFragment(MyWishListFragment.this,
						"OTHER", shareItem);
			}
		}

		@Override
		public void onLikeClicked(View v, final ItemMeta item) {

            // The flip and count change happen before the request, and the tapped cell's icon and
            // count are updated directly, since the adapter is not notified on success.
            if (!pendingLikesList.contains(item.getItemID())) {
                pendingLikesList.add(item.getItemID());
                item.setLiked(!item.isLiked());
                item.setLikeCount(item.getLikeCount() + (!item.isLiked() ? -1 : 1));

                getWebService().setItemLikeState(item.getItemID(),
                        getApplication().getShareLike(), item.isLiked(),
                        new DataRequestCallback<Void>() {

                            // Frees the item for another tap once the request has answered, on
                            // success or failure.
                            private void setupClick() {
                                if (pendingLikesList != null) {
                                    pendingLikesList.remove(item.getItemID());
                                }
                            }

                            @Override
                            public void onWebServiceResult(Void result) {
                                setupClick();
                            }

                            @Override
                            public void onWebServiceException(Exception e) {
                                // On failure the liked flag is flipped back and the count moved
                                // the opposite way, then the whole grid is redrawn.
                                item.setLiked(!item.isLiked());
                                item.setLikeCount(item.getLikeCount() + (!item.isLiked() ? -1 : 1));
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                setupClick();
                            }
                        });

                ((ImageView) v.findViewById(R.id.like_icon))
                        .setImageResource(item.isLiked() ? R.drawable.heart_selected
                                : R.drawable.heart_normal);
                ((TextView) v.findViewById(R.id.like_count)).setText(String.valueOf(item.getLikeCount()));
            }
		}

		@Override
		public void onCommentsClicked(final ItemMeta item) {

			
			Bundle bundle = new Bundle();
			// This flag opens the detail screen ready to add a comment.
			bundle.putBoolean("bundle_item_add_comment", true);
			ItemDetailActivity.openItemDetails(getActivity(), item.getItemID(),bundle);
		}

		@Override
		public void onQuickBuyClicked(ItemMeta item) {

			
			// A one-time listener is set only when no offer exists yet; once an offer is made it
			// reloads the first page and removes itself.
			if (!item.isOfferMade() && getActivity() instanceof AbstractLoadingActivity) {
				((AbstractLoadingActivity) getActivity())
						.setMakeOfferListener(new AbstractLoadingActivity.MakeOfferListener() {

							@Override
							public void onOfferMade() {
								loadData(0, true);
								((AbstractLoadingActivity) getActivity())
										.setMakeOfferListener(null);
							}
						});
			}

			// open the bidding flow as an instant offer
			if (!item.isOfferMade()) {
				Bundle bundle = new Bundle();
				// The bidding flow opens as an instant offer under REQUEST_CODE_MAKE_OFFER.
				bundle.putBoolean("instant_offer", true);
				BiddingFlowActivity.openBiddingFlow("", item,
						getActivity(), bundle, BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER);
			}

		}
	}

}
