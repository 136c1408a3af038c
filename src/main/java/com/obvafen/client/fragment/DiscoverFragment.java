/*
 * Shows item listings in a two-column staggered grid and fills it page by page from the web
 * service. The fragment arguments decide what is listed: a category, a marketplace, a hashtag
 * search, a custom filter, a user's liked items or similar items. onCreate reads the arguments
 * into filter fields, and onViewCreated builds the list and starts the first load. Every load goes
 * through the three-argument loadData, which builds an ItemsFilter and a Search and then picks one
 * of four web service calls. That loader's callback and the scroll listener share the paging state
 * (itemOffset, hasMoreItems, isLoading); the listener asks for the next page near the end of the
 * list. Like and offer changes arrive as sticky EventBus events between onStart and onStop, and
 * likes are toggled optimistically, then rolled back if the request fails.
 */
package com.obvafen.client.fragment;

import android.accounts.NetworkErrorException;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.adapter.recycler.RecyclerDiscoverAdapter;
import com.obvafen.client.adapter.v2.DiscoverAdapter;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.categories.VirtualCategory;
import com.obvafen.client.model.event.ItemLikeStateChangedEvent;
import com.obvafen.client.model.event.ItemOfferMadeStateChangedEvent;
import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.FiltersTypeManager;
import com.obvafen.client.tool.LoadingDataInterface;
import com.obvafen.client.tool.LoadingInterfaceImpl;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.SharingManager;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

import de.greenrobot.event.EventBus;

import io.intercom.com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the loading interface passed to FragmentDataRequestCallback and as the adapter's
 * listener for taps on profiles, items, likes, comments, sharing and quick buy.
 */
public class DiscoverFragment extends AbstractFragment implements LoadingDataInterface, DiscoverAdapter.DiscoverAdapterListener {
    private StaggeredGridLayoutManager staggeredGridLayoutManager;
    private RecyclerDiscoverAdapter recyclerDiscoverAdapter;
    private View refreshLoadIndicator;
    private View emptyMessageView;
    private View smallLoadIndicator;
    /**
     * Written by the scroll listener on every scroll event: true when the list has no children or
     * when its first child's top is exactly 0.
     */
    private boolean isReadyForPull;

    /**
     * Distance from the end of the list at which the next page is requested. With 60 items loaded,
     * the load starts once visible count plus the first visible position reaches 60 - 20 = 40.
     */
    private static final int START_LOADING_MORE_OFFSET = 20;
    private static final int LIST_ITEM_THRESHOLD = 3;

    /**
     * Number of items received since the last clearing load, used as the offset of the next page.
     * It is reset to 0 whenever the adapter is cleared so that paging restarts with the list.
     */
    private int itemOffset = 0;
    /**
     * Page size. A page that returns fewer items than this is taken as the last page.
     */
    private static final int LOADING_LIMIT = 30;
    /**
     * Cleared when a page comes back short and set again by any clearing load. While false, the
     * scroll listener requests no further pages.
     */
    private boolean hasMoreItems = true;
    /**
     * Last item handed to onShareItem, kept even when it is null.
     */
    private ItemMeta shareItem;

    private View discoverTabFilters;
    private View fabView;
    private ViewGroup.LayoutParams discoverLayoutParams;
    /**
     * Static, so the floating button's first measured top is captured once and shared by every
     * instance. A value of 0 means it has not been captured yet.
     */
    private static float fabviewTopOffset = 0;
    /**
     * Count of running tab-filter animations. It is raised when an animation starts and lowered 50
     * ms after it ends, and the scroll listener only starts a new one while it is 0.
     */
    private int isAnimatingTabFilters = 0;
    /**
     * Static full height of the tab filter bar, recorded the first time it measures above 0 and
     * used as the target when the bar is restored.
     */
    private static int discoverTabFiltersHeight = 0;

    private String itemCategoryFilter;
    private String typeFilter;
    /**
     * When non-null, each load builds its filter from this one instead of typeFilter. It also
     * causes onViewCreated to skip the superclass call, and it is required for hashtag mode.
     */
    private ItemsFilter customFilter;
    private FiltersListener filtersListener;
    /**
     * True only when a custom filter exists and the custom title starts with '#'. In that mode the
     * options menu is cleared, home navigates back, and the Search comes from the filter's
     * "search" modifier.
     */
    private boolean isHashtagView;
    /**
     * When non-empty and no liked-items filter applies, loads fetch items similar to this ID.
     */
    private String itemId;
    private String itemSubCategoryFilter;

