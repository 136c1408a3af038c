package com.obvafen.client.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.sell.SellActivity;
import com.obvafen.client.activity.social.FindFriendsActivity;
import com.obvafen.client.fragment.AlertsFragment;
import com.obvafen.client.model.AlertCategory;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.view.AdvancedViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps two tabs and a pager in step. Swiping is off, so pages change only from tab clicks, and
 * each page change is passed back to the tab host and to any registered listeners.
 */
public class AlertsActivity extends AbstractLoadingActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    public static void openAlerts(Context packageContextFrom) {
        Intent intent=new Intent(packageContextFrom,AlertsActivity.class);
        packageContextFrom.startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_alerts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_new_search);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = (AdvancedViewPager) findViewById(R.id.pager);
        // With only two pages, a limit of 3 keeps both fragments alive, so switching tabs never
        // rebuilds a page.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new AlertsPagerAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(this);
        viewPager.setSwipeEnabled(false);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        prepareTabs();

        return;
    }

    private void prepareTabs() {
        tabHost.setup();

        TabHost.TabSpec mainTab = tabHost.newTabSpec(getString(R.string.alerts_screen_tab_news));
        mainTab.setIndicator(getTabView(getString(R.string.alerts_screen_tab_news)));
        mainTab.setContent(R.id.tab_main);
        tabHost.addTab(mainTab);

        mainTab = tabHost.newTabSpec(getString(R.string.alerts_screen_tab_buying));
        mainTab.setIndicator(getTabView(getString(R.string.alerts_screen_tab_buying)));
        mainTab.setContent(R.id.tab_main);
        tabHost.addTab(mainTab);

        tabHost.setCurrentTab(1);
        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(this);

        return;
    }

    //region ViewPager listener
    public void registerListener(ViewPager.OnPageChangeListener listener) {
        // The list is created on first registration, and adding a listener that is already present
        // has no effect.
        if (pageChangeListeners == null)
            pageChangeListeners = new ArrayList<>();

        if (!pageChangeListeners.contains(listener))
            pageChangeListeners.add(listener);
    }

    public void removeListener(ViewPager.OnPageChangeListener listener) {
        if (pageChangeListeners != null && pageChangeListeners.contains(listener))
            pageChangeListeners.remove(listener);
    }
    //endregion

    //region MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.notifications_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menu_item_notifications) {
            NotificationsSettingsActivity.openNotificationsSettings(this);
        } else if (item.getItemId() == R.id.menu_item_follow_user) {
            FindFriendsActivity.openFindFriends(this);
        }

        // Returns false even when one of the two items was handled here.
        return false;
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this exact request and result code pair opens the all-category screen.
        if (requestCode == 13302 && resultCode == SellActivity.RESULT_OPEN_DISCOVERY) {
            NewMainActivity.openCategoryWithName(this, CategoryManager.VirtualType.ALL_CATEGORY.getName());
        }
    }

    private class AlertsPagerAdapter extends FragmentStatePagerAdapter {

        public AlertsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // Page position indexes AlertCategory.Category.asList(), so that order must match the
            // tab order and tabsTitles.
            return AlertsFragment.newInstance(AlertCategory.Category.asList().get(pos));
        }

        @Override
        public int getCount() {
            // Fixed at two to match the two tabs added in prepareTabs.
            return 2;
        }

    }

    private TabHost tabHost;
    private AdvancedViewPager viewPager;

    private List<ViewPager.OnPageChangeListener> pageChangeListeners;
    /**
     * Indexed by category position, in the same order as AlertCategory.Category.asList().
     */
    private final int[] tabsTitles = new int[]{R.string.alerts_screen_tab_news, R.string.alerts_screen_tab_buying};

    @SuppressLint("InflateParams")
    private View getTabView(String title) {

        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_alerts_tab_title, null);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title.toUpperCase());
        titleView.setTextColor(Color.BLACK);

        return view;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (viewPager != null && tabHost != null) {
            // Tab to pager direction. The null checks cover tab events that arrive before both
            // views are assigned.
            viewPager.setCurrentItem(tabHost.getCurrentTab());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int pos) {
        // Pager to tab direction. This ends at pos on both sides, so the round trip through
        // onTabChanged settles there.
        tabHost.setCurrentTab(pos);

        if (pageChangeListeners != null) {
            for (ViewPager.OnPageChangeListener listener : pageChangeListeners) {
                listener.onPageSelected(pos);
            }
        }

        return;
    }

    //region Tabs News
    public void setTabUnreadCount(String category, int count) {
        try {
            // An unknown category gives -1. The lookup below then fails, the catch swallows it,
            // and the tab text stays as it was.
            int categoryIndex = AlertCategory.Category.asList().indexOf(category);

            View tabView = tabHost.getTabWidget().getChildAt(categoryIndex);
            TextView titleView = (TextView) tabView.findViewById(R.id.title);
            // For example, a count of 3 shows the title followed by " (3)", while a count of 0 or
            // less shows the bare title.
            titleView.setText(getString(tabsTitles[categoryIndex]) + (count > 0 ? " (" + count + ")" : ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }

    public String getSelectedTab() {
        // The current tab index maps to a category through the same list the pager uses.
        return AlertCategory.Category.asList().get(tabHost.getCurrentTab());
    }


    //endregion
}
