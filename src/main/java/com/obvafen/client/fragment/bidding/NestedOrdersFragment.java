/*
 * Shows a paged list of bidding summaries fetched from the web service, with each row opening a
 * bidding flow, item details or a profile. onCreate reads the arguments, and onViewCreated builds
 * the adapter and list and starts the first load. loadData sends a request whose callback hands
 * the page to setData, which appends the rows, advances itemOffset and clears the loading flags.
 * onScroll asks for the next page near the end of the list, and onRefresh reloads from zero;
 * isLoading, hasMoreItems and itemOffset are the state these paths share.
 */
package com.obvafen.client.fragment.bidding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvafen.client.R;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.adapter.v2.OrdersAdapter;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.BiddingSummary;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.FragmentDataRequestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NestedOrdersFragment extends AbstractFragment implements AdapterView.OnItemClickListener,
        OrdersAdapter.OrdersAdapterListener, AbsListView.OnScrollListener {

    public static final String BUNDLE_KEY_STATE = "state";
    public static final String BUNDLE_KEY_FILTER = "filter";
    public static final String BUNDLE_KEY_ITEM = "item";

    public static final int FILTER_ACTIVE_ORDERS = 0;
    public static final int FILTER_HISTORY = 1;

    /**
     * Neither list is read in this class; the request's state comes from
     * Message.OfferState.GetOfferState(filter).
     */
    private static final List<String> STATE_FILTER_ACTIVE_ORDERS = Arrays.asList("new", "meetup_confirmed", "shipped", "paid", "disputed", "declined");
    private static final List<String> STATE_FILTER_HISTORY = Arrays.asList("canceled", "completed", "refunded");

    private int state;
    private int filter;

    private OrdersAdapter adapter;
    private ListView list;
    private View emptyListMsg;
    private View smallLoadIndicator;

    // Handling of infinite-scrolling
    private static final int LIST_ITEM_THRESHOLD = 3;
    /**
     * Set when a request starts and cleared in setData, so onScroll cannot start a second page
     * request while one is pending.
     */
    private boolean isLoading;
    /**
     * Becomes false once a page returns fewer than 30 rows, which stops further scroll loads until
     * a reload from offset zero resets it.
     */
    private boolean hasMoreItems;
    /**
     * Count of rows received since the last full reload, and so the offset of the next page to
     * request.
     */
    private int itemOffset;

    private Item item;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without any arguments, state stays 0: setupTitle then returns early, and loadData
            // takes the getOffersMade branch.
            state = getArguments().getInt(BUNDLE_KEY_STATE, 1100);
            filter = getArguments().getInt(BUNDLE_KEY_FILTER, FILTER_ACTIVE_ORDERS);

            if (getArguments().containsKey(BUNDLE_KEY_ITEM)) {
                item = (Item) getArguments().getSerializable(BUNDLE_KEY_ITEM);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupTitle();
        setDefaultActionBarMenuOptionAndDrawerMode(1);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        setupTitle();
        setDefaultActionBarMenuOptionAndDrawerMode(1);
    }

    @Override
    public void onStart() {
        super.onStart();
        setDefaultActionBarMenuOptionAndDrawerMode(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nested_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTitle();

        adapter = new OrdersAdapter(getActivity().getApplicationContext(), new ArrayList<BiddingSummary>());
        adapter.setListener(this);

        list = (ListView) view.findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(this);
        list.setAdapter(adapter);

        emptyListMsg = view.findViewById(R.id.empty_list_msg_container);
        smallLoadIndicator = view.findViewById(R.id.small_loading_indicator);

        loadData();
    }

    /**
     * The list and the empty message are shown one at a time, never both.
     */
    private void showEmptyMsg(boolean show) {
        list.setVisibility(show ? View.GONE : View.VISIBLE);
        emptyListMsg.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showSmallLoadIndicator(boolean show) {
        smallLoadIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void loadData() {
        loadData(0, true);
    }

    /**
     * Offset zero is a full reload; any other offset appends a page and shows only the small
     * indicator below the list.
     */
    private void loadData(int offset, boolean showLoader) {
        isLoading = true;

        if (offset == 0) {
            // Set loading for full initial loads
            showData(!showLoader);
            setLoading(showLoader);

            // Clearing here means the first page of a reload goes through addAll in setData.
            adapter.clear();
            itemOffset = 0;
            hasMoreItems = true;
        } else {
            showSmallLoadIndicator(true);
        }

        final Range range = new Range(offset, 30);
        final DataRequestCallback<List<BiddingSummary>> callback = new FragmentDataRequestCallback<List<BiddingSummary>>(this, this) {
            @Override
            public void onRetryClicked() {
                // Retry repeats the same page with the same loader choice.
                NestedOrdersFragment.this.loadData(offset, showLoader);
            }

            @Override
            public void onHandledWebServiceResult(List<BiddingSummary> result) {
                NestedOrdersFragment.this.setLoading(false);
                NestedOrdersFragment.this.setData(result);
            }
        };

        final Message.OfferState offerState = Message.OfferState.GetOfferState(filter);

        // State 1101 requests offers received; every other value, 0 included, requests offers
        // made.
        if (state == 1101) {
            getWebService().getOffersReceived(null, offerState, range, callback);
        } else {
            getWebService().getOffersMade(range, offerState, callback);
        }
    }

    private void setData(final List<BiddingSummary> result) {
        // Rebuilds the adapter if it is missing, so the append below always has a target.
        if (adapter == null) {
            adapter = new OrdersAdapter(getActivity().getApplicationContext(), new ArrayList<BiddingSummary>());
            adapter.setListener(this);
            list.setAdapter(adapter);
        }

        // An empty adapter takes the page with addAll; once rows exist, later pages go through the
        // adapter's addAllUnique.
        if (adapter.getCount() == 0) {
            adapter.addAll(result);
        } else {
            adapter.addAllUnique(result);
        }

        adapter.notifyDataSetChanged();

        // For example, two full pages give itemOffset 60, and a third page of 12 rows gives 72 and
        // sets hasMoreItems to false, because 12 is under the page size of 30.
        itemOffset += result.size();

        if (result.size() < 30) {
            hasMoreItems = false;
        }

        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }

        showData(true);
        setLoading(false);
        showSmallLoadIndicator(false);
        // Cleared last, after every indicator is reset, so a scroll event can only request the
        // next page once this one is fully applied.
        isLoading = false;

        showEmptyMsg(adapter == null || adapter.getCount() == 0);
    }

    private void setupTitle() {
        // The isAdded check comes first because getString needs the fragment attached to its
        // activity; a state of 0 means no arguments were given.
        if (state == 0 || !isAdded()) {
            return;
        }
        // State 1100 gets the purchases title, and any other nonzero state gets the sales title.
        String title = getString(state == 1100 ? R.string.left_menu_item_my_purchases : R.string.left_menu_item_my_sales);
        actionBarTitle = new String(title);
        setTitle(title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the row from the list's own adapter at the clicked position.
        BiddingSummary item = ((OrdersAdapter) parent.getAdapter()).getItem(position);
        BiddingFlowActivity.openBiddingFlow(item.getBiddingFlowID(), item.getItemMeta(), getActivity());
    }

    @Override
    public void onItemImageClicked(String itemId) {
        if (!TextUtils.isEmpty(itemId)) {
            ItemDetailActivity.openItemDetails(getActivity(), itemId);
        }
    }

    @Override
    public void onUserNameClicked(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            ProfileActivity.openProfile(getActivity(), userId);
        }
    }

    // Implement the OnScrollListener

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from offset zero without the full-screen loader; setData stops
        // the refresh spinner.
        loadData(0, false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads early, when the last visible row is within LIST_ITEM_THRESHOLD of the end: with 30
        // rows and 8 visible, first visible row 19 gives 30 - 8 = 22 <= 19 + 3, so offset
        // itemOffset is requested. visibleItemCount > 0 skips calls made before layout.
        if (!isLoading && hasMoreItems && visibleItemCount > 0 &&
                totalItemCount - visibleItemCount <= firstVisibleItem + LIST_ITEM_THRESHOLD) {
            isLoading = true;
            loadData(itemOffset, true);
        }

        // Pull-to-refresh is allowed only at the very top: first row visible and its top edge not
        // scrolled above the list, which counts as 0 when there are no children.
        int topRowVerticalPosition = (view == null || view.getChildCount() == 0) ? 0 : view.getChildAt(0).getTop();
        enableRefreshing((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
    }
}