    public static final String BUNDLE_CATEGORY_FILTER = "bundle_category_filter";
    public static final String BUNDLE_SUBCATEGORY_FILTER = "bundle_subcategory_filter";
    public static final String BUNDLE_TYPE_FILTER = "bundle_type_filter";
    public static final String BUNDLE_CUSTOM_FILTER = "bundle_custom_filter";
    public static final String BUNDLE_ENABLE_PULL_TO_REFRESH = "bundle_enable_push_to_refresh";
    public static final String BUNDLE_CUSTOM_TITLE = "bundle_custom_title";

    public static final String BUNDLE_KEY_ITEM_ID = "itemId";
    public static final String BUNDLE_KEY_SIMILAR_ITEMS = "similarItemsMode";

    /**
     * True from the start of a load until its result or a failed later page comes back. The scroll
     * listener checks it so that only one page request runs at a time.
     */
    private boolean isLoading;

    /**
     * IDs of items whose like request is still in flight. Taps on these items are ignored until
     * the request answers; the list is synchronized because the callbacks remove entries.
     */
    private List<String> pendingLikesList = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Registered in onResume and unregistered in onPause. A change of the global filter type is
     * written into customFilter, and the list is reloaded from offset 0.
     */
    private class FiltersListener implements FiltersTypeManager.OnFilterTypeChangeListener {
        @Override
        public void onFilterTypeChanged(final String filterType) {
            customFilter.setType(filterType);
            loadData(0, true, false);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two argument modes. A category filter key selects listing mode; without it, an item ID
        // selects similar-items mode. With neither, every filter field stays null and loads use a
        // filter built from a null type.
        if (this.getArguments() != null && this.getArguments().containsKey(BUNDLE_CATEGORY_FILTER)) {
            this.itemCategoryFilter = this.getArguments().getString(BUNDLE_CATEGORY_FILTER);
            this.itemSubCategoryFilter = this.getArguments().getString(BUNDLE_SUBCATEGORY_FILTER);
            this.typeFilter = this.getArguments().getString(BUNDLE_TYPE_FILTER);
            // A serialized custom filter from the arguments wins; otherwise a new filter is made
            // from the type currently held by FiltersTypeManager.
            this.customFilter = this.getArguments().containsKey(BUNDLE_CUSTOM_FILTER)
                              ? (ItemsFilter) this.getArguments().getSerializable(BUNDLE_CUSTOM_FILTER)
                              : new ItemsFilter(FiltersTypeManager.getInstance().getFilterType());
            //setup custom actionbar title
            actionBarTitle = null;
            if (getArguments().getString(BUNDLE_CUSTOM_TITLE) != null) {
                actionBarTitle = getArguments().getString(BUNDLE_CUSTOM_TITLE);
                setHasOptionsMenu(true);
            }
            // For example, a title "#shoes" with a custom filter gives hashtag mode, while "Shoes"
            // or an empty title does not.
            this.isHashtagView = this.customFilter != null && !TextUtils.isEmpty(this.actionBarTitle) && actionBarTitle.charAt(0) == '#';
        } else if (this.getArguments() != null && this.getArguments().containsKey(BUNDLE_KEY_ITEM_ID)) {
            itemId = getArguments().getString(BUNDLE_KEY_ITEM_ID);
            if (getArguments().getString(BUNDLE_CUSTOM_TITLE) != null) {
                actionBarTitle = getArguments().getString(BUNDLE_CUSTOM_TITLE);
                setHasOptionsMenu(true);
            }
        }

        // Created once so that onResume and onPause register and unregister the same listener
        // instance.
        this.filtersListener = new FiltersListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is resolved on every resume from a connected marketplace, else from the raw
        // category, else from the raw key itself.
        if (!TextUtils.isEmpty(this.itemCategoryFilter)) {
            final Marketplace mp = MarketPlacesManager.getInstance(getApplication()).getConnectedMarketplace(this.itemCategoryFilter);
            final Category category = (mp == null) ? CategoryManager.getInstance(getActivity()).getRawCategoryByKey(this.itemCategoryFilter) : mp.toCategory();
            actionBarTitle = (category == null) ? this.itemCategoryFilter : category.getLocalizedTitle();
        }
        FiltersTypeManager.getInstance().registerOnFilterTypeChangeListener(this.filtersListener);
        if (isHashtagView) {
            setDefaultActionBarMenuOptionAndDrawerMode(1);
        }
    }

