/*
 * Shows a two-column staggered grid of items that loads page by page, and reacts to taps on items,
 * sellers, likes, comments, sharing and quick buy. Subclasses implement requestDataLoad to fetch a
 * page, and displayItems is the method that adds a page, advances itemOffset and clears isLoading.
 * onViewCreated sets up the adapter and scroll listener and requests the first page with offset 0
 * and refresh on. The scroll listener asks for the next page from itemOffset when the user nears
 * the end, unless a load is running or the last page was short. A like tap changes the item at
 * once, sends the new state to the web service and the sticky EventBus, and reverts the change on
 * failures other than unauthorized ones.
 */
package com.obvafen.client.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.adapter.recycler.RecyclerDiscoverAdapter;
import com.obvafen.client.adapter.v2.DiscoverAdapter;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.event.ItemLikeStateChangedEvent;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.UnauthorizedException;
import com.obvafen.client.tool.LoadingInterfaceImpl;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.SharingManager;
import com.obvafen.client.tool.event.AppEventManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseDiscoverFragment extends AbstractFragment implements DiscoverAdapter.DiscoverAdapterListener
{
    /**
     * Argument keys; this class reads only BUNDLE_CUSTOM_FILTER and BUNDLE_CUSTOM_TITLE.
     */
    public static final String BUNDLE_CUSTOM_FILTER = "bundle_custom_filter";
    public static final String BUNDLE_CATEGORY_FILTER = "bundle_category_filter";
    public static final String BUNDLE_SUBCATEGORY_FILTER = "bundle_subcategory_filter";
    public static final String BUNDLE_TYPE_FILTER = "bundle_type_filter";

    public static final String BUNDLE_CUSTOM_TITLE = "bundle_custom_title";
    /**
     * Page size: a page shorter than this tells displayItems that the feed has ended.
     */
    protected static final int LOADING_LIMIT = 30;
    /**
     * The scroll listener starts loading the next page when fewer than this many items remain
     * below the visible ones.
     */
    private static final int START_LOADING_MORE_OFFSET = 20;
    /**
     * Set by the scroll listener to whether the list is at its very top, meaning it has no
     * children or its first child's top is at 0.
     */
    private boolean isReadyForPull;

    /**
     * Cleared by displayItems when a page comes back short, and set again on a refresh.
     */
    private boolean hasMoreItems = true;

    /**
     * Set by the scroll listener before it asks for a page and cleared by displayItems, so
     * scrolling does not start a second load-more while one is pending.
     */
    protected boolean isLoading;
    protected ItemsFilter customFilter;
    protected boolean isHashtagView;

    private RecyclerDiscoverAdapter recyclerDiscoverAdapter;
    private StaggeredGridLayoutManager staggeredGridLayoutManager;
    protected RecyclerView discoverList;

    /**
     * Count of items received since the last refresh, passed as the offset of the next page
     * request.
     */
    private int itemOffset = 0;

    /**
     * IDs of items whose like request is still pending; a second tap on the same item is ignored
     * until the web-service callback removes its ID.
     */
    private List<String> pendingLikesList = Collections.synchronizedList(new ArrayList<String>());
    private ItemMeta shareItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.customFilter = (ItemsFilter) getArguments().getSerializable(BUNDLE_CUSTOM_FILTER);
            // The title is cleared first, so an argument bundle without a custom title gives no
            // title and no options menu.
            this.actionBarTitle = null;
            if (getArguments().getString(BUNDLE_CUSTOM_TITLE) != null) {
                this.actionBarTitle = getArguments().getString(BUNDLE_CUSTOM_TITLE);
                setHasOptionsMenu(true);
            }
            // A hashtag view needs both a custom filter and a title starting with '#': a filter
            // with the title "#shoes" gives true, while an empty title gives false without
            // reaching charAt.
            this.isHashtagView = this.customFilter != null && !TextUtils.isEmpty(actionBarTitle) && actionBarTitle.charAt(0) == '#';
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (customFilter == null && getActivity() instanceof BaseActivity) {
            super.onViewCreated(view, savedInstanceState);
        }

        discoverList = (RecyclerView) view.findViewById(R.id.discover_recycler_view);
        // The adapter starts empty, and pages reach it through displayItems.
        recyclerDiscoverAdapter = new RecyclerDiscoverAdapter(getActivity(), new ArrayList<ItemMeta>(0));
        recyclerDiscoverAdapter.setListener(this);
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        discoverList.addOnScrollListener(new RecyclerScrollListener());
        discoverList.setLayoutManager(staggeredGridLayoutManager);
        discoverList.setHasFixedSize(true);
        discoverList.setAdapter(recyclerDiscoverAdapter);

        // First load: offset 0 with refresh, so displayItems clears the adapter and resets the
        // paging state.
        requestDataLoad(0, true, false);
    }

    abstract void requestDataLoad(int offset, boolean refresh, boolean append);

    /**
     * Watches scrolling to detect the top of the list and to start loading the next page near the
     * bottom.
     */
    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {

        private int visibleItemCount;
        private int totalItemCount;
        private int pastVisibleItems;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            isReadyForPull = recyclerView.getChildCount() == 0 || recyclerView.getChildAt(0).getTop() == 0;
            visibleItemCount = staggeredGridLayoutManager.getChildCount();
            totalItemCount = staggeredGridLayoutManager.getItemCount();
            int[] firstVisibleItems = null;
            // Passing null lets the layout manager allocate an array with one entry per span; only
            // the first span's position is used below.
            firstVisibleItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
            if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                pastVisibleItems = firstVisibleItems[0];
            }

            // Example: with 30 items loaded the threshold is 30 - 20 = 10, so a first visible
            // position of 4 with 6 children laid out gives 10 and starts a load from offset 30.
            if ((visibleItemCount + pastVisibleItems) >= totalItemCount - START_LOADING_MORE_OFFSET) {
                if (!isLoading && hasMoreItems) {
                    isLoading = true;
                    requestDataLoad(itemOffset, false, true);
                }
            }
        }
    }

    /**
     * With refresh, clears the adapter and restarts paging. A null result adds nothing and leaves
     * hasMoreItems as it was, but still clears isLoading, so a later scroll tries again.
     */
    protected void displayItems(List<ItemMeta> result, boolean refresh) {
        if (refresh) {
            recyclerDiscoverAdapter.clearAdapter();
            itemOffset = 0;
            hasMoreItems = true;
        }

        if (result != null) {
            recyclerDiscoverAdapter.updateListWithNewData(result);
        } else {
            // A null result is turned into an empty list so the adapter gets the same call in both
            // cases.
            recyclerDiscoverAdapter.updateListWithNewData(new ArrayList<ItemMeta>(0));
        }

        itemOffset += result != null ? result.size() : 0;
        // Example: pages of 30 and then 12 items give an itemOffset of 42, and the short second
        // page stops further loading until a refresh.
        if (result != null && result.size() < LOADING_LIMIT) {
            hasMoreItems = false;
        }
        isLoading = false;
    }

    @Override
    public void onUserProfileClicked(ItemMeta item) {
        if (getActivity() == null || item == null) {
            return;
        }

        // An item without a seller opens the profile with an empty ID and name.
        String userID = item.getSeller() != null ? item.getSeller().getUserID() : "";
        String sellerName = item.getSeller() != null ? item.getSeller().getName() : "";
        ProfileActivity.openProfile(getActivity(), userID, sellerName);
    }

    @Override
    public void onItemClicked(ItemMeta item, int position) {
        if (item != null && getActivity() != null) {
            ItemDetailActivity.openItemDetails(getActivity(), item.getItemID());
        }
        // The click is tracked even when the item or the activity is missing.
        trackItemClick(position);
    }

    @Override
    public void onShareItem(ItemMeta item) {
        this.shareItem = item;
        if (shareItem != null) {
            SharingManager.getInstance().shareItemFromFragment(this, "OTHER", shareItem);
        }
    }

    @Override
    public void onLikeClicked(View v, final ItemMeta item) {
        // Ignores repeat taps while this item's earlier like request is still pending.
        if (pendingLikesList.contains(item.getItemID())) {
            return;
        }
        pendingLikesList.add(item.getItemID());

        // Tracks the state the tap switches to, not the current one.
        trackHeartPress(!item.isLiked());

        item.setLiked(!item.isLiked());
        // The count follows the new state: an unliked item with 5 likes becomes liked with 6, and
        // unliking it at 6 gives 5.
        item.setLikeCount(item.getLikeCount() + (!item.isLiked() ? -1 : 1));
        // The event is posted as sticky, so subscribers that register later still receive the
        // latest like state.
        EventBus.getDefault().postSticky(new ItemLikeStateChangedEvent(item.getItemID(), item.isLiked()));

        getWebService().
                setItemLikeState(item.getItemID(), getApplication().getShareLike(), item.isLiked(), new DataRequestCallback<Void>() {

                    // Releases the item's pending flag whatever the outcome, which allows another
                    // tap.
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
                        setupClick();
                        // An unauthorized failure keeps the changed state and asks the host
                        // activity to log in if the fragment is still alive.
                        if (e instanceof UnauthorizedException) {
                            if (checkIsAlive() && getActivity() instanceof AbstractLoadingActivity) {
                                ((AbstractLoadingActivity) getActivity()).requestLogin();
                            }
                        } else {
                            // Any other failure flips the state back with the same formula, which
                            // also undoes the count change, and announces the restored state.
                            item.setLiked(!item.isLiked());
                            item.setLikeCount(item.getLikeCount() + (!item.isLiked() ? -1 : 1));
                            EventBus.getDefault().postSticky(new ItemLikeStateChangedEvent(item.getItemID(), item.isLiked()));
                            if (checkIsAlive()) {
                                // A full redraw is needed because the tapped cell's icon and count
                                // were set directly at the end of onLikeClicked.
                                recyclerDiscoverAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });

        // Only a change to liked is shared and logged; unliking sends nothing extra.
        if (item.isLiked()) {
            shareLike(item, false);
            AppEventManager.getInstance().createEvent(R.string.analytics_event_liked_item, getActivity());
        }

        ((ImageView) v.findViewById(R.id.like_icon)).setImageResource(
                item.isLiked() ? R.drawable.heart_selected : R.drawable.heart_normal);

        ((TextView) v.findViewById(R.id.like_count)).setText(String.valueOf(item.getLikeCount()));
    }

    /**
     * Builds share destinations from the user's two share-likes preferences, and the first can
     * carry the stored account list. When neither preference is on, no request is made.
     */
    private void shareLike(final ItemMeta item, final boolean secondAttemp) {
        if (!checkIsAlive()) {
            return;
        }

        List<ShareDestination> destList = new ArrayList<>();
        if (PreferencesHelper.getShareLikesFacebook(getActivity().getApplicationContext())) {
            ShareDestination dest = ShareDestination.fromSocialNetwork("FB");
            if (PreferencesHelper.hasFacebookAccounts(getActivity().getApplicationContext())) {
                dest.addListProperty("accounts", PreferencesHelper.getFacebookAccounts(getActivity().getApplicationContext()));
            }
            destList.add(dest);
        }

        if (PreferencesHelper.getShareLikesTwitter(getActivity().getApplicationContext())) {
            destList.add(ShareDestination.fromSocialNetwork("TW"));
        }

        if (destList.size() == 0) {
            return;
        }

        // The secondAttemp flag is handed to the callback, which receives the activity and a
        // loading interface.
        getWebService().shareItem(item.getItemID(), destList,
                new ActivityDataRequestCallback<Void>(getActivity(), new LoadingInterfaceImpl(), secondAttemp) {
                    @Override
                    public void onHandledWebServiceResult(Void result) {
                    }

                    // Retry runs only while the fragment is alive and rebuilds the destinations
                    // from the current preferences.
                    @Override
                    public void onRetryClicked() {
                        if (BaseDiscoverFragment.this.checkIsAlive()) {
                            BaseDiscoverFragment.this.shareLike(item, secondAttempt);
                        }
                    }
                });
    }

    @Override
    public void onCommentsClicked(ItemMeta item) {
        Bundle bundle = new Bundle();
        // Passes the bundle_item_add_comment flag to the item detail screen together with the item
        // ID.
        bundle.putBoolean("bundle_item_add_comment", true);
        ItemDetailActivity.openItemDetails(getActivity(), item.getItemID(), bundle);
        AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_comments, getActivity().getApplicationContext()));
    }

    @Override
    public void onQuickBuyClicked(ItemMeta item) {
        // The listener is set only for items without an offer and only when the host is an
        // AbstractLoadingActivity. When an offer is made it reloads from offset 0 with refresh and
        // then removes itself, so it fires once.
        if (!item.isOfferMade() && getActivity() instanceof AbstractLoadingActivity) {
            ((AbstractLoadingActivity) getActivity()).
                    setMakeOfferListener(new AbstractLoadingActivity.MakeOfferListener() {
                        @Override
                        public void onOfferMade() {
                            requestDataLoad(0, true, false);
                            ((AbstractLoadingActivity) getActivity()).setMakeOfferListener(null);
                        }
                    });
        }
        // The bidding flow opens only if no offer was made yet, like the listener above.
        if (!item.isOfferMade()) {
            Bundle bundle = new Bundle();
            // Opens the bidding flow with the instant_offer flag, an empty first argument and the
            // make-offer request code.
            bundle.putBoolean("instant_offer", true);
            BiddingFlowActivity.openBiddingFlow("", item, getActivity(), bundle, BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER);
        }
    }

    private void trackItemClick(int position) {
        // The position is reported one-based, so the first cell is sent as "1".
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(
                R.string.analytics_category_bench_marking,
                R.string.analytics_action_tapped_item_entry,
                String.valueOf(position + 1),
                getActivity()));
    }

    private void trackHeartPress(boolean on) {
        // The label is the on or off string resource, chosen by the state the tap switches to.
        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(
                R.string.analytics_category_buttons,
                R.string.analytics_action_press_on_like,
                getString(on ? R.string.on_value : R.string.off_value),
                getActivity()));
    }

}
