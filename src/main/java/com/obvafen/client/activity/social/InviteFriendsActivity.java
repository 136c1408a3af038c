/*
 * Screen with three tabs for inviting friends: Facebook, Twitter and other. A TabHost and a
 * ViewPager are kept in step, since a tab change moves the pager and a page selection moves the
 * tab. For each social page the pager adapter builds an invite list when UserInfoManager reports
 * that network as connected, and a login fragment otherwise; the last page is always the
 * other-invite fragment. onUpdateRequested calls notifyDataSetChanged, and because getItemPosition
 * returns POSITION_NONE every page is rebuilt, so a finished login turns into the invite list.
 * onActivityResult passes each result on to the fragments that are still attached.
 */
package com.obvafen.client.activity.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.fragment.login.FacebookLoginFragment;
import com.obvafen.client.fragment.login.TwitterLoginFragment;
import com.obvafen.client.fragment.social.InviteFriendsSubOtherFragment;
import com.obvafen.client.fragment.social.InviteFriendsSubSocialFragment;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;

import java.util.List;

public class InviteFriendsActivity extends AbstractLoadingActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, BaseActivity.Updatable {
    /**
     * Intent extra holding the tag of the tab to select at start.
     */
    public static final String BUNDLE_KEY_SELECTED_TAB = "key_selected_tab";
    public static final String TAB_TAG_FACEBOOK = "tab_fb";
    public static final String TAB_TAG_TWITTER = "tab_tw";
    public static final String TAB_TAG_OTHER = "tab_other";

    public static void openInviteFriends(Context context) {
        openInviteFriends(context, null);
    }

    /**
     * A null or empty tag adds no extra, so the screen opens on the first tab.
     */
    public static void openInviteFriends(Context context, String selectedTab) {
        Intent intent = new Intent(context, InviteFriendsActivity.class);

        if (!TextUtils.isEmpty(selectedTab)) {
            intent.putExtra(BUNDLE_KEY_SELECTED_TAB, selectedTab);
        }

        context.startActivity(intent);
    }

    /**
     * Kept as the tag of each tab view so updateTabView can swap between the active and inactive
     * icons.
     */
    private class TabIndicator {
        public int activeIconRes;
        public int inactiveIconRes;
        public String tab;

        public TabIndicator(int active, int inactive, String tab) {
            this.activeIconRes = active;
            this.inactiveIconRes = inactive;
            this.tab = tab;
        }
    }

    /**
     * Page index matches tab index: 0 Facebook, 1 Twitter, 2 other.
     */
    private class InviteFriendsPagerAdapter extends FragmentStatePagerAdapter {

        public InviteFriendsPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment result = null;
            // The last position (2) is always the other fragment; positions 0 and 1 go through
            // socialNetworkFrom.
            if (pos == getCount() - 1) {
                result = new InviteFriendsSubOtherFragment();
            } else {
                final String network = socialNetworkFrom(pos);
                if (UserInfoManager.getInstance(getApplicationContext()).isNetworkConnected(network)) {
                    result = InviteFriendsSubSocialFragment.getInstance(network, InviteFriendsActivity.this);
                } else if (network.equals("FB")) {
                    fbLoginFragment = new FacebookLoginFragment();
                    fbLoginFragment.setCallback(InviteFriendsActivity.this);
                    result = fbLoginFragment;
                } else {
                    twLoginFragment = new TwitterLoginFragment();
                    twLoginFragment.setCallback(InviteFriendsActivity.this);
                    result = twLoginFragment;
                }
            }