    @Override
    public void onPause() {
        FiltersTypeManager.getInstance().unregisterOnFilterTypeChangeListener(this.filtersListener);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers any like or offer event that was posted while this fragment
        // was stopped, as soon as it starts.
        EventBus.getDefault().registerSticky(this);
        if (isHashtagView) {
            setDefaultActionBarMenuOptionAndDrawerMode(1);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isHashtagView) {
            setDefaultActionBarMenuOptionAndDrawerMode(1);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The options menu is turned on only in hashtag view, where onCreateOptionsMenu clears its
        // items.
        setHasOptionsMenu(false);
        if (isHashtagView) {
            setHasOptionsMenu(true);
        }

        return inflater.inflate(R.layout.fragment_discover_v2, container, false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isHashtagView) {
            menu.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        // In hashtag view the home button acts as back; every other item goes to the superclass.
        if (isHashtagView && item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The superclass view setup runs only when there is no custom filter and the host is a
        // BaseActivity.
        if (customFilter == null && getActivity() instanceof BaseActivity) {
            super.onViewCreated(view, savedInstanceState);
        }
        // Implement a swipe down to refresh
        pullToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_layout);
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setOnRefreshListener(this);
            pullToRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            // Pull to refresh stays enabled unless the arguments set the flag to false; a missing
            // key defaults to true.
            if (getArguments() != null) {
                pullToRefreshLayout.setEnabled(getArguments().getBoolean(BUNDLE_ENABLE_PULL_TO_REFRESH, true));
            }
        }

        this.emptyMessageView = view.findViewById(R.id.empty_list_message);

        final RecyclerView discoverList = (RecyclerView) view.findViewById(R.id.discover_recycler_view);
        discoverList.setHasFixedSize(true);
        discoverList.addOnScrollListener(new RecyclerScrollListener());
        // The adapter starts empty and is filled only by the load callbacks.
        this.recyclerDiscoverAdapter = new RecyclerDiscoverAdapter(getActivity(), new ArrayList<ItemMeta>(0));

        // Two spans laid out vertically; the scroll listener reads its first span's first visible
        // position.
        this.staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        discoverList.setLayoutManager(this.staggeredGridLayoutManager);
        discoverList.setAdapter(this.recyclerDiscoverAdapter);

        this.recyclerDiscoverAdapter.setListener(this);
        this.staggeredGridLayoutManager.offsetChildrenVertical(34);
        this.smallLoadIndicator = view.findViewById(R.id.small_loading_indicator);
        this.refreshLoadIndicator = view.findViewById(R.id.refresh_loading_indicator);
        // These two views are looked up in the host activity, not in this layout, so they can be
        // null when the activity has none.
        this.discoverTabFilters = getActivity().findViewById(R.id.discover_tab_filters);
        this.fabView = getActivity().findViewById(R.id.floating_action_button);

        // The initial load starts at offset 0, replaces the list and is not silent, so the data is
        // hidden while it loads.
        loadData();
    }

    /**
     * Enable or disable pull down to refresh
     * @param enable
     */
    public void setPullToRefreshLayoutEnabled(final boolean enable) {
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setEnabled(enable);
        }
    }

    @Override
    public void loadData() {
        // Every public load starts from the first item and replaces the current list.
        loadData(0);
    }

    @Override
    public void loadData(final String categoryFilter) {
        // Switches the category key and reloads from the start with it.
        this.itemCategoryFilter = categoryFilter;
        loadData();
    }

    /**
     * Load list items (Smart Paging)
     * @param offset
     */
    private void loadData(final int offset) {
        loadData(offset, true, false);
    }

