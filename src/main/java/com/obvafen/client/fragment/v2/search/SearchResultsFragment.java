/*
 * Shows search results in a two-column staggered grid that the host NewSearchActivity fills page
 * by page, with an optional shopping banner header chosen by the name passed in the arguments. The
 * host pushes results, list clears and load starts through the inner SearchListener registered in
 * onViewCreated, while onMoreAsked asks the host, through HostActivityListenerProducts, for the
 * next page at the running offset. Items live in one shared list that every adapter built here
 * wraps, so swapping adapters keeps the loaded results. Row taps, likes, shares, comments and
 * quick-buy go through ItemSearchListController, and the banner header is added either at once
 * from cached banners or later from onBannersDownloaded.
 */
package com.obvafen.client.fragment.v2.search;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.obvafen.client.R;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.NewSearchActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.adapter.recycler.HeaderRecyclerDiscoverAdapter;
import com.obvafen.client.adapter.recycler.RecyclerDiscoverAdapter;
import com.obvafen.client.adapter.v2.DiscoverAdapter;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.ShoppingBanner;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.SharingManager;
import com.obvafen.client.tool.ShoppingBannersManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.staggered.StaggeredGridView;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SearchResultsFragment extends AbstractFragment implements ShoppingBannersManager.ShoppingBannersListener,
																	   OnMoreListener, SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Argument key whose string names the shopping banner to show above the results; when it is
	 * absent or empty, no banner header is built.
	 */
	public static final String BUNDLE_KEY_SHOPPING_BANNER_NAME = "banner_name";
	
	private ItemSearchListController itemSearchListController;
	
	/**
	 * Item IDs whose like request is still in flight; a second tap on the same item is ignored
	 * until its request finishes. The Collections.synchronizedList wrapper makes each single add,
	 * remove and contains call synchronized.
	 */
	private List<String> pendingLikesList = Collections.synchronizedList(new ArrayList<String>());
	
	private HostActivityListenerProducts hostActivityListener;
	
	private ItemMeta shareItem;
	
	private View noResultsContainer;
	
	private String shoppingBannerName;
	/**
	 * Result list shared by reference with every adapter this fragment creates; it is appended to
	 * and cleared in place, and then the adapter is notified.
	 */
	private List<ItemMeta> items;
	
	private StaggeredGridLayoutManager staggeredManager;
	private SearchResultScreenController searchResultScreenController;
	private SuperRecyclerView itemList;
	private View bannerLayout;
	private ImageView image;
	private TextView title;
	
	private TextView label;
	
	/**
	 * Number of items received since the last clear; it is passed to the host as the paging
	 * position of the next request.
	 */
	private int offset = 0;
    
    private ShoppingBanner banner;
    
    private SearchListener searchListener;
    private RecyclerDiscoverAdapter itemAdapter;
    
    
    public static SearchResultsFragment newInstance() {
		
		final SearchResultsFragment fragment = new SearchResultsFragment();
		return fragment;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(getArguments() != null) {
            shoppingBannerName = getArguments().getString(BUNDLE_KEY_SHOPPING_BANNER_NAME);
        }
        
        items = new LinkedList<>();
        searchResultScreenController = new SearchResultScreenController();
        itemSearchListController = new ItemSearchListController();
        searchListener = new SearchListener();
        offset = 0;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View parentView = inflater.inflate(R.layout.fragment_new_search_results, container, false);
        return parentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
        itemList = (SuperRecyclerView) view.findViewById(R.id.item_list);
        // Two columns laid out vertically; the manager is kept so that clearList can scroll it
        // back to the top.
        staggeredManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        itemList.setLayoutManager(staggeredManager);
        itemList.setOnClickListener(searchResultScreenController);
        noResultsContainer = view.findViewById(R.id.no_results_container);
        
        // The list is visible at the start only when the host reports search type 1; otherwise it
        // is shown once results arrive in onReceiveItemResult.
        itemList.setVisibility((getSearchType() == 1) ? View.VISIBLE : View.GONE);
        itemList.setRefreshingColorResources(android.R.color.holo_orange_light, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_red_light);
        
		// Registers onMoreAsked for when scrolling nears the end of the list; 5 is the item
		// threshold handed to SuperRecyclerView.
		itemList.setupMoreListener(SearchResultsFragment.this, 5);
        
        // Uses noResultsContainer and items, set just above and in onCreate, so it has to run
        // after them.
        prepareForLoading();
        
        ((NewSearchActivity) getActivity()).setSearchListener(searchListener);
		
        // The header views are inflated only when a banner name was given, so bannerLayout, image,
        // title and label stay null otherwise.
        if((!TextUtils.isEmpty(shoppingBannerName))) {
        	final LayoutInflater inflater = LayoutInflater.from(getActivity());
    		bannerLayout = inflater.inflate(R.layout.layout_shopping_banner, itemList, false);
    		image = (ImageView) bannerLayout.findViewById(R.id.image);
            title = (TextView) bannerLayout.findViewById(R.id.title);
            label =  (TextView) bannerLayout.findViewById(R.id.label);
        	
            // Obtain a reference to the banner singleton
            final ShoppingBannersManager bannersManager = ShoppingBannersManager.getInstance(getActivity());

            // When banners are already cached, the header is filled now and banner is set before
            // the adapter choice below. When they must be fetched, banner is still null there, so
            // the list is built without the header until onBannersDownloaded adds it.
            if(bannersManager.getAllBanners().size() > 0) {
                // Try to display the current banner
                banner = bannersManager.getBannerByName(shoppingBannerName);
                if(banner != null) {
                    onBannersDownloaded(bannersManager.getAllBanners());
                    	
                } 
                

            }else {
                // Register to get notified whenever the detailed banner information becomes available
                bannersManager.registerBannersListener(this);
                // The listener is registered before the fetch so that the download result reaches
                // onBannersDownloaded or onBannersDownloadFailed.
                bannersManager.fetchBanners();
            }
        }
        
        // The header adapter is used only when banner was resolved above from cached banners.
        if(banner != null) {
        	itemAdapter = new HeaderRecyclerDiscoverAdapter(getActivity(), items);
        	((HeaderRecyclerDiscoverAdapter)itemAdapter).addHeaderView(bannerLayout);
        } else {
        	itemAdapter = new RecyclerDiscoverAdapter(getActivity(), items);
        }
        
        itemAdapter.setListener(itemSearchListController);
        // If the list already holds an adapter, swapAdapter replaces it, and the true argument has
        // the recycler remove and recycle its existing views.
        if(itemList.getAdapter() == null) {
        	itemList.setAdapter(itemAdapter);
        } else {
        	itemList.swapAdapter(itemAdapter, true);
        }
    }
    
    /**
     * Detaches the host search listener and the banners listener that onViewCreated set up.
     */
    @Override
	public void onDestroyView() {
		((NewSearchActivity) getActivity()).setSearchListener(null);
    	super.onDestroyView();
    	
    	ShoppingBannersManager.getInstance(getActivity()).unregisterBannersListener(this);
	}
    
    private int getSearchType() {
    	return ((NewSearchActivity)getActivity()).getSearchType();
    }
    
    /**
     * Resets the screen for a new load by hiding the empty message. When nothing is loaded yet,
     * the loading state is shown and the data hidden; when items are already present, the data
     * stays visible.
     */
    private void prepareForLoading() {
    	noResultsContainer.setVisibility(View.GONE);
    	showData(true);
    	showEmptyMsg(false);
    	if(items.size() == 0) {
    		setLoading(true);
        	showData(false);
    	}
    }
    

    private void showEmptyMsg(boolean show) {
    	noResultsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    @Override
	public void onRefresh() {
    	super.onRefresh();
	}
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement HostActivityListenerProducts; with any other host this
		// cast throws ClassCastException.
		hostActivityListener = (HostActivityListenerProducts) activity;
	}
	
	private class SearchListener implements NewSearchActivity.SearchListener {

		@Override
		public void onReceiveItemResult(List<ItemMeta> result) {
			
			setLoading(false);
            itemList.hideMoreProgress();
			
			// Null or empty results add nothing, but loading still ends and the empty check below
			// still runs. Offset counts received items, so pages of 20 and 20 give 40 for the next
			// request.
			if(result != null && result.size() > 0) {
				offset += result.size();
                
				itemList.setVisibility(View.VISIBLE);
				items.addAll(result);
				itemList.getAdapter().notifyDataSetChanged();
				
			}
			
			// The empty message shows only when no items are loaded at all, so an empty later page
			// keeps earlier results on screen.
			showData(items.size() > 0);
			showEmptyMsg(items.size() == 0);
		}

		@Override
		public void clearList() {
			// Offset and items are reset together, so the next request starts again from position
			// 0.
			offset = 0;
			items.clear();
			itemList.getAdapter().notifyDataSetChanged();
			
			// Scroll to the top of the feed
			new Handler().postDelayed(new Runnable() {
				// The scroll to position 0 runs 500 ms after the clear, on a Handler bound to the
				// calling thread's looper.
				@Override
				public void run() {
					staggeredManager.scrollToPosition(0);
				}
			}, 500);
		}
		
		@Override
		public void onStartLoading() {
			prepareForLoading();
		}
	}

	/**
	 * SuperRecyclerView calls this near the end of the list. If the host has more data past
	 * offset, it requests that page, whose result later arrives in onReceiveItemResult and hides
	 * the progress there; otherwise the progress is hidden now.
	 */
	@Override
	public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
		if(hostActivityListener.isMoreDataAvailable(offset)) {
			hostActivityListener.requestData(offset);
		} else {
			itemList.hideMoreProgress();
		}
		
	}
	
    /**
     * Handles item taps from a StaggeredGridView, acting only when that view's adapter is a
     * DiscoverAdapter: it opens the item and logs an event with its category, price JSON, name and
     * share URL. onClick does nothing.
     */
    private class SearchResultScreenController implements View.OnClickListener, StaggeredGridView.OnItemClickListener {

		@Override
		public void onClick(View v) {
		}

		@Override
		public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
			if(parent.getAdapter() instanceof DiscoverAdapter) {
				final DiscoverAdapter adapter = (DiscoverAdapter) parent.getAdapter();
				final ItemMeta item = adapter.getItem(position);
				if(item != null && getActivity() != null) {
					ItemDetailActivity.openItemDetails(getActivity(), item.getItemID());
					AppEvent event = AppEvent.createEvent(R.string.analytics_event_go_item, getActivity());
					event.addEventParameter("category", item.getCategory());
					event.addEventParameter("price", item.getPrice().toJson().toString());
					event.addEventParameter("title", item.getName());
					// The share URL is the item_details_share_url string formatted with the item
					// ID.
					event.addEventParameter("shareURL", String.format(getString(R.string.item_details_share_url), item.getItemID()));
					AppEventManager.getInstance().createEvent(event);
				}
			}
		}
	}
    
    /**
     * Contract the host activity implements so that paging can ask whether data exists past an
     * offset and can request it.
     */
    public interface HostActivityListenerProducts {
		void requestData(int offset);
		boolean isMoreDataAvailable(int offset);
	}
    
    /**
     * Receives the row actions that the adapters report through setListener.
     */
    private class ItemSearchListController implements DiscoverAdapter.DiscoverAdapterListener {
    	
    	@Override
		public void onItemClicked(ItemMeta item, int position) {
			// The click is tracked even when the item or the activity is null, because the
			// tracking call sits outside this check.
			if(item != null && getActivity() != null) {
				ItemDetailActivity.openItemDetails(getActivity(), item.getItemID());
			}
			
			// Track item click events
			trackItemClick(position);
		}
    	
    	@Override
		public void onUserProfileClicked(ItemMeta item) {
			if((getActivity() != null) && (item != null)) {
				// Without a seller, an empty ID and an empty name are passed to the profile
				// screen.
				final String userID = (item.getSeller() != null) ? item.getSeller().getUserID() : "";
				final String userName = (item.getSeller() != null) ? item.getSeller().getName() : "";
				
				ProfileActivity.openProfile(getActivity(), userID, userName);
			}
		}
		
		@Override
		public void onShareItem(ItemMeta item) {
			
    		// The item is kept in shareItem; a null item is stored as well, but nothing is shared.
    		shareItem = item;
			
			if(shareItem != null) {
				SharingManager.getInstance().shareItemFromFragment(SearchResultsFragment.this, "OTHER", shareItem);
			}
		}
		
		@Override
		public void onLikeClicked(final View v, final ItemMeta item) {
            
			// The like is toggled locally before the request is sent. For example, unliked with 7
			// likes becomes liked with 8. The ID stays pending until the request succeeds or
			// fails. A failure reverts the local state.
			if (!pendingLikesList.contains(item.getItemID())) {
				
				// The ID is added before the request, so a quick second tap on the same item fails
				// the check above and is skipped.
				pendingLikesList.add(item.getItemID());
				
				item.setLiked(!item.isLiked());
				item.setLikeCount(item.getLikeCount() + (item.isLiked() ? 1 : -1));
				
				// Sends the new liked state for this item ID, together with the application's
				// share-like setting.
				getWebService().setItemLikeState(item.getItemID(), getApplication().getShareLike(), item.isLiked(), new DataRequestCallback<Void>() {

					private void setupClick() {
						if (pendingLikesList != null) {
                            pendingLikesList.remove(item.getItemID());
                        }
					}

					@Override
					public void onWebServiceResult(Void result) {
						// Releasing the pending ID lets the item be tapped again.
						setupClick();
					}

					@Override
					public void onWebServiceException(Exception e) {
						// Reverts by toggling again, so liked with 8 goes back to unliked with 7,
						// and then redraws the icon and the count on the row view v.
						item.setLiked(!item.isLiked());
						item.setLikeCount(item.getLikeCount() + (item.isLiked() ? 1 : -1));
						((ImageView)v.findViewById(R.id.like_icon)).setImageResource(item.isLiked() ? R.drawable.heart_selected : R.drawable.heart_normal);
						((TextView)v.findViewById(R.id.like_count)).setText(String.valueOf(item.getLikeCount()));
						// The pending ID is released on failure as well as on success.
						setupClick();
					}
				});

                ((ImageView)v.findViewById(R.id.like_icon)).setImageResource(item.isLiked() ? R.drawable.heart_selected : R.drawable.heart_normal);
                ((TextView)v.findViewById(R.id.like_count)).setText(String.valueOf(item.getLikeCount()));
			}
		}

		@Override
		public void onCommentsClicked(ItemMeta item) {
			// Opens item details with bundle_item_add_comment set to true, then logs a go-comments
			// event.
			final Bundle bundle = new Bundle();
			bundle.putBoolean("bundle_item_add_comment", true);
			ItemDetailActivity.openItemDetails(getActivity(), item.getItemID(), bundle);
			AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_comments, getActivity().getApplicationContext()));
		}

        @Override
        public void onQuickBuyClicked(ItemMeta item) {
            // Opens the bidding flow with instant_offer set to true, an empty string as the first
            // argument and REQUEST_CODE_MAKE_OFFER as the request code.
            final Bundle bundle = new Bundle();
            bundle.putBoolean("instant_offer", true);
            BiddingFlowActivity.openBiddingFlow("", item, getActivity(), bundle, BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER);
        }
	}
    
    /**
     * Logs a tapped-item benchmark event with a 1-based position, so adapter position 0 is sent as
     * "1".
     */
    private void trackItemClick(int position) {
    	AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(R.string.analytics_category_bench_marking, R.string.analytics_action_tapped_item_entry, String.valueOf(position+1), getActivity())); 
    }

	/**
	 * bannerLayout is inflated in onViewCreated before this listener is registered, so it exists
	 * whenever this callback comes from that registration.
	 */
	@Override
	public void onBannersDownloadFailed() {
		bannerLayout.setVisibility(View.GONE);
	}

	/**
	 * Called from onViewCreated with cached banners, or later as the banners listener. The banner
	 * is looked up again by name, and if the list already shows a plain adapter, a header adapter
	 * over the same items is swapped in. On the onViewCreated path no adapter is set yet, so the
	 * swap is skipped and onViewCreated builds the header adapter itself.
	 */
	@Override
	public void onBannersDownloaded(List<ShoppingBanner> banners) {
        banner = ShoppingBannersManager.getInstance(getActivity()).getBannerByName(shoppingBannerName);
		if(banner != null) {
			if(itemList.getAdapter() != null && !(itemAdapter instanceof HeaderRecyclerDiscoverAdapter)) {
				itemAdapter = new HeaderRecyclerDiscoverAdapter(getActivity(), items);
				((HeaderRecyclerDiscoverAdapter)itemAdapter).addHeaderView(bannerLayout);
				itemAdapter.setListener(itemSearchListController);
				itemList.swapAdapter(itemAdapter, true);
			}
			// Glide is given the application context, and the banner image fades in with
			// abc_fade_in.
			final RequestManager glideInstance = Glide.with(getActivity().getApplicationContext());
			glideInstance.load(banner.getImageUrl()).animate(R.anim.abc_fade_in).into(image);
			
			// An empty title or label hides its view; a non-empty title also becomes the inherited
			// actionBarTitle.
			if(TextUtils.isEmpty(banner.getTitle())) {
				title.setVisibility(View.GONE);
			} else {
				title.setText(banner.getTitle());
                actionBarTitle = banner.getTitle();
			}
			
			if(TextUtils.isEmpty(banner.getLabel())) {
				label.setVisibility(View.GONE);
			} else {
				label.setText(banner.getLabel());
			}
		}
	}
}
