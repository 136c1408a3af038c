/*
 * Shows one alert category as a paged, swipe-to-dismiss list inside an AlertsActivity tab. The
 * category name comes from the arguments set by newInstance; onViewCreated adds header rows for
 * it, attaches the adapter and requests the first page of 30 alerts. setData picks the matching
 * category from each response, appends its alerts when this tab is selected and advances
 * itemOffset, and onScroll asks for the next page near the end of the list. isLoading, itemOffset
 * and hasMoreItems are shared by these steps. Dismissing or following from a row updates the
 * adapter at once and then calls the web service.
 */
package com.obvafen.client.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.AlertsActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.NotificationsSettingsActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.bidding.MyOrdersActivity;
import com.obvafen.client.adapter.AlertsAdapter;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.Alert;
import com.obvafen.client.model.AlertCategory;
import com.obvafen.client.model.AlertFilter;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.Range;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.EnhancedListView;

import java.util.ArrayList;
import java.util.List;

public class AlertsFragment extends AbstractFragment implements
        AlertsAdapter.AlertsAdapterListener, AdapterView.OnItemClickListener, View.OnClickListener,
        AbsListView.OnScrollListener, ViewPager.OnPageChangeListener,
        EnhancedListView.OnDismissCallback {

    /**
     * Argument key under which newInstance stores the category name that onCreate reads back.
     */
    private static final String BUNDLE_KEY_CATEGORY = "key_category";

    // @formatter:off
    private AlertCategory alertCategory;
    private AlertsAdapter adapter;
    private EnhancedListView list;
    private View emptyListPlaceholder;
    private View smallLoadIndicator;
    /**
     * Set when a page request starts and cleared only in populateAdapterIfSelected; while it is
     * set, onScroll requests no further page.
     */
    private boolean isLoading;
    /**
     * Offset for the next page: it grows by each page's alert count and drops by one for each
     * dismissed alert.
     */
    private int itemOffset = 0;
    /**
     * Cleared once a page returns fewer than 30 alerts, which stops paging until a reload from
     * offset 0.
     */
    private boolean hasMoreItems = true;

    // @formatter:on

    private static final int LIST_ITEM_THRESHOLD = 3;
    /**
     * Category name from the arguments. It filters the request, selects the category in the
     * response, decides the headers and is compared with the activity's selected tab.
     */
    private String alertPageCategory;

    public static final AlertsFragment newInstance(String category) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_CATEGORY, category);
        AlertsFragment fragment = new AlertsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            alertPageCategory = getArguments().getString(BUNDLE_KEY_CATEGORY);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The next line requires the host to be an AlertsActivity; any other activity fails there
        // with a ClassCastException. onDetach undoes the registration.
        actionBarTitle = getString(R.string.alerts_screen);
        ((AlertsActivity) activity).registerListener(this);
    }

    @Override
    public void onDetach() {
        if (isAdded() && getActivity() != null)
            ((AlertsActivity) getActivity()).removeListener(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alerts, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // @formatter:off
        actionBarTitle = getString(R.string.alerts_screen);
        setTitle(actionBarTitle);
        emptyListPlaceholder = v.findViewById(R.id.empty_list_placeholder);
        smallLoadIndicator = v.findViewById(R.id.small_loading_indicator);
        list = (EnhancedListView) v.findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(this);
        list.setDismissCallback(this);
        list.enableSwipeToDismiss();
        list.setSwipingLayout(R.id.front);
        list.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);

        // The category decides the header rows: "ALL" gets one settings header with an icon, and
        // any other non-empty category gets the BUYING and SELLING headers. onItemClick subtracts
        // this same count, 1 or 2, from clicked positions, so the two must change together. An
        // empty category adds no headers.
        if (!TextUtils.isEmpty(alertPageCategory)) {
            if (alertPageCategory.equals("ALL")) {
                addHeaderWithIcon(getActivity().getString(R.string.alerts_screen_go_to_alerts_settings), "ALL", R.drawable.speech_bubble_blue);
            } else {
                addHeader(getActivity().getString(R.string.alerts_screen_active_offers), "BUYING");
                addHeader(getActivity().getString(R.string.alerts_screen_active_offers_received), "SELLING");
            }
        }
        adapter = new AlertsAdapter(getActivity(), list, new ArrayList<Alert>());
        adapter.setListener(this);
        list.setAdapter(adapter);
        // Starts from offset 0, which clears the list and shows the full loading state.
        loadData();
        // @formatter: on
    }

    @SuppressLint("InflateParams")
    private void addHeader(String title, String headerCategory) {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.notifications_offers_header, null);
        ((TextView) headerView.findViewById(R.id.offers_text)).setText(title);
        // The tag holds the header's category, which onClick reads to choose the screen to open.
        headerView.setTag(R.id.view_metas, headerCategory);
        headerView.setOnClickListener(this);
        list.addHeaderView(headerView);
    }

    @SuppressLint("InflateParams")
    private void addHeaderWithIcon(String title, String headerCategory, int drawableResId) {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.notifications_offers_header, null);
        ((TextView) headerView.findViewById(R.id.offers_text)).setText(title);
        // A resource id of 0 leaves the layout's own icon in place.
        if (drawableResId != 0)
            ((ImageView) headerView.findViewById(R.id.header_icon)).setImageResource(drawableResId);
        headerView.setTag(R.id.view_metas, headerCategory);
        headerView.setOnClickListener(this);
        list.addHeaderView(headerView);
    }

    private void showSmallLoadIndicator(boolean show) {
        smallLoadIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void loadData() {
        loadData(0, true);
    }

    private void loadData(final int offset, final boolean refresh) {
        isLoading = true;
        // Offset 0 is a full reload: the adapter is emptied and paging state is reset before the
        // request. Later pages keep the list and show only the small indicator.
        if (offset == 0) {
            showData(false);
            setLoading(true);
            adapter.clear();
            itemOffset = 0;
            hasMoreItems = true;
        } else {
            showSmallLoadIndicator(true);
        }

        // Requests 30 alerts from the offset, filtered to this fragment's category; this page size
        // must match the 30 that setData uses to detect the last page.
        getWebService().alerts(new Range(offset, 30), new AlertFilter.Builder().add(alertPageCategory).build(), new FragmentDataRequestCallback<List<AlertCategory>>(this, this) {
            @Override
            public void onRetryClicked() {
                // A retry repeats the request with the same offset and refresh flag.
                loadData(offset, refresh);
            }

            @Override
            public void onHandledWebServiceResult(List<AlertCategory> result) {
                setData(result);
            }
        });
    }

    private void updateUnreadCount() {
        // Skipped until a category has been received, and while detached.
        if (alertCategory != null && !TextUtils.isEmpty(alertPageCategory) && isAdded()) {
            ((AlertsActivity) getActivity()).setTabUnreadCount(alertPageCategory, alertCategory.getUnread());
        }
    }

    private void setData(List<AlertCategory> result) {
        showData(true);
        setLoading(false);
        showSmallLoadIndicator(false);
        // Set first from the raw response, then set again below once the matching category is
        // known.
        showEmptyListMsg(result == null || result.size() == 0);
        if (result != null) {
            for (AlertCategory category : result) {
                // Only the first category whose name equals this fragment's is used; the others in
                // the response are ignored.
                if (!category.getCategory().equals(alertPageCategory))
                    continue;

                // A later page keeps the unread count received earlier instead of the new
                // category's count.
                if (alertCategory != null) {
                    category.setUnread(alertCategory.getUnread());
                }
                alertCategory = category;
                break;
            }
            if (alertCategory != null && alertCategory.hasAlerts()) {
                populateAdapterIfSelected();
                // alertCategory holds only the latest page, so the offset is summed here. A first
                // page of 30 gives 30 with more expected; a next page of 12 gives 42 and stops
                // paging.
                itemOffset += alertCategory.getAlerts().size();
                if (alertCategory.getAlerts().size() < 30)
                    hasMoreItems = false;
            }
            showEmptyListMsg(alertCategory == null || !alertCategory.hasAlerts());
            updateUnreadCount();
        }
    }

    private void populateAdapterIfSelected() {
        // Alerts are added only while this tab is selected, and onPageSelected calls this again so
        // data that arrived while the tab was hidden appears when it is chosen. An empty adapter
        // takes the page with addAll, a filled one with addAllUnique.
        if (isTabCurrenlySelected() && adapter != null && alertCategory != null) {
            if (adapter.getCount() == 0) {
                adapter.addAll(alertCategory.getAlerts());
            } else {
                adapter.addAllUnique(alertCategory.getAlerts());
            }
            adapter.notifyDataSetChanged();
            isLoading = false;
        }
    }

    private boolean isTabCurrenlySelected() {
        // Compares the activity's selected tab name with this fragment's category; false while
        // detached or with no category.
        return (isAdded() && getActivity() != null && !TextUtils.isEmpty(alertPageCategory) && ((AlertsActivity) getActivity()).getSelectedTab().equals(alertPageCategory));
    }

    @Override
    public void onUserNameClicked(String userId, String userName) {
        // A user id of "-1" opens no profile.
        if (!userId.equals("-1"))
            ProfileActivity.openProfile(getActivity(), userId, userName);
    }

    @Override
    public void onItemPictureClicked(ItemMeta item) {
        ItemDetailActivity.openItemDetails(getActivity(), item.getItemID());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        if (adapterView == null || adapterView.getAdapter() == null)
            return;
        AlertsAdapter adapter;
        // With header rows the list wraps the adapter, and positions count the headers: with the
        // BUYING and SELLING headers, a click at position 2 maps to adapter item 0.
        if (adapterView.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (AlertsAdapter) ((HeaderViewListAdapter) adapterView.getAdapter()).getWrappedAdapter();
            if (alertPageCategory.equals("ALL"))
                pos--;
            else
                pos -= 2;
        } else {
            adapter = (AlertsAdapter) adapterView.getAdapter();
        }
        final Alert alert = adapter.getItem(pos);
        Utils.handleAlert(getActivity(), alert);
        AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_alert, getActivity()));
    }

    @Override
    public void onClick(View v) {
        // Only views with the header_view id are handled here, and their tag picks the screen:
        // BUYING opens my orders with 1100, SELLING with 1101, and ALL opens notification
        // settings.
        if (v.getId() == R.id.header_view && !TextUtils.isEmpty(alertPageCategory) && isAdded()) {
            String alertCategory = (String) v.getTag(R.id.view_metas);
            switch (alertCategory) {
                case "BUYING":
                    MyOrdersActivity.openMyOrders(getActivity(), 1100);
                    break;
                case "SELLING":
                    MyOrdersActivity.openMyOrders(getActivity(), 1101);
                    break;
                case "ALL":
                    NotificationsSettingsActivity.openNotificationsSettings(getActivity());
                    break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page once the last visible row is within LIST_ITEM_THRESHOLD rows of the
        // end. With 32 rows in total, 8 visible and the first visible at 21, 32 - 8 = 24 is not
        // above 21 + 3, so the load starts. isLoading is set at once so later scroll events do not
        // request the same page again.
        if (!isLoading && hasMoreItems && visibleItemCount > 0 && totalItemCount - visibleItemCount <= firstVisibleItem + LIST_ITEM_THRESHOLD) {
            isLoading = true;
            loadData(itemOffset, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onFollowingSalesClick(BasicUser user) {
        // @formatter: off
        final Bundle bundle = new Bundle();
        bundle.putBoolean("bundle_key_flag_tab_overview", true);
        ProfileActivity.openProfile(getActivity(), user.getUserID(), user.getName(), bundle);
        // @formatter: on
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Fills the adapter when this fragment's tab becomes the selected one.
        populateAdapterIfSelected();
    }

    @Override
    public void onUserFollowClicked(final BasicUser user) {
        if (isAdded() && adapter != null) {
            // The follow state and UI change before the request. A failed request changes them
            // back.
            user.setFollowing(!user.isFollowing());
            // The new state is captured so the failure callback can restore the opposite,
            // pre-click value.
            final boolean following = user.isFollowing();
            updateVisibleFollowingAlerts(user.getUserID(), user.isFollowing());
            adapter.updateUsersFollowingState(user.getUserID(), user.isFollowing());
            getWebService().setUserFollowingState(user.getUserID(), user.isFollowing(), new DataRequestCallback<Void>() {
                @Override
                public void onWebServiceResult(Void result) {

                }

                @Override
                public void onWebServiceException(Exception exception) {
                    if (isAdded() && adapter != null) {
                        user.setFollowing(!following);
                        updateVisibleFollowingAlerts(user.getUserID(), !following);
                        adapter.updateUsersFollowingState(user.getUserID(), !following);
                        updateFollowingCount(!following);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            // Runs right after the request is sent, not when it completes; the analytics event
            // records the new state.
            updateFollowingCount(user.isFollowing());
            adapter.notifyDataSetChanged();
            AppEventManager.getInstance().createEvent(user.isFollowing() ? R.string.analytics_event_followed : R.string.analytics_event_unfollowed, getActivity());
        }
    }

    private void updateVisibleFollowingAlerts(String userId, boolean isFollowing) {
        if (list != null && adapter != null && isAdded()) {
            try {
                View v;
                Alert alert;
                // Walks the visible child rows and maps each list position to an adapter index by
                // subtracting the header count. With two headers and first visible position 1,
                // child 0 is a header and gets no alert, and child 1 is adapter item 0.
                int itemPos = list.getFirstVisiblePosition();
                int headerCount = list.getHeaderViewsCount();
                for (int i = 0; i <= list.getLastVisiblePosition() - list.getFirstVisiblePosition(); i++) {
                    alert = itemPos >= headerCount && itemPos - headerCount < adapter.getCount() ? adapter.getItem(itemPos - headerCount) : null;
                    v = list.getChildAt(i);
                    // Only rows of type "following" whose author is the given user have their
                    // follow button image switched.
                    if (v != null && alert != null && alert.getType().equals("following")
                            && alert.getAuthor().getUserID().equals(userId)) {
                        ((ImageButton) v.findViewById(R.id.follow_button)).setImageResource(isFollowing ? R.drawable.following_button : R.drawable.follow_button);
                    }
                    itemPos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public EnhancedListView.Undoable onDismiss(EnhancedListView listView, int position) {
        // position is used directly as an adapter index, and an index past the adapter's end
        // changes nothing. No Undoable is returned.
        if (adapter != null && adapter.getCount() > position) {
            removeUserAlert(adapter.getItem(position).getId());
            adapter.removeByIndex(position);
            showEmptyListMsg(adapter.getCount() == 0);
        }
        return null;
    }

    private void showEmptyListMsg(boolean show) {
        emptyListPlaceholder.setVisibility(show ? View.VISIBLE : View.GONE);
        list.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void removeUserAlert(String alertId) {
        // Counting one alert fewer makes the next page request start one position earlier.
        itemOffset--;
        if (alertCategory != null && alertCategory.hasAlerts()) {
            for (Alert alert : alertCategory.getAlerts()) {
                if (alert.getId().equals(alertId)) {
                    // The loop stops right after removing, since continuing a for-each over a list
                    // just changed throws ConcurrentModificationException. alertCategory holds
                    // only the latest page, so an alert from an earlier page is not found here.
                    alertCategory.getAlerts().remove(alert);
                    break;
                }
            }
        }
        // The dismiss request's result and failure are both ignored; the row is already gone from
        // the adapter.
        getWebService().dismissAlert(alertId, new DataRequestCallback<Void>() {
            @Override
            public void onWebServiceResult(Void result) {

            }

            @Override
            public void onWebServiceException(Exception exception) {

            }
        });
    }
}