    private void showSmallLoadIndicator(final boolean isVisible) {
        smallLoadIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void showRefreshLoadIndicator(final boolean isVisible) {
        refreshLoadIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void showData(final boolean isVisible) {
        // showData(true) also ends the loading state, and showData(false) also hides the
        // empty-list message. The failure path and the empty-result path rely on this pairing.
        ensureViewsCreated();
        if (isVisible) {
            setLoading(false);
        }
        if (dataContainer != null) {
            dataContainer.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
        if (!isVisible && emptyMessageView != null) {
            emptyMessageView.setVisibility(View.GONE);
        }
    }

    /**
     * Core page loader. offset is the position of the first item requested, clearData makes the
     * result replace the list instead of being appended, and silentMode skips hiding the data and
     * the pull indicator. Without user info the request is deferred: a one-shot listener repeats
     * this call with the same arguments once loading completes, while the fragment is still added,
     * then unregisters itself. If user info fails to load, nothing is requested.
     */
    private void loadData(final int offset, final boolean clearData, final boolean silentMode) {
        if (!UserInfoManager.getInstance(DiscoverFragment.this.getActivity()).hasUserInfo()) {
            UserInfoManager.getInstance(DiscoverFragment.this.getActivity()).registerListener(new UserInfoManager.UserInfoManagerListener() {
                @Override
                public void onUserInfoLoadComplete() {
                    if (isAdded()) {
                        loadData(offset, clearData, silentMode);
                    }
                    UserInfoManager.getInstance(DiscoverFragment.this.getActivity()).unregisterListener(this);
                }

                @Override
                public void onUserInfoLoadFailed() {
                    UserInfoManager.getInstance(DiscoverFragment.this.getActivity()).unregisterListener(this);
                }

                @Override
                public void onFirstPartComplete() {
                }
            });
            return;
        }
        // Set only after user info is present; a deferred call leaves isLoading unchanged until it
        // runs again.
        isLoading = true;
        // If we are loading from the beginning, hide all the data and show the big loader
        if (offset == 0 && !silentMode) {
            showData(false);
        }
        if (clearData && !silentMode) {
            // Set the pull to refresh indicator
            setLoading(true);
        }

        // Each load builds a new filter so that the modifiers added below go onto it.
        ItemsFilter filter = null;
        if (customFilter == null) {
            filter = new ItemsFilter(typeFilter);
        } else {
            filter = new ItemsFilter(customFilter);
        }
        // The "following" type is scoped to the signed-in user through the userID modifier.
        if (filter.getType() != null && filter.getType().equals("following")) {
            filter.addModifier("userID", UserInfoManager.getInstance(this.getActivity()).getAuthId());
        }

        // Built from the offset and the page size of 30, the same size the callback compares
        // against to detect the last page.
        final Range range = new Range(offset, LOADING_LIMIT);

        // A key that resolves to a virtual category starts from that category's own Search object;
        // any other key starts from an empty Search.
        final Category tmpCategory = CategoryManager.getInstance(getActivity()).getRawCategoryByKey(this.itemCategoryFilter);
        Search search;
        if ((tmpCategory instanceof VirtualCategory || CategoryManager.isVirtualCategory(this.itemCategoryFilter)) && tmpCategory != null) {
            search = ((VirtualCategory) tmpCategory).getSearchObject();
        } else {
            search = new Search();
        }

        // The user's country is added to every Search built here.
        final String country = Utils.getUserCountry(getActivity());
        search.addCountry(country);

        // A marketplace key adds the marketplace ID. A plain category key outside hashtag view
        // adds the category. In hashtag view the Search is replaced by the filter's "search"
        // modifier, dropping the country added above.
        if (itemCategoryFilter != null) {
            if (MarketPlacesManager.getInstance(getApplication()).hasMarketplace(itemCategoryFilter)) {
                search.addMarketplace(MarketPlacesManager.getInstance(getApplication()).getConnectedMarketplace(itemCategoryFilter).getMarketplaceID());
            } else if (!isHashtagView) {
                if (!(tmpCategory instanceof VirtualCategory) && !CategoryManager.isVirtualCategory(itemCategoryFilter)) {
                    search.addCategory(itemCategoryFilter);
                }
            } else if (isHashtagView) {
                search = (Search) filter.getModifiers().get("search");
            }
        }

        // A subcategory is added only when it is not the "all subcategories" key.
        if (itemSubCategoryFilter != null && !itemSubCategoryFilter.equals(CategoryManager.getInstance(getActivity()).getAllSubcategoryKey())) {
            search.addSubCategory(itemSubCategoryFilter);
        }

        // Attaches the Search unless hashtag view is on, the type is null, or the type is
        // "selling" with a userID equal to the signed-in user. For example, another user's selling
        // list gets the search, but your own does not.
        if (!isHashtagView
            && filter.getType() != null
            && (!filter.getType().equals("selling") || filter.getType().equals("selling")
                                                       && (filter.getModifier("userID") == null
                                                           || !filter.getModifier("userID").equals(
                                                                   UserInfoManager.getInstance(getActivity()).getAuthId())))) {
            filter.addModifier("search", search);
        }
        // Load the data from the BE
        final DataRequestCallback<ItemMetaList> callback = new FragmentDataRequestCallback<ItemMetaList>(this, this) {
            @Override
            public void onWebServiceException(final Exception ex) {
                // If we are already in scroll view, just show the retry button at the bottom
                if (offset == 0) {
                    super.onWebServiceException(ex);
                } else {
                    stopRefresh();
                    showRefreshLoadIndicator(false);
                    showData(true);
                    isLoading = false;
                }
            }

            @Override
            public void onHandledWebServiceResult(final ItemMetaList result) {
                // A null result is turned into a NetworkErrorException and handled by the same
                // failure path.
                if (result != null) {
                    if (clearData) {
                        recyclerDiscoverAdapter.clearAdapter();
                        // paging starts over with the cleared list
                        itemOffset = 0;
                        hasMoreItems = true;
                    }
                    recyclerDiscoverAdapter.updateListWithNewData(result.getItemMetas());
                    // For example, a first page of 30 gives itemOffset 30 and more pages expected.
                    // A second page of 12 gives 42 and sets hasMoreItems to false.
                    itemOffset += result.getItemMetas().size();
                    if (result.getItemMetas().size() < LOADING_LIMIT) {
                        hasMoreItems = false;
                    }
                    // When nothing is listed, the grid is hidden, the loading state ends and the
                    // empty-list message is shown.
                    if (recyclerDiscoverAdapter.getItemCount() > 0) {
                        showData(true);
                    } else {
                        showData(false);
                        setLoading(false);
                        getView().findViewById(R.id.empty_list_message).setVisibility(View.VISIBLE);
                    }
                    stopRefresh();
                    showRefreshLoadIndicator(false);
                    isLoading = false;
                } else {
                    final Exception ex = new NetworkErrorException("Returned result is empty");
                    onWebServiceException(ex);
                }
            }

            @Override
            public void onRetryClicked() {
                // Retry repeats the exact request, including its offset and modes.
                loadData(offset, clearData, silentMode);
            }
        };

        // The request is chosen in this order: a user's liked items when the custom filter is of
        // type "likes" with a userID, then similar items when itemId is set, then a search
        // ("recommended") or a filter request for everything else.
        if (customFilter != null
            && customFilter.getType().equals("likes")
            && customFilter.hasModifier("userID")) {
            getWebService().getLikedItems(customFilter.getModifier("userID").toString(), range, Arrays.asList(country), callback);
        } else if (!TextUtils.isEmpty(itemId)) {
            getWebService().getSimilarItems(itemId, range, callback);
        } else {
            // For "following", the userID modifier is written again as a string into the filter's
            // modifier map, with a new map when it has none.
            if (filter.getType() != null && filter.getType().equals("following")) {
                Map<String, Object> orgModifiers = filter.getModifiers();
                if (orgModifiers == null) {
                    orgModifiers = new HashMap<String, Object>();
                }
                orgModifiers.put("userID", String.valueOf(UserInfoManager.getInstance(this.getActivity()).getAuthId()));
                filter.setModifiers(orgModifiers);
            }

            // Only "recommended" sends the Search directly; every other type sends the filter,
            // which may carry the Search as its "search" modifier.
            if (filter.getType() != null && filter.getType().equals("recommended")) {
                //user new filter model
                getWebService().items(search, range, clearData, callback);
            } else {
                //use old model
                getWebService().getItemMetas(filter, range, clearData, callback);
            }
        }
    }

    //==============================================================================================
    // RecyclerScrollListener
    //==============================================================================================

    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Refreshed on every scroll event and compared against the paging threshold.
         */
        private int visibleItemCount;
        private int totalItemCount;
        private int pastVisibleItems;

        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            // Recomputed on every scroll event from the first attached child's top.
            isReadyForPull = (recyclerView.getChildCount() == 0) || (recyclerView.getChildAt(0).getTop() == 0);

            visibleItemCount = staggeredGridLayoutManager.getChildCount();
            totalItemCount = staggeredGridLayoutManager.getItemCount();
            int[] firstVisibleItems = null;
            // With a null array the layout manager allocates one slot per span; only span 0's
            // first visible position is used.
            firstVisibleItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
            if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                pastVisibleItems = firstVisibleItems[0];
            }

            // Load the next page when close to the end of the list
            if (visibleItemCount + pastVisibleItems >= totalItemCount - START_LOADING_MORE_OFFSET) {
                // The isLoading and hasMoreItems checks, with isLoading set before the call, stop
                // repeated scroll events from requesting the same page twice. The page is appended
                // silently at itemOffset.
                if (!isLoading) {
                    if (hasMoreItems) {
                        isLoading = true;
                        loadData(itemOffset, false, true);
                    }
                }
            }

            // Bar and button animations run only in NewMainActivity and never while another bar
            // animation is still counted.
            if (getActivity() instanceof NewMainActivity && isAnimatingTabFilters == 0) {
                // The button's top and the bar's height are captured on the first scroll that sees
                // them and kept as the positions to restore.
                if (fabviewTopOffset == 0 && fabView != null) {
                    fabviewTopOffset = fabView.getTop();
                }
                if (discoverTabFiltersHeight == 0 && discoverTabFilters != null && discoverTabFilters.getHeight() > 0) {
                    discoverTabFiltersHeight = discoverTabFilters.getHeight();
                }

                float discoverTabFiltersTargetHeight = 0;

                // A downward scroll of more than 15 px collapses the bar, but only while it is at
                // its full recorded height.
                if (dy > 15 && discoverTabFilters.getHeight() == discoverTabFiltersHeight) { //scrolling down
                    isAnimatingTabFilters++;
                    // Animates the bar's layout height from its current value to 0 over 75 ms by
                    // rewriting its layout params each frame.
                    ValueAnimator anim = ValueAnimator.ofInt(discoverTabFilters.getHeight(), (int) discoverTabFiltersTargetHeight);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                            discoverLayoutParams = discoverTabFilters.getLayoutParams();
                            discoverLayoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                            discoverTabFilters.setLayoutParams(discoverLayoutParams);
                        }
                    });
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(final Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(final Animator animator) {
                            // The bar is removed from layout once collapsed. The counter drops 50
                            // ms later, so new bar animations stay blocked until then.
                            discoverTabFilters.setVisibility(View.GONE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isAnimatingTabFilters--;
                                }
                            }, 50);
                        }

