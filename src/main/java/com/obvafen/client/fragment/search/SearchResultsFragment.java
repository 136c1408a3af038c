/*
 * Shows the results of a search run by the hosting SearchActivity, either as a two-column
 * staggered grid of items or as a list of users, chosen by the activity's search type. A
 * SearchListener is registered with the activity when the view is created and cleared when it is
 * destroyed. onStartLoading resets the screen, and each result callback replaces the adapter and
 * switches between the data and the empty message. When a shopping banner name is passed in the
 * arguments, a banner view is filled from ShoppingBannersManager, either at once or after a
 * download, and is used as a header above item results. Inner controller classes handle clicks on
 * items, likes, shares, quick buy, profiles and follow buttons.
 */
package com.obvafen.client.fragment.search;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.SearchActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.adapter.recycler.HeaderRecyclerDiscoverAdapter;
import com.obvafen.client.adapter.recycler.RecyclerDiscoverAdapter;
import com.obvafen.client.adapter.v2.DiscoverAdapter;
import com.obvafen.client.adapter.v2.SearchUserAdapter;
import com.obvafen.client.data.sugar.SearchAlertCompact;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.ShoppingBanner;
import com.obvafen.client.model.v2.SearchAlert;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.tool.SharingManager;
import com.obvafen.client.tool.ShoppingBannersManager;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.SearchAlertsView;
import com.obvafen.client.view.staggered.StaggeredGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResultsFragment extends AbstractFragment implements ShoppingBannersManager.ShoppingBannersListener {
	/**
	 * Argument key for the name of the shopping banner shown above item results. When the value is
	 * absent or empty, no banner view is built.
	 */
	public static final String BUNDLE_KEY_SHOPPING_BANNER_NAME = "banner_name";

	/**
	 * Holds the IDs of items whose like request is still running. A further tap on the same item
	 * is ignored until a callback removes the ID. The synchronized wrapper makes each single add,
	 * contains and remove call atomic.
	 */
	private List<String> pendingLikesList = Collections.synchronizedList(new ArrayList<String>());

	private StaggeredGridLayoutManager staggeredManager;
	private RecyclerView itemList;
	private ListView userList;
	private View noResultsContainer;

	private RecyclerDiscoverAdapter itemAdapter;
	private SearchUserAdapter userAdapter;

	private SearchAlertsView searchAlertsView;
	private SearchResultScreenController searchResultScreenController;
	private ItemSearchListController itemSearchListController;
	private UserSearchListController userSearchListController;
	private SearchListener searchListener;

	private ItemMeta shareItem;

	private String shoppingBannerName;
	/**
	 * Non-null only when a banner with the configured name was found, and a non-null value makes
	 * item results use the header adapter.
	 */
	private ShoppingBanner banner;

	private View bannerLayout;
	private ImageView image;
	private TextView title;
	private TextView label;

	public static SearchResultsFragment newInstance() {
		SearchResultsFragment fragment = new SearchResultsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			shoppingBannerName = getArguments().getString(BUNDLE_KEY_SHOPPING_BANNER_NAME);
		}
		// The controllers and the listener are created once per instance, before any view exists,
		// so the same objects are registered and later cleared.
		searchResultScreenController = new SearchResultScreenController();
		itemSearchListController = new ItemSearchListController();
		userSearchListController = new UserSearchListController();
		searchListener = new SearchListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.fragment_search_results, container, false);
		return parent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		itemList = (RecyclerView) view.findViewById(R.id.item_list);
		// Sets two columns scrolling vertically. A new manager is also installed for each item
		// result.
		staggeredManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		itemList.setLayoutManager(staggeredManager);
		itemList.setOnClickListener(searchResultScreenController);
		userList = (ListView) view.findViewById(R.id.user_list);
		noResultsContainer = view.findViewById(R.id.no_results_container);
		searchAlertsView = (SearchAlertsView) view.findViewById(R.id.search_alerts_view);
		searchAlertsView.setListener(new SearchAlertsViewListenerImpl());

		// search type 1 shows the item list, 2 the user list
		itemList.setVisibility(getSearchType() == 1 ? View.VISIBLE : View.GONE);
		userList.setVisibility(getSearchType() == 2 ? View.VISIBLE : View.GONE);
		View searchAlertsLink = view.findViewById(R.id.manage_search_alerts);

		if (searchAlertsLink != null) {
			searchAlertsLink.setOnClickListener(searchResultScreenController);
		}

		// Starts in the loading state with both adapters cleared before the listener is handed to
		// the activity.
		prepareForLoading();
		((SearchActivity) getActivity()).setSearchListener(searchListener);

		if (!TextUtils.isEmpty(shoppingBannerName)) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());

			// Inflated against itemList only for its layout parameters and not attached. It
			// reaches the screen only as the header of a HeaderRecyclerDiscoverAdapter.
			bannerLayout = inflater.inflate(R.layout.layout_shopping_banner, itemList, false);
			image = (ImageView) bannerLayout.findViewById(R.id.image);
			title = (TextView) bannerLayout.findViewById(R.id.title);
			label = (TextView) bannerLayout.findViewById(R.id.label);

			ShoppingBannersManager bannersManager = ShoppingBannersManager.getInstance(getActivity());

			// If banners are already cached, the named banner is looked up and the views are
			// filled now. Otherwise the fragment registers for the download callback and starts a
			// fetch. If the cache holds banners but none with this name, nothing is filled and no
			// fetch starts.
			if (bannersManager.getAllBanners().size() > 0) {
				banner = bannersManager.getBannerByName(shoppingBannerName);

				if (banner != null)
					onBannersDownloaded(bannersManager.getAllBanners());
			} else {
				bannersManager.registerBannersListener(this);
				bannersManager.fetchBanners();
			}
		}
	}

	/**
	 * Clears the listener set on the activity in onViewCreated and unregisters from the banner
	 * manager. The unregister call runs even when no registration was made.
	 */
	@Override
	public void onDestroyView() {
		((SearchActivity) getActivity()).setSearchListener(null);
		super.onDestroyView();
		ShoppingBannersManager.getInstance(getActivity()).unregisterBannersListener(this);
	}

	private int getSearchType() {
		return ((SearchActivity) getActivity()).getSearchType();
	}

	/**
	 * Returns the screen to loading: alerts hidden, the empty message hidden, both lists without
	 * an adapter, and data hidden. A null item adapter makes the next item result use setAdapter
	 * rather than swapAdapter.
	 */
	private void prepareForLoading() {
		searchAlertsView.hide();
		noResultsContainer.setVisibility(View.GONE);
		itemList.setAdapter(null);
		userList.setAdapter(null);
		showData(false);
		setLoading(true);
	}

	private void showEmptyMsg(boolean show) {
		noResultsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reports the tapped position counted from one, so position 0 is sent as "1".
	 */
	private void trackItemClick(int position) {
		AppEventManager.getInstance().createEvent(
				GoogleAnalyticsEvent.getEvent(R.string.analytics_category_bench_marking,
						R.string.analytics_action_tapped_item_entry, String.valueOf(position + 1), getActivity()));
	}

	/**
	 * Its item-click handler acts only when the grid's adapter is a DiscoverAdapter. It then opens
	 * the item's details and records an event with the category, the price as JSON, the title and
	 * a share URL formatted with the item ID.
	 */
	private class SearchResultScreenController implements View.OnClickListener, StaggeredGridView.OnItemClickListener {
		@Override
		public void onClick(View v) {
		}

		@Override
		public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
			if (parent.getAdapter() instanceof DiscoverAdapter) {
				DiscoverAdapter adapter = (DiscoverAdapter) parent.getAdapter();
				ItemMeta item = adapter.getItem(position);

				// getActivity returns null once the fragment is detached, and both the detail
				// screen and the event need an activity.
				if (item != null && getActivity() != null) {
					ItemDetailActivity.openItemDetails(getActivity(), item.getItemID());

					AppEvent event = AppEvent.createEvent(R.string.analytics_event_go_item, getActivity());
					event.addEventParameter("category", item.getCategory());
					event.addEventParameter("price", item.getPrice().toJson().toString());
					event.addEventParameter("title", item.getName());
					event.addEventParameter("shareURL", String.format(getString(R.string.item_details_share_url), item.getItemID()));

					AppEventManager.getInstance().createEvent(event);
				}
			}

		}

	}

	private class SearchListener implements SearchActivity.SearchListener {
		@Override
		public void onReceiveItemResult(List<ItemMeta> result) {
			setLoading(false);

			// Only a non-empty result replaces the adapter. For null or an empty list the adapter
			// is left as it was, and the empty message is shown instead.
			if (result != null && result.size() > 0) {
				itemList.setVisibility(View.VISIBLE);
				userList.setVisibility(View.GONE);

				// With a banner, the header adapter places bannerLayout before the items.
				if (banner != null) {
					itemAdapter = new HeaderRecyclerDiscoverAdapter(getActivity(), result);
					((HeaderRecyclerDiscoverAdapter) itemAdapter).addHeaderView(bannerLayout);
				} else {
					itemAdapter = new RecyclerDiscoverAdapter(getActivity(), result);
				}

				// A fresh layout manager is set for each result, so scroll state from the previous
				// result is not carried over.
				staggeredManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
				itemList.setLayoutManager(staggeredManager);
				itemAdapter.setListener(itemSearchListController);

				if (itemList.getAdapter() == null) {
					itemList.setAdapter(itemAdapter);
				} else {
					// Passing true to swapAdapter makes RecyclerView remove and recycle the old
					// views, because the new adapter, possibly with a header, may use other view
					// types.
					itemList.swapAdapter(itemAdapter, true);
				}
			}

			// Example: a list of 3 items shows the data and hides the message, while null or an
			// empty list hides the data and shows the message.
			showData(result != null && result.size() > 0);
			showEmptyMsg(result == null || result.size() == 0);
		}

		@Override
		public void onReceiveUserResult(List<DetailedUser> result) {
			setLoading(false);

			// Unlike item results, the two lists' visibility is left as onViewCreated set it.
			if (result != null && result.size() > 0) {
				userAdapter = new SearchUserAdapter(getActivity(), result);
				userAdapter.setListener(userSearchListController);
				userList.setAdapter(userAdapter);
			}

			showData(result != null && result.size() > 0);
			showEmptyMsg(result == null || result.size() == 0);
		}

		@Override
		public void onStartLoading() {
			prepareForLoading();
		}
	}

	private class ItemSearchListController implements DiscoverAdapter.DiscoverAdapterListener {

		@Override
		public void onUserProfileClicked(ItemMeta item) {
			if (getActivity() == null || item == null) {
				return;
			}

			// Without a seller, the profile opens with an empty ID and an empty name.
			String userID = "";
			if (item.getSeller() != null) {
				userID = item.getSeller().getUserID();
			}

			String name = "";
			if (item.getSeller() != null) {
				name = item.getSeller().getName();
			}
			ProfileActivity.openProfile(SearchResultsFragment.this.getActivity(), userID, name);
		}

		@Override
		public void onShareItem(ItemMeta item) {
			// The item is stored in shareItem even when it is null, but sharing starts only for a
			// non-null item.
			shareItem = item;
			if (shareItem != null) {
				SharingManager.getInstance().shareItemFromFragment(SearchResultsFragment.this, "OTHER", shareItem);
			}
		}

		@Override
		public void onItemClicked(ItemMeta item, int pos) {
			if (item != null && getActivity() != null) {
				ItemDetailActivity.openItemDetails(getActivity(), item.getItemID());
			}
			trackItemClick(pos);
		}

		/**
		 * Toggles the like at once and then tells the server the new state. Example: an unliked
		 * item with 4 likes becomes liked with 5 and the row is redrawn. If the request fails, the
		 * callback flips it back to unliked with 4 and redraws. The ID stays in pendingLikesList
		 * until either callback runs.
		 */
		@Override
		public void onLikeClicked(View v, final ItemMeta item) {
			if (!pendingLikesList.contains(item.getItemID())) {
				pendingLikesList.add(item.getItemID());
				item.setLiked(!item.isLiked());
				item.setLikeCount(item.getLikeCount() + (item.isLiked() ? 1 : -1));

				getWebService().setItemLikeState(item.getItemID(), getApplication().getShareLike(),
						item.isLiked(), new DataRequestCallback<Void>() {

							// Releases the item for further like taps, and it is called on both
							// success and failure.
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
								// Reverses the change with the same rule: flip the flag, then add
								// 1 if the item is now liked or subtract 1 if it is not.
								item.setLiked(!item.isLiked());
								item.setLikeCount(item.getLikeCount() + (item.isLiked() ? 1 : -1));
								((ImageView) v.findViewById(R.id.like_icon)).setImageResource(item.isLiked() ? R.drawable.heart_selected : R.drawable.heart_normal);
								((TextView) v.findViewById(R.id.like_count)).setText(String.valueOf(item.getLikeCount()));
								setupClick();
							}
						});

				((ImageView) v.findViewById(R.id.like_icon)).setImageResource(item.isLiked() ? R.drawable.heart_selected : R.drawable.heart_normal);
				((TextView) v.findViewById(R.id.like_count)).setText(String.valueOf(item.getLikeCount()));
			}
		}

		@Override
		public void onCommentsClicked(ItemMeta item) {
			// Opens the item details with bundle_item_add_comment set, then records the
			// go-comments event using the application context.
			Bundle b = new Bundle();
			b.putBoolean("bundle_item_add_comment", true);
			ItemDetailActivity.openItemDetails(getActivity(), item.getItemID(), b);
			AppEventManager.getInstance().createEvent(
					AppEvent.createEvent(R.string.analytics_event_go_comments, getActivity().getApplicationContext()));
		}

		@Override
		public void onQuickBuyClicked(ItemMeta item) {
			// The bidding flow starts with instant_offer set only when no offer has been made on
			// the item; otherwise the tap does nothing.
			if (!item.isOfferMade()) {
				Bundle b = new Bundle();
				b.putBoolean("instant_offer", true);
				BiddingFlowActivity.openBiddingFlow("", item, getActivity(), b, BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER);
			}
		}
	}

	private class UserSearchListController implements SearchUserAdapter.SearchUserClickListener {

		@Override
		public void onProfileClick(final DetailedUser user) {
			ProfileActivity.openProfile(getActivity(), user.getUserID(), user.getUsername());
			// After the profile opens, the search field is closed.
			closeSearchField();
		}

		@Override
		public void onFollowClick(final View v, final DetailedUser user) {
			if (user == null && v != null) {
				return;
			}

			// Taps on the button of the signed-in user's own profile are ignored.
			if (UserInfoManager.getInstance(getActivity()).isSameUser(user.getUserID())) {
				return;
			}

			// The follow state and the button image change before the request is sent. The
			// following count and the analytics event are updated right after sending, without
			// waiting for the response.
			user.setFollowing(!user.isFollowing());
			((ImageView) v).setImageResource(user.isFollowing() ? R.drawable.btn_followed_new : R.drawable.btn_follow_new);

			getWebService().setUserFollowingState(user.getUserID(), user.isFollowing(),
					new FragmentDataRequestCallback<Void>(SearchResultsFragment.this, SearchResultsFragment.this) {
						@Override
						public void onRetryClicked() {
							// Retry re-sends the user's current following state, not the state
							// captured at the first tap.
							getWebService().setUserFollowingState(user.getUserID(), user.isFollowing(), this);
						}

						@SuppressWarnings("synthetic-access")
						@Override
						public void onHandledWebServiceResult(Void result) {

						}
					});
			updateFollowingCount(user.isFollowing());
			AppEventManager.getInstance().createEvent(
					user.isFollowing() ? R.string.analytics_event_followed : R.string.analytics_event_unfollowed, getActivity());
		}
	}

	private class SearchAlertsViewListenerImpl implements SearchAlertsView.SearchAlertsViewListener {
		@Override
		public void onDonePressed() {
			searchAlertsView.hide();
		}

		@Override
		public void onDeletePressed(SearchAlert searchAlert) {
			// Deletes every locally stored compact alert whose search_alert_id matches. Any
			// exception is printed, and the deleted-alert event is still recorded.
			try {
				List<SearchAlertCompact> results = SearchAlertCompact.find(SearchAlertCompact.class,
						"search_alert_id=?", searchAlert.getSearchAlertID());
				if (results != null) {
					for (SearchAlertCompact searchCompat : results) {
						searchCompat.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			AppEventManager.getInstance().createEvent(
					AppEvent.createEvent(R.string.analytics_event_search_alert_deleted, getActivity()));
		}

		@Override
		public void onAlertCheckChanged(SearchAlert searchAlert, boolean isChecked) {
			// Only checking an alert is tracked; unchecking records nothing.
			if (isChecked) {
				AppEventManager.getInstance().createEvent(
						AppEvent.createEvent(R.string.analytics_event_search_alert_selected, getActivity()));
			}
		}

	}

	@Override
	public void onBannersDownloadFailed() {
		bannerLayout.setVisibility(View.GONE);
	}

	@Override
	public void onBannersDownloaded(List<ShoppingBanner> banners) {
		// Looks the banner up by name again rather than searching the list passed in. When it is
		// found, the image loads with a fade-in, an empty title or label hides that view, and a
		// non-empty title also becomes actionBarTitle.
		banner = ShoppingBannersManager.getInstance(getActivity()).getBannerByName(shoppingBannerName);

		if (banner != null) {
			Glide.with(getActivity().getApplicationContext())
					.load(banner.getImageUrl())
					.animate(R.anim.abc_fade_in)
					.into(image);

			if (TextUtils.isEmpty(banner.getTitle())) {
				title.setVisibility(View.GONE);
			} else {
				title.setText(banner.getTitle());
				actionBarTitle = banner.getTitle();
			}

			if (TextUtils.isEmpty(banner.getLabel())) {
				label.setVisibility(View.GONE);
			} else {
				label.setText(banner.getLabel());
			}
		}
	}
}
