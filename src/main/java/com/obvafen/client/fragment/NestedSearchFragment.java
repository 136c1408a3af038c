/*
 * Runs one search screen in either item mode or user mode, picked by a number in the fragment
 * arguments. filter(), onUpdateRequested() and onRefresh() all lead to search(), which sends the
 * matching web request; its callback stores the result list, and setData() builds a fresh adapter
 * and chooses between the list and the empty message. A search-alerts panel merges alerts stored
 * on the device with those returned by the server, and its delete and check actions create or
 * delete alerts on both sides. Like and follow taps update the UI before the server answers, and
 * sticky EventBus events keep like states in step while the fragment is started.
 */
package com.obvafen.client.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.adapter.v2.DiscoverAdapter;
import com.obvafen.client.adapter.v2.SearchUserAdapter;
import com.obvafen.client.data.sugar.SearchAlertCompact;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.event.ItemLikeStateChangedEvent;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.model.v2.SearchAlert;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.tool.SharingManager;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.SearchAlertsView;
import com.obvafen.client.view.staggered.StaggeredGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NestedSearchFragment extends AbstractFragment implements
		BaseActivity.Updatable, View.OnClickListener, AbstractFragment.PageUpdateListener,
		SearchUserAdapter.SearchUserClickListener,
		DiscoverAdapter.DiscoverAdapterListener,
		StaggeredGridView.OnItemClickListener {

	/**
	 * Argument key read in onCreate; its value is expected to be one of the two mode constants
	 * below.
	 */
	public static final String BUNDLE_KEY_FRAGMENT_NUMBER = "key_fragment_number";

	public static final int BUNDLE_KEY_ITEM_FRAGMENT = 0;

	public static final int BUNDLE_KEY_USER_FRAGMENT = 1;

	/**
	 * Current mode. Without arguments it stays 0, which is item mode.
	 */
	private int state;

	private ItemMeta shareItem;

	private StaggeredGridView itemList;

	private ListView userList;

	private String searchText;

	private List<ItemMeta> searchItemResult;

	private List<DetailedUser> searchUserResult;

	/**
	 * Ids of items whose like request has not yet answered. While an id is here, further like taps
	 * on that item are ignored; both callback paths remove it.
	 */
	private List<String> pendingLikesList = Collections
			.synchronizedList(new ArrayList<String>());
	
	private View noResultsContainer;
	
	private DiscoverAdapter itemAdapter;

	private SearchUserAdapter userAdapter;
	
	/**
	 * Makes searchItems use customFilter instead of building a plain "itemsearch" filter. It is
	 * set in onViewCreated and onUpdateRequested.
	 */
	private boolean searchFromAdvanced;

	private SearchAlertsView searchAlertsView;
	
	/**
	 * Both searches ask for one Range starting at 0 with this value as its second argument; there
	 * is no paging beyond it.
	 */
	private static final int MAX_COUNT = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			state = getArguments().getInt(BUNDLE_KEY_FRAGMENT_NUMBER);
			// A filter passed in the arguments is kept here, and onViewCreated later runs a search
			// with it.
			customFilter=(ItemsFilter) getArguments().getSerializable("bundle_key_custom_filter");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Sticky registration delivers the last posted ItemLikeStateChangedEvent at once, so like
		// changes made on other screens are applied on return. Unregistering in onStop limits
		// delivery to the started period.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any mode other than the item constant inflates the user layout.
		int layout = state == BUNDLE_KEY_ITEM_FRAGMENT ? R.layout.fragment_nested_search_item
				: R.layout.fragment_nested_search_user;
		return inflater.inflate(layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Neither view lookup is null-checked, so whichever layout is inflated must contain
		// item_list, user_list, no_results_container and search_alerts_view; only the list for the
		// current mode is then made visible.
		itemList = (StaggeredGridView) view
				.findViewById(R.id.item_list);
		itemList.setDefaultSelector(R.drawable.discover_item_background);
		itemList.setOnItemClickListener(this);
		userList = (ListView) view.findViewById(R.id.user_list);
		noResultsContainer = view.findViewById(R.id.no_results_container);
		searchAlertsView=(SearchAlertsView)view.findViewById(R.id.search_alerts_view);
		searchAlertsView.setListener(new SearchAlertsViewListenerImpl());
		itemList.setVisibility(state == BUNDLE_KEY_ITEM_FRAGMENT ? View.VISIBLE
				: View.GONE);
		userList.setVisibility(state == BUNDLE_KEY_USER_FRAGMENT ? View.VISIBLE
				: View.GONE);

		View searchAlerts=view.findViewById(R.id.manage_search_alerts);
		if(searchAlerts!=null){
			searchAlerts.setOnClickListener(this);
		}
		// The custom filter must carry a Search under the "search" modifier. Its string becomes
		// the query, and the search starts immediately.
		if(customFilter!=null){
			Search search=(Search)customFilter.getModifiers().get("search");
			searchText=search.getString();
			searchFromAdvanced=true;
			search();
		}
	}

	/**
	 * A successful delete needs no UI change. A failure shows a toast only while the fragment is
	 * still attached.
	 */
	private void deleteSearchAlert(String searchAlertId){
		getWebService().deleteSearchAlert(searchAlertId, new DataRequestCallback<Void>() {
			
			@Override
			public void onWebServiceResult(Void result) {
				
			}
			
			@Override
			public void onWebServiceException(Exception e) {
				if (isAdded()) {
					Utils.showToast(getActivity(), R.string.remoting_ws_request);
				}
			}
		});
	}
	
	public void filter(String text){
		searchText = text;
		search();
	}
	
	/**
	 * A mode matching neither constant runs no search.
	 */
	private void search() {
		if (state == BUNDLE_KEY_USER_FRAGMENT) {
			searchUsers();
		} else if (state == BUNDLE_KEY_ITEM_FRAGMENT) {
			searchItems();
		}
	}

	/**
	 * Hides the alerts panel, the empty message and the list, and shows loading until the callback
	 * calls setData.
	 */
	public void searchItems() {
		searchAlertsView.hide();
		noResultsContainer.setVisibility(View.GONE);
		showData(false);
		setLoading(true);

		Range range = new Range(0, MAX_COUNT);

		ItemsFilter filter = null;
		String country = Utils.getUserCountry(getActivity());
		// The custom filter's Search is changed in place, so the current searchText and the user
		// country replace or extend what it held before.
		if(customFilter!=null && searchFromAdvanced){
			filter=customFilter;
			((Search)filter.getModifiers().get("search")).addCountry(country);
			((Search)filter.getModifiers().get("search")).setString(searchText);
		}
		if(filter==null){
			filter = new ItemsFilter("itemsearch");
			filter.addModifier("search", buildSearch());
		}

		// Retry reruns the whole method. A result replaces searchItemResult before setData
		// redraws.
		getWebService().getItemMetas(filter, range, true, new FragmentDataRequestCallback<ItemMetaList>(this, this) {
			
			@Override
			public void onRetryClicked() {
				searchItems();
			}

			@Override
			public void onHandledWebServiceResult(ItemMetaList result) {
				searchItemResult = result.getItemMetas();
				setData();
			}
		});

		// The analytics event is logged when the request is sent, not when it succeeds.
		AppEventManager.getInstance().createEvent(
				AppEvent.createEvent(R.string.analytics_event_searched_item,
						getActivity()));
	}

	private void searchUsers() {
		searchAlertsView.hide();
		noResultsContainer.setVisibility(View.GONE);
		showData(false);
		setLoading(true);

		String country = Utils.getUserCountry(getActivity());
		// An empty query sends no request. setData then shows whatever searchUserResult still
		// holds, or the empty message if it holds nothing.
		if (TextUtils.isEmpty(searchText)) {
			setLoading(false);
			setData();
		} else {
			getWebService().findUsers(searchText, country, new Range(0, MAX_COUNT), true, new FragmentDataRequestCallback<List<DetailedUser>>(this, this) {

				@Override
				public void onRetryClicked() {
					showData(false);
					setLoading(true);
					searchUsers();
				}

				@Override
				public void onHandledWebServiceResult(List<DetailedUser> result) {
					searchUserResult = result;
					setData();
				}

				// A failure is turned into an empty result, so the user sees the empty message
				// rather than the base callback's error handling.
				@Override
				public void setError(Activity activity, Exception e) {
					onHandledWebServiceResult(new ArrayList<DetailedUser>());
				}
			});

			AppEventManager.getInstance().createEvent(
					AppEvent.createEvent(R.string.analytics_event_searched_user,
							getActivity()));
		}
	}

	/**
	 * The query string is set only when non-empty; the user country is always added.
	 */
	private Search buildSearch() {
		Search search = new Search();

		if (!TextUtils.isEmpty(searchText)) {
			search.setString(searchText);
		}

		String country = Utils.getUserCountry(getActivity());
		search.addCountry(country);

		return search;
	}
	
	
	public void onAlertPressed(){
		showSearchAlerts();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setTitle("");
	}

	/**
	 * Merges alerts into one map keyed by alert id, with a flag for whether the server also
	 * returned them. LinkedHashMap keeps local alerts first, then server-only ones in the order
	 * received. Example: local A,B and server B,C give A false, B true, C true. A matched id keeps
	 * its local SearchAlert object; only its flag changes.
	 */
	private void getSearchAlerts(){
		final Map<String,MapEntry<SearchAlert,Boolean>> localAlertsMap=new LinkedHashMap<>();
		List<SearchAlertCompact> localSearchList;
		try {
			localSearchList = SearchAlertCompact
					.listAll(SearchAlertCompact.class);
			if (localSearchList != null) {
				for (SearchAlert item : SearchAlertCompact
						.convertListTo(localSearchList)) {
					localAlertsMap.put(item.getSearchAlertID(), new MapEntry<SearchAlert, Boolean>(item,false));
				}
			}
		} catch (Exception e) {
			// A failed local read is only logged, leaving the map empty or partly filled, and the
			// server request still runs.
			e.printStackTrace();
		}

		getWebService().getSearchAlerts(new FragmentDataRequestCallback<List<SearchAlert>>(this, this) {

			// Retry does nothing here, so the panel waits for a later showSearchAlerts call.
			@Override
			public void onRetryClicked() {
			}

			@Override
			public void onHandledWebServiceResult(
					List<SearchAlert> result) {
				if (result != null && result.size() > 0) {
					for (SearchAlert item : result) {
						if (localAlertsMap.containsKey(
								item.getSearchAlertID())) {
							localAlertsMap.get(
									item.getSearchAlertID()).setValue(true);
						} else {
							localAlertsMap.put(
									item.getSearchAlertID(), new MapEntry<>(item,true));
						}
					}
				}
				setSearchAlerts(localAlertsMap);
			}
			
			// On error the panel shows only the local alerts, each flagged false.
			@Override
			public void setError(Activity activity, Exception e) {
				setSearchAlerts(localAlertsMap);
			}
		});
	}

	/**
	 * Converts the id-keyed map into the alert-to-flag map the view takes, keeping the merged
	 * order.
	 */
	private void setSearchAlerts(Map<String,MapEntry<SearchAlert,Boolean>> alertsMap) {
		Map<SearchAlert,Boolean> result=new LinkedHashMap<>();
		for(MapEntry<SearchAlert,Boolean> entry:alertsMap.values()){
			result.put(entry.getKey(),entry.getValue());
		}
		searchAlertsView.setData(result);
	}
	
	/**
	 * On success a local copy of the new alert is saved, so the next getSearchAlerts lists it.
	 * Retry resubmits the same filter after switching to the loading state.
	 */
	private void createSearchAlert(final ItemsFilter filter) {
		getWebService().createSearchAlert(filter, new FragmentDataRequestCallback<SearchAlert>(this, this) {

			@Override
			public void onRetryClicked() {
				showData(false);
				setLoading(true);
				createSearchAlert(filter);
			}

			@Override
			public void onHandledWebServiceResult(SearchAlert result) {
				if(result!=null){
					try {
						SearchAlertCompact.from(result).save();
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * The panel is shown before the alerts arrive; setSearchAlerts fills it when the request
	 * answers or fails.
	 */
	private void showSearchAlerts(){
		searchAlertsView.prepare();
		searchAlertsView.show();
		getSearchAlerts();
	}
	
	/**
	 * A new adapter is built on each non-empty result. On an empty result the old adapter stays
	 * attached but is hidden, and the list and empty message are always set to opposite
	 * visibility.
	 */
	private void setData() {
		setLoading(false);

		if (state == BUNDLE_KEY_USER_FRAGMENT) {
			if (searchUserResult != null && searchUserResult.size() > 0) {
				userAdapter = new SearchUserAdapter(getActivity(),
						searchUserResult);
				userAdapter.setListener(this);
				userList.setAdapter(userAdapter);
			}
			
			showData(searchUserResult != null && searchUserResult.size() > 0);
			showEmptyMsg(searchUserResult == null
					|| searchUserResult.size() == 0);
		} else if (state == BUNDLE_KEY_ITEM_FRAGMENT) {
			if (searchItemResult != null && searchItemResult.size() > 0) {
				// The adapter gets the application context rather than the activity.
				itemAdapter=new DiscoverAdapter(getActivity().getApplicationContext());
				itemAdapter.addAll(searchItemResult);
				itemAdapter.setListener(this);
				itemList.setAdapter(itemAdapter);
				itemAdapter.notifyDataSetChanged();
			}
			showData(searchItemResult != null && searchItemResult.size() > 0);
			showEmptyMsg(searchItemResult == null
					|| searchItemResult.size() == 0);
		}
	}

	private void showEmptyMsg(boolean show) {
		noResultsContainer.setVisibility(
				show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The pull-to-refresh spinner stops at once, and the loading state set by search() shows
	 * progress instead.
	 */
	@Override
	public void onRefresh() {
		pullToRefreshLayout.setRefreshing(false);
		search();
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.manage_search_alerts){
			showSearchAlerts();
		}
	}

	/**
	 * Filter from arguments or from onUpdateRequested. Null means the default "itemsearch" filter
	 * is used.
	 */
	private ItemsFilter customFilter;
	
	/**
	 * A null bundle clears customFilter while searchFromAdvanced stays true, so searchItems falls
	 * back to the default filter. The search runs only when attached and visible; otherwise the
	 * stored filter applies to the next search.
	 */
	@Override
	public void onUpdateRequested(Bundle bundle) {
		customFilter=bundle==null?null:(ItemsFilter) bundle.getSerializable("bundle_key_custom_filter");
		searchFromAdvanced=true;
		if (getActivity() != null && isVisible()) {
			search();
		}
	}
	
	/**
	 * Connects the alerts panel's buttons to the stored-alert and web-service calls above.
	 */
	private class SearchAlertsViewListenerImpl implements SearchAlertsView.SearchAlertsViewListener{

		@Override
		public void onDonePressed() {
			searchAlertsView.hide();
		}

		/**
		 * Removes every local row with this alert id, logging any failure, then asks the server to
		 * delete even if the local step failed.
		 */
		@Override
		public void onDeletePressed(SearchAlert searchAlert) {
			try {
				List<SearchAlertCompact> results=SearchAlertCompact.find(SearchAlertCompact.class, "search_alert_id=?", searchAlert.getSearchAlertID());
				if(results!=null){
					for(SearchAlertCompact searchCompat:results){
						searchCompat.delete();
					}
				}
			} catch (Exception e) {				
				e.printStackTrace();
			}
			deleteSearchAlert(searchAlert.getSearchAlertID());
			AppEventManager.getInstance().createEvent(
					AppEvent.createEvent(
							R.string.analytics_event_search_alert_deleted,
							getActivity()));
		}

		/**
		 * Unchecking deletes only on the server and leaves any local copy. Checking creates a new
		 * alert from the alert's filter, and createSearchAlert saves it locally on success.
		 */
		@Override
		public void onAlertCheckChanged(SearchAlert searchAlert,boolean isChecked) {
			if(!isChecked){
				deleteSearchAlert(searchAlert.getSearchAlertID());
			}
			else{
				createSearchAlert(searchAlert.getItemsFilter());
				AppEventManager.getInstance().createEvent(
						AppEvent.createEvent(
								R.string.analytics_event_search_alert_selected,
								getActivity()));
			}
		}
		
	}
	
	/**
	 * Map entry with a mutable value, so getSearchAlerts can flip an alert's server flag in place.
	 */
	private final class MapEntry<K, V> implements Map.Entry<K, V> {
		private final K key;

		private V value;

		public MapEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V object) {
			V oldValue = value;
			value = object;
			return oldValue;
		}
	}

	@Override
	public void onProfileClick(DetailedUser user) {
		// Opens the profile only from a BaseActivity host and with a non-null user, then closes
		// the search field.
		if (getActivity() != null && getActivity() instanceof BaseActivity) {
			if (user != null) {
				String userID = user.getUserID();
				String userName = user.getUsername();
				((BaseActivity) getActivity()).showUserProfile(userID, userName);
				closeSearchField();
			}
		}
	}

	/**
	 * Ignores null input and taps on the signed-in user's own row. The follow state, icon,
	 * description and follow count change before the server answers and are not reverted on
	 * failure.
	 */
	@Override
	public void onFollowClick(final View v,final DetailedUser user) {
		if (user == null || v == null) {
			return;
		}

		if (UserInfoManager.getInstance(getActivity()).isSameUser(user.getUserID())) {
			return;
		}

		user.setFollowing(!user.isFollowing());
		((ImageView) v).setImageResource(user.isFollowing() ? R.drawable.btn_followed_new
				: R.drawable.btn_follow_new);
		
		v.setContentDescription(user.isFollowing() ? getString(R.string.item_selected) : getString(R.string.item_unselected));

		getWebService().setUserFollowingState(user.getUserID(),
				user.isFollowing(), new FragmentDataRequestCallback<Void>(this, this) {
					
					@Override
					public void onRetryClicked() {
						// Retry sends the user's current follow state again, reusing this
						// callback.
						getWebService().setUserFollowingState(user.getUserID(), user.isFollowing(), this);
					}

					@Override
					public void onHandledWebServiceResult(Void result) {
					}
				});

		updateFollowingCount(user.isFollowing());

		AppEventManager.getInstance().createEvent(
				user.isFollowing() ? R.string.analytics_event_followed
						: R.string.analytics_event_unfollowed, getActivity());
	}

	@Override
	public void onItemClicked(ItemMeta item, int position) {
		//NOOP
	}

	/**
	 * Assumes the host is NewMainActivity. A missing seller opens the profile with empty id and
	 * name.
	 */
	@Override
	public void onUserProfileClicked(ItemMeta item) {
		if (getActivity() != null && item != null) {
			String userID = item != null && item.getSeller() != null ? item
					.getSeller().getUserID() : "";
			String userName = item != null && item.getSeller() != null ? item
					.getSeller().getName() : "";

			((NewMainActivity) getActivity()).showUserProfile(userID,
					userName);
		}
	}

	@Override
	public void onShareItem(ItemMeta item) {
		shareItem = item;

		if (shareItem != null) {
			SharingManager.getInstance().shareItemFromFragment(this, "OTHER", shareItem);
		}
	}

	/**
	 * A repeat tap while the item's request is pending is ignored. Otherwise the state and count
	 * flip and the row's views update right after the request is sent.
	 */
	@Override
	public void onLikeClicked(View v, final ItemMeta item) {
		if (!pendingLikesList.contains(item.getItemID())) {
			pendingLikesList.add(item.getItemID());
			
			item.setLiked(!item.isLiked());
			// Optimistic count, e.g. liking at 5 shows 6 and unliking at 6 shows 5. A failure
			// rolls it back.
			item.setLikeCount(item.getLikeCount() + (item.isLiked() ? 1 : -1));

			getWebService().setItemLikeState(item.getItemID(),
					getApplication().getShareLike(), item.isLiked(), new DataRequestCallback<Void>() {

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
							// Rollback flips the state back and recomputes the count, so liking at
							// 5 shows 6, and a failure returns it to 5. It redraws the same row
							// view that was tapped.
							item.setLiked(!item.isLiked());
							item.setLikeCount(item.getLikeCount() + (item.isLiked() ? 1 : -1));
							((ImageView) v.findViewById(R.id.like_icon)).setImageResource(item.isLiked() ? R.drawable.heart_selected : R.drawable.heart_normal);
							((TextView) v.findViewById(R.id.like_count)).setText(String.valueOf(item.getLikeCount()));
							setupClick();
						}
					});

			((ImageView) v.findViewById(R.id.like_icon))
					.setImageResource(item.isLiked() ? R.drawable.heart_selected
							: R.drawable.heart_normal);
			((TextView) v.findViewById(R.id.like_count)).setText(String
					.valueOf(item.getLikeCount()));
		}
	}

	@Override
	public void onCommentsClicked(ItemMeta item) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("bundle_item_add_comment", true);
		
		ItemDetailActivity.openItemDetails(getActivity(), item.getItemID(), bundle);
		AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_comments, getActivity().getApplicationContext()));
	}

	/**
	 * Opens the bidding flow as an instant offer only if the item has no offer yet.
	 */
	@Override
	public void onQuickBuyClicked(ItemMeta item) {
		if (!item.isOfferMade()) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("instant_offer", true);
			BiddingFlowActivity.openBiddingFlow("", item, getActivity(), bundle, BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER);
		}
	}

	/**
	 * Clicks only act when the grid's adapter is a DiscoverAdapter; the item then opens through
	 * NewMainActivity.
	 */
	@Override
	public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
		if (parent.getAdapter() instanceof DiscoverAdapter) {
			DiscoverAdapter adapter = (DiscoverAdapter) parent.getAdapter();
			ItemMeta item = adapter.getItem(position);
			if (item != null && getActivity()!=null) {
				((NewMainActivity) getActivity()).openItemDetails(item, null);
			}
		}
	}

	/**
	 * Removing the sticky event after handling stops it from being delivered again on the next
	 * registerSticky.
	 */
	public void onEvent(ItemLikeStateChangedEvent event) {
		if (event != null) {
			updateItemLikeState(event.itemId, event.isLiked);
		}
		
		EventBus.getDefault().removeStickyEvent(event);
	}
	
	/**
	 * Every adapter item with this id is updated, but only when its state differs. Liking adds 1;
	 * unliking subtracts 1 but not below zero, so 3 becomes 2 and 0 stays 0. The adapter is
	 * notified once, after the loop.
	 */
	private void updateItemLikeState(String itemId, boolean isLiked) {
		if (itemAdapter != null && isAdded() && !TextUtils.isEmpty(itemId)) {
			boolean dataChanged = false;
			
			for (int i = 0; i < itemAdapter.getCount(); i ++) {
				ItemMeta item = itemAdapter.getItem(i);
				
				if (item.getItemID().equals(itemId)) {
					if (item.isLiked() != isLiked) {
						item.setLiked(isLiked);
						item.setLikeCount(item.getLikeCount() + (isLiked ? 1 : item.getLikeCount() == 0 ? 0 : -1));
						dataChanged = true;
					}
				}
			}
			
			if (dataChanged) {
				itemAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Logs a search-category analytics event whose action depends on the mode, with the query as
	 * its label.
	 */
	private void trackSearchEvent(String searchQuery) {
		AppEventManager.getInstance().createEvent(
				GoogleAnalyticsEvent.getEvent(R.string.analytics_category_search,
						(state == BUNDLE_KEY_ITEM_FRAGMENT) ? R.string.analytics_action_search_item : R.string.analytics_action_search_user,
								searchQuery, getActivity()));
	}
}