                        @Override
                        public void onAnimationCancel(final Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(final Animator animator) {
                        }
                    });
                    anim.setDuration(75);
                    anim.start();

                    // The floating button slides 400 px down over the same 75 ms.
                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(fabView, "translationY", 400);

                    anim2.setDuration(75);
                    anim2.start();
                } else if (dy < -10 && (discoverTabFilters.getVisibility() == View.GONE || discoverTabFilters.getHeight() <= 10)) { //scrolling up
                    // An upward scroll of more than 10 px restores the bar only when it is gone or
                    // at most 10 px tall, so a bar already open is left alone.
                    isAnimatingTabFilters++;
                    // Grows the height from 0 back to the full height recorded earlier.
                    ValueAnimator anim = ValueAnimator.ofInt(0, discoverTabFiltersHeight);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                            discoverLayoutParams = discoverTabFilters.getLayoutParams();
                            discoverLayoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                            discoverTabFilters.setLayoutParams(discoverLayoutParams);
                        }
                    });
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(final Animator animator) {
                            // Made visible at the start so the growing height can be seen.
                            discoverTabFilters.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(final Animator animator) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isAnimatingTabFilters--;
                                }
                            }, 50);
                        }

                        @Override
                        public void onAnimationCancel(final Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(final Animator animator) {
                        }
                    });
                    anim.setDuration(75);
                    anim.start();

                    // Moves the button by the captured top minus its current top; when the two
                    // match, the translation goes back to 0.
                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(fabView, "translationY", fabviewTopOffset - fabView.getTop());
                    anim2.setDuration(75);
                    anim2.start();
                }
            }
        }
    }

    //==============================================================================================
    // Item operations
    //==============================================================================================

    @Override
    public void onUserProfileClicked(final ItemMeta item) {
        if (getActivity() != null && item != null) {
            // A missing seller opens the profile with empty ID and name.
            final String sellerId = item.getSeller() != null ? item.getSeller().getUserID() : "";
            final String sellerName = item.getSeller() != null ? item.getSeller().getName() : "";
            ProfileActivity.openProfile(getActivity(), sellerId, sellerName);
        }
    }

    @Override
    public void onItemClicked(final ItemMeta item, final int clickedPosition) {
        if (item != null && getActivity() != null) {
            // fully detail
            ItemDetailActivity.openItemDetails(getActivity(), item.getItemID());
        }

        // The tap is tracked even when the item or activity is missing, with the position shown
        // one-based: position 0 is reported as "1".
        trackItemClick(clickedPosition);
    }

    @Override
    public void onQuickBuyClicked(final ItemMeta item) {
        //sanity check
        if (!item.isOfferMade() && getActivity() instanceof AbstractLoadingActivity) {
            ((AbstractLoadingActivity) getActivity()).setMakeOfferListener(new AbstractLoadingActivity.MakeOfferListener() {
                @Override
                public void onOfferMade() {

                    // After an offer is made through the host activity, the list reloads from
                    // scratch, and the one-shot listener is then removed.
                    loadData(0, true, false);

                    ((AbstractLoadingActivity) getActivity()).setMakeOfferListener(null);
                }
            });
        }

        // The bidding flow opens only for items without an offer, with the instant_offer flag set.
        if (!item.isOfferMade()) {
            final Bundle bundle = new Bundle();
            bundle.putBoolean("instant_offer", true);

            BiddingFlowActivity.openBiddingFlow("", item, getActivity(), bundle, BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER);
        }
    }

    @Override
    public void onShareItem(final ItemMeta item) {
        this.shareItem = item;
        if (shareItem != null) {
            SharingManager.getInstance().shareItemFromFragment(this, "OTHER", shareItem);
        }
    }

    @Override
    public void onLikeClicked(final View v, final ItemMeta item) {
        if (!pendingLikesList.contains(item.getItemID())) {
            // Marked as pending before anything else, so a second tap on the same item is ignored
            // until the request answers.
            pendingLikesList.add(item.getItemID());

            trackHeartPress(!item.isLiked());

            // Optimistic toggle. For example, unliked with 5 likes becomes liked with 6 before the
            // server answers.
            item.setLiked(!item.isLiked());
            item.setLikeCount(item.getLikeCount() + (item.isLiked() ? 1: -1));

            //setup sticky event
            EventBus.getDefault().postSticky(new ItemLikeStateChangedEvent(item.getItemID(), item.isLiked()));
            // Sends the new state with the app's share-like setting. Both outcomes release the
            // pending ID through setupClick.
            getWebService().setItemLikeState(item.getItemID(), getApplication().getShareLike(), item.isLiked(), new DataRequestCallback<Void>() {
                @Override
                public void onWebServiceResult(final Void result) {
                    setupClick();
                }

                @Override
                public void onWebServiceException(final Exception ex) {
                    // Failure reverts the toggle the same way: liked with 6 goes back to unliked
                    // with 5, and a sticky event carries the reverted state.
                    item.setLiked(!item.isLiked());
                    item.setLikeCount(item.getLikeCount() + (item.isLiked() ? 1 : -1));
                    EventBus.getDefault().postSticky(new ItemLikeStateChangedEvent(item.getItemID(), item.isLiked()));
                    // The adapter is refreshed only while the fragment is alive, because the
                    // tapped row's views were already changed directly.
                    if (checkIsAlive()) {
                        recyclerDiscoverAdapter.notifyDataSetChanged();
                    }
                    setupClick();
                }

                // Removes the ID so the item accepts taps again.
                private void setupClick() {

                    if (pendingLikesList != null) {
                        pendingLikesList.remove(item.getItemID());
                    }
                }
            });

            // Show like collect only when item liked
            if (item.isLiked()) {
                //run like collect
                shareLike(item, false);
                AppEventManager.getInstance().createEvent(R.string.analytics_event_liked_item, getActivity());
            }

            ((ImageView) v.findViewById(R.id.like_icon)).setImageResource(item.isLiked() ? R.drawable.heart_selected : R.drawable.heart_normal);
            // The tapped row's icon, description and count are set directly from the toggled item,
            // without waiting for the adapter.
            v.findViewById(R.id.like_icon).setContentDescription(item.isLiked() ? getString(R.string.item_selected) : getString(R.string.item_unselected));
            ((TextView) v.findViewById(R.id.like_count)).setText(String.valueOf(item.getLikeCount()));
        }
    }

    @Override
    public void onCommentsClicked(final ItemMeta item) {
        // Open item details view with comments list.
        final Bundle bundle = new Bundle();
        // This flag asks the detail screen to open with the comment entry.
        bundle.putBoolean("bundle_item_add_comment", true);
        ItemDetailActivity.openItemDetails(getActivity(), item.getItemID(), bundle);

        AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_comments, getActivity().getApplicationContext()));
    }

    @Override
    public void onRefresh() {
        // Pull to refresh reloads from offset 0 in silent mode, so the list stays visible and is
        // replaced only when the result arrives.
        loadData(0, true, true);
    }

    /**
     * collect like to social network
     * @param item
     */
    private void shareLike(final ItemMeta item, final boolean secondRetry) {
        // Stops when the fragment is no longer alive, before any activity context is read.
        if (!checkIsAlive()) {
            return;
        }
        final List<ShareDestination> destList = new ArrayList<ShareDestination>();
        // The Facebook destination is added when sharing likes there is enabled, and carries the
        // stored accounts when there are any.
        if (PreferencesHelper.getShareLikesFacebook(getActivity().getApplicationContext())) {
            final ShareDestination dest = ShareDestination.fromSocialNetwork("FB");
            if (PreferencesHelper.hasFacebookAccounts(getActivity().getApplicationContext())) {
                dest.addListProperty("accounts", PreferencesHelper.getFacebookAccounts(getActivity().getApplicationContext()));
            }
            destList.add(dest);
        }

        if (PreferencesHelper.getShareLikesTwitter(getActivity().getApplicationContext())) {
            destList.add(ShareDestination.fromSocialNetwork("TW"));
        }

        // With no enabled networks no request is made.
        if (destList.size() == 0) {
            return;
        }

        // The retry flag is handed to the callback, and a retry calls this method again with the
        // callback's secondAttempt value.
        getWebService().shareItem(item.getItemID(), destList, new ActivityDataRequestCallback<Void>(getActivity(), new LoadingInterfaceImpl(), secondRetry) {
            @Override
            public void onHandledWebServiceResult(final Void result) {
            }

            @Override
            public void onRetryClicked() {
                if (DiscoverFragment.this.checkIsAlive()) {
                    shareLike(item, secondAttempt);
                }
            }
        });
    }

    //==============================================================================================
    // Event handling
    //==============================================================================================

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onEvent(final ItemLikeStateChangedEvent event) {
        // Applies the like state to the matching adapter entry, if any.
        if (event != null) {
            updateItemLikeState(event.itemId, event.isLiked);
        }

        // The sticky event stays available for 500 ms before it is removed, then it is dropped so
        // later registrations do not receive it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().removeStickyEvent(event);
            }
        }, 500);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onEvent(final ItemOfferMadeStateChangedEvent event) {
        if (event != null) {
            updateItemOfferMadeState(event.itemId, event.isOfferMaded);
        }

        // Removed after 500 ms like the like event, so the same offer state is not replayed later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().removeStickyEvent(event);
            }
        }, 500);
    }
    //==============================================================================================
    // Helper methods
    //==============================================================================================

    private void updateItemLikeState(final String itemId, final boolean isLiked) {
        // Ignored when the view was not built, the fragment is not added or the ID is empty.
        if (recyclerDiscoverAdapter != null && isAdded() && !TextUtils.isEmpty(itemId)) {
            recyclerDiscoverAdapter.updateUsersLikedState(itemId, isLiked);
        }
    }

    private void updateItemOfferMadeState(final String itemId, final boolean isOfferMaded) {
        if (recyclerDiscoverAdapter != null && isAdded() && !TextUtils.isEmpty(itemId)) {
            recyclerDiscoverAdapter.updateUsersOfferMadedState(itemId, isOfferMaded);
        }
    }

    private void trackItemClick(final int clickedPosition) {
        // The position is reported one-based.
        AppEventManager.getInstance().createEvent(
                GoogleAnalyticsEvent.getEvent(R.string.analytics_category_bench_marking,
                        R.string.analytics_action_tapped_item_entry,
                        String.valueOf(clickedPosition + 1),
                        getActivity()));
    }

    private void trackHeartPress(final boolean on) {
        // Reports the new state: "on" for a like, "off" for an unlike.
        AppEventManager.getInstance().createEvent(
                GoogleAnalyticsEvent.getEvent(R.string.analytics_category_buttons,
                        R.string.analytics_action_press_on_like,
                        getString(on ? R.string.on_value : R.string.off_value),
                        getActivity()));
    }

}
