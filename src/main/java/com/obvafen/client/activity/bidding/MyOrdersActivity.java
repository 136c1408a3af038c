/*
 * Shows a user's orders as two swipeable tabs, active and history, for purchases or for sales
 * depending on the state extra. Two NestedOrdersFragment instances get filter 0 or 1, the state
 * and an optional item. A FragmentStatePagerAdapter hands them to a ViewPager. A TabHost above the
 * pager mirrors it: selecting a page sets the current tab, and changing the tab sets the page.
 */
package com.obvafen.client.activity.bidding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.fragment.bidding.NestedOrdersFragment;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.tool.event.AppEventManager;

public class MyOrdersActivity extends AbstractLoadingActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

    private static final String BUNDLE_KEY_ITEM = "item";
    /**
     * Also used as the key for the state in each nested fragment's arguments.
     */
    public static final String BUNDLE_KEY_STATE = "state";
    private static final int TABS_COUNT = 2; // active and history tabs

    private TabHost tabHost;
    private ViewPager viewPager;
    private Fragment activeOrdersFragment, historyFragment;
    /**
     * Holds State.PURCHASES or State.SALES; it defaults to PURCHASES when the extra is missing,
     * and stays 0 only without an intent, in which case the title and screen event are skipped.
     */
    private int state;
    private Item item;

    public static void openMyOrders(Context context, int state) {
        Intent intent = new Intent(context, MyOrdersActivity.class);
        intent.putExtra(BUNDLE_KEY_STATE, state);
        context.startActivity(intent);
    }

    public static void openMyOrders(Context context, int state, Item item) {
        Intent intent = new Intent(context, MyOrdersActivity.class);
        intent.putExtra(BUNDLE_KEY_STATE, state);
        intent.putExtra(BUNDLE_KEY_ITEM, item);
        context.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (state != 0) {
            // Any non-zero state other than PURCHASES is reported as sales.
            AppEventManager.getInstance().sendScreenEvent(this, state == State.PURCHASES ? R.string.screen_my_purchases : R.string.screen_my_sales);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout used must provide pager, android tabhost and tab_main.
        setContentView(R.layout.fragment_new_search);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null) {
            state = getIntent().getIntExtra(BUNDLE_KEY_STATE, State.PURCHASES);
        }

        if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_ITEM)) {
            item = (Item)getIntent().getSerializableExtra(BUNDLE_KEY_ITEM);
        }

        setupTitle();

        // The fragments must exist before the adapter is created, because getItem returns these
        // fields.
        prepareFragments();

        final MyOrdersFragmentAdapter adapter = new MyOrdersFragmentAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

        tabHost = (TabHost)findViewById(android.R.id.tabhost);

        prepareTabs();
    }

    private void setupTitle() {
        if (state != 0) {
            setTitle(state == State.PURCHASES ? R.string.left_menu_item_my_purchases : R.string.left_menu_item_my_sales);
        }
    }

    private void prepareFragments() {
        activeOrdersFragment = new NestedOrdersFragment();
        activeOrdersFragment.setArguments(getNestedFragmentArgs(0));
        historyFragment = new NestedOrdersFragment();
        historyFragment.setArguments(getNestedFragmentArgs(1));
    }

    private Bundle getNestedFragmentArgs(int filter) {
        final Bundle args = new Bundle();
        // Filter 0 is active and filter 1 is history, matching pager positions 0 and 1.
        args.putInt("filter", filter);
        args.putInt(BUNDLE_KEY_STATE, state);
        if (item != null) {
            args.putSerializable(BUNDLE_KEY_ITEM, item);
        }
        return args;
    }

    private void prepareTabs() {
        tabHost.setup();

        TabHost.TabSpec ts1 = tabHost.newTabSpec(getString(R.string.my_purchases_active_orders));
        ts1.setIndicator(getTabView(getString(R.string.my_purchases_active_orders)));
        // Both tabs use the same tab_main content because the real content lives in the pager.
        ts1.setContent(R.id.tab_main);
        tabHost.addTab(ts1);

        ts1 = tabHost.newTabSpec(getString(R.string.my_purchases_history));
        ts1.setIndicator(getTabView(getString(R.string.my_purchases_history)));
        ts1.setContent(R.id.tab_main);
        tabHost.addTab(ts1);

        // initialize first tab content
        tabHost.setCurrentTab(1);
        // Switching to tab 1 and then back to 0 happens before the listener is set, so these calls
        // never move the pager.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(this);
    }

    @SuppressLint("InflateParams")
    private View getTabView(String title) {
        // The view is inflated with no parent because the TabHost attaches it as the tab
        // indicator.
        final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_discover_tab_title, null);

        ((TextView)view.findViewById(R.id.title)).setText(title.toUpperCase());

        ((TextView)view.findViewById(R.id.title)).setTextColor(Color.BLACK);
        ((TextView)view.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab strip in step with swipes; onTabChanged does the reverse.
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {

    }

    @Override
    public void onTabChanged(String tabId) {
        if (viewPager != null && tabHost != null) {
            viewPager.setCurrentItem(tabHost.getCurrentTab());
        }
    }

    private class MyOrdersFragmentAdapter extends FragmentStatePagerAdapter {

        public MyOrdersFragmentAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Any position outside 0 and 1 gives null, but getCount keeps positions within
            // TABS_COUNT.
            return position == 0 ? activeOrdersFragment : position == 1 ? historyFragment : null;
        }

        @Override
        public int getCount() {
            return TABS_COUNT;
        }

    }

    public final static class State {

        /**
         * Both codes are non-zero, so a state of 0 means none was set.
         */
        public final static int PURCHASES = 1100;
        public final static int SALES = 1101;

    }

}