            return result;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager discard and recreate every page on
            // notifyDataSetChanged instead of keeping the old fragments.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Must match the three tabs added in setupTabs, because tab and page indexes are used
            // interchangeably.
            return 3;
        }

    }

    private InviteFriendsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabHost tabHost;
    private FacebookLoginFragment fbLoginFragment;
    private TwitterLoginFragment twLoginFragment;

    @Override
    public void onResume() {
        super.onResume();
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_invite_friends);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_common_viewpager_with_tabhost);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        setupTabs();
        pagerAdapter = new InviteFriendsPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 3 is more than the two neighbours any page has, so all three pages stay
        // created while the screen is open.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);

        // Swipes reach onPageSelected, which moves the tab.
        viewPager.setOnPageChangeListener(this);

        if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_SELECTED_TAB)) {
            final String preselectedTab = getIntent().getStringExtra(BUNDLE_KEY_SELECTED_TAB);
            // The tab-change listener is already attached, so selecting a tab by tag here also
            // moves the pager through onTabChanged.
            tabHost.setCurrentTabByTag(preselectedTab);
        }
    }

    private void setupTabs() {
        tabHost.setup();

        // The divider drawable is set only before Honeycomb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        }

        TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TAG_FACEBOOK);
        // Facebook starts with its active icon because tab 0 is selected first; the other tabs
        // start inactive.
        View tabIndicator = getTabView(R.drawable.tab_indicator_facebook_active);
        tabIndicator.setTag(R.id.view_metas, new TabIndicator(R.drawable.tab_indicator_facebook_active, R.drawable.tab_indicator_facebook_inactive, TAB_TAG_FACEBOOK));
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(R.id.tab_main);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(TAB_TAG_TWITTER);
        tabIndicator = getTabView(R.drawable.tab_indicator_twitter_inactive);
        tabIndicator.setTag(R.id.view_metas, new TabIndicator(R.drawable.tab_indicator_twitter_active, R.drawable.tab_indicator_twitter_inactive, TAB_TAG_TWITTER));
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(R.id.tab_main);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(TAB_TAG_OTHER);
        tabIndicator = getTabView(R.drawable.tab_indicator_other_inactive);
        tabIndicator.setTag(R.id.view_metas, new TabIndicator(R.drawable.tab_indicator_other_active, R.drawable.tab_indicator_other_inactive, TAB_TAG_OTHER));
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(R.id.tab_main);
        tabHost.addTab(tabSpec);

        // The listener is attached only after these two switches, so they do not reach
        // onTabChanged; the screen starts on tab 0.
        tabHost.setCurrentTab(1);
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(this);
    }

    /**
     * Inflated with a null root, which the annotation keeps lint from flagging.
     */
    @SuppressLint("InflateParams")
    private View getTabView(Integer iconId) {
        View view = getLayoutInflater().inflate(R.layout.view_invite_friends_tab, null);

        ((ImageView) view.findViewById(R.id.icon)).setImageResource(iconId);

        return view;
    }

    /**
     * Gives the active icon to the tab whose tag matches and the inactive icon to every other tab;
     * views without a TabIndicator tag are skipped.
     */
    private void updateTabView(String tag) {
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            View view = tabHost.getTabWidget().getChildTabViewAt(i);

            if (view == null || view.getTag(R.id.view_metas) == null) {
                continue;
            }

            TabIndicator tabIndicator = (TabIndicator) view.getTag(R.id.view_metas);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(tabIndicator.tab.equals(tag) ?
                    tabIndicator.activeIconRes : tabIndicator.inactiveIconRes);
        }
    }

    @Override
    public void onTabChanged(String tag) {
        updateTabView(tag);
        // Tab index is used directly as the page index.
        viewPager.setCurrentItem(tabHost.getCurrentTab());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int pos, float posOffset, int posOffsetPix) {
    }

    @Override
    public void onPageSelected(int pos) {
        // TabHost.setCurrentTab returns early when the tab is already current, which keeps this
        // and onTabChanged from calling each other in a loop.
        tabHost.setCurrentTab(pos);
    }

    /**
     * Only positions 0 and 1 map to network codes; getItem never passes the last position here.
     */
    private String socialNetworkFrom(int pos) {
        String result = new String();

        if (pos == 0) {
            result = "FB";
        } else if (pos == 1) {
            result = "TW";
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go on to the fragments so that a login fragment inside the pager receives the
        // result of an activity it started.
        super.onActivityResult(requestCode, resultCode, data);

        if (isFinishing()) {
            return;
        }

        FragmentManager childFragmentManager = getSupportFragmentManager();

        if (childFragmentManager == null) {
            return;
        }

        List<Fragment> childFragments = childFragmentManager.getFragments();

        // The list from getFragments can hold null slots, which the loop below skips.
        if (childFragments == null || childFragments.size() == 0) {
            return;
        }

        for (Fragment childFragment : childFragments) {
            if (childFragment != null && !childFragment.isDetached() && !childFragment.isRemoving()) {
                childFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onUpdateRequested(Bundle extra) {
        if (isFinishing()) {
            return;
        }

        // Rebuilds every page, since getItemPosition returns POSITION_NONE, so each social tab
        // shows a login or an invite list according to its current connection state.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }
}
