/*
 * Shows feedback about one user in two tabs, sold and purchased, each backed by a FeedbackFragment
 * page in a ViewPager. The TabHost and the pager keep each other in step through their listeners.
 * When the shown user is someone other than the logged-in user, the activity also loads that
 * user's open rating opportunities, and these decide whether the write-feedback menu item is
 * shown. A successful rating, or an update request from a fragment, reloads those opportunities
 * and marks the screen as changed, so leaving through the home button reports RESULT_OK to the
 * caller.
 */
package com.obvafen.client.activity.feedback;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvafen.client.R;
import com.obvafen.client.activity.AbstractLoadingActivity;
import com.obvafen.client.activity.RatingActivity;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.fragment.feedback.FeedbackFragment;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.v2.RatingOpportunity;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;

import java.io.Serializable;
import java.util.List;

/**
 * Needed because getTabView inflates the tab title layout with a null parent.
 */
@SuppressLint("InflateParams")
public class FeedbackActivity extends AbstractLoadingActivity implements ViewPager.OnPageChangeListener,
  TabHost.OnTabChangeListener, AbstractFragment.PageUpdateListener
{
  /**
   * Intent extra keys that openFeedback writes and onCreate and prepareTabs read.
   */
  public static final String BUNDLE_KEY_USER_ID = "bundle_key_user_id";
  public static final String BUNDLE_KEY_USER_NAME = "bundle_key_user_name";
  public static final String BUNDLE_KEY_PRESELECTED_TAB = "bundle_key_preselected_tab";
  
  /**
   * Tab tags for the two tabs. Passing TAB_TAG_PURCHASED as the preselected tag opens the second
   * tab; any other value leaves the first tab selected.
   */
  public static final String TAB_TAG_SOLD = "tab_tag_sold";
  public static final String TAB_TAG_PURCHASED = "tab_tag_purchased";

  /**
   * Holds the last web service result, or null if a load failed or none has run. Each reload
   * clears it in place before the new result replaces it.
   */
  private List<RatingOpportunity> awaitingFeedbackItems;
  /**
   * This stays null until onCreateOptionsMenu runs. Because both the menu creation and the load
   * callback call updateMenuVisibility, the result is correct whichever of the two happens first.
   */
  private MenuItem writeFeedbackMenu;
  private TabHost tabHost;
  private FeedbackPagerAdapter pagerAdapter;
  private ViewPager viewPager;
  private String userId;
  private String userName;

  /**
   * Set after a rating is saved or a fragment asks for an update. The home button reads it to
   * decide whether to report RESULT_OK.
   */
  private boolean mustUpdate;
  
  /**
   * opens the feedback screen for the current logged in user
   * 
   * @param context
   */
  public static void openFeedback(Context context)
  {
    // A null user id is treated as the logged-in user. onCreate and onResume then pick the "my"
    // analytics events, and no awaiting items are loaded.
    openFeedback(context, null, null);
  }

  /**
   * Opens the feedback screen for the user with the given username and id
   * 
   * @param context
   *          the context to start the activity
   * @param userId
   *          of the user
   * @param userName
   *          name of the user
   */
  public static void openFeedback(Context context, String userId, String userName)
  {
    openFeedback(context, userId, userName, null);
  }

  /**
   * Opens the feedback screen for the user with the given username and id
   * 
   * @param context
   *          the context to start the activity
   * @param userId
   *          of the user
   * @param userName
   *          name of the user
   * @param preselectedTabTag
   */
  public static void openFeedback(Context context, String userId, String userName,
    String preselectedTabTag)
  {
    Intent intent = new Intent(context, FeedbackActivity.class);
    intent.putExtra(BUNDLE_KEY_USER_ID, userId);
    intent.putExtra(BUNDLE_KEY_USER_NAME, userName);
    // The tab extra is written only when it is non-empty, so prepareTabs' hasExtra check sees it
    // only when a tag was actually given.
    if (!TextUtils.isEmpty(preselectedTabTag))
    {
      intent.putExtra(BUNDLE_KEY_PRESELECTED_TAB, preselectedTabTag);
    }
    context.startActivity(intent);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Reloading on every resume refreshes the menu state after returning from other screens.
    loadAwaitingFeedbackItems();
    // An empty id, or the logged-in user's own id, counts as the own-feedback screen; any other id
    // counts as another user's screen.
    if (!TextUtils.isEmpty(userId) && !UserInfoManager.getInstance(this)
      .isSameUser(userId))
    {
      AppEventManager.getInstance()
        .sendScreenEvent(this, R.string.screen_feedback);
    }
    else
    {
      AppEventManager.getInstance()
        .sendScreenEvent(this, R.string.screen_my_feedback);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_hosting_feedback_v2);

    this.getSupportActionBar()
      .setDisplayHomeAsUpEnabled(true);
    if (getIntent() != null)
    {
      // Both values may be null when the caller passed none; the rest of the class treats that as
      // the logged-in user.
      userId = getIntent().getStringExtra(BUNDLE_KEY_USER_ID);
      userName = getIntent().getStringExtra(BUNDLE_KEY_USER_NAME);
    }


    if (!TextUtils.isEmpty(userId) && !UserInfoManager.getInstance(this)
      .isSameUser(userId))
    {
      AppEventManager.getInstance()
      .createEvent(
        AppEvent.createEvent(R.string.analytics_event_go_others_ratings,
                             this));
    }
    else
    {
      AppEventManager.getInstance()
        .createEvent(AppEvent.createEvent(R.string.analytics_event_go_my_ratings,
                                          this));
    }

    // tabs
    tabHost = (TabHost) findViewById(android.R.id.tabhost);
    pagerAdapter = new FeedbackPagerAdapter(getSupportFragmentManager());
    viewPager = (ViewPager) findViewById(R.id.pager);
    // There are only two pages, so this keeps the page that is not showing alive instead of
    // rebuilding it.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(this);
    // This must run after the adapter is set, because a preselected tab calls onTabChanged, which
    // moves the pager.
    prepareTabs();
  }

  private void prepareTabs()
  {
    tabHost.setup();
    if (Build.VERSION.SDK_INT < 11)
    {
      // Only older platform versions get the custom divider drawable.
      tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
    }

    TabHost.TabSpec spec = tabHost.newTabSpec(TAB_TAG_SOLD);
    spec.setIndicator(getTabView(getString(R.string.feedback_screen_tab_sold)));
    // Both tabs share the same content view. The visible page content comes from the ViewPager,
    // not from the TabHost.
    spec.setContent(R.id.tab_main);
    tabHost.addTab(spec);

    spec = tabHost.newTabSpec(TAB_TAG_PURCHASED);
    spec.setIndicator(getTabView(getString(R.string.feedback_screen_tab_purchased)));
    spec.setContent(R.id.tab_main);
    tabHost.addTab(spec);

    // select each tab once before listening for tab changes
    tabHost.setCurrentTab(1);
    tabHost.setCurrentTab(0);
    // The listener is attached only after the initial selections, so those selections do not drive
    // the pager. The later preselection does move it.
    tabHost.setOnTabChangedListener(this);

    if (getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_PRESELECTED_TAB))
    {
      if (TAB_TAG_PURCHASED.equals(getIntent().getStringExtra(BUNDLE_KEY_PRESELECTED_TAB)))
      {
        // Switching to tab 1 here fires onTabChanged, which moves the pager to page 1, the buyer
        // perspective.
        tabHost.setCurrentTab(1);
      }
    }
  }

  /**
   * Updates a tab's title with a count. The "seller" perspective maps to tab 0 and any other value
   * to tab 1. For example, ("seller", 3) sets the sold title followed by " (3)", while a count of
   * 0 or less shows the bare title. Failures such as a null perspective or a missing tab child are
   * caught and only printed.
   */
  public void setTabCount(String perspective, int count)
  {
    try
    {
      TextView tabTitle = (TextView) tabHost.getTabWidget()
        .getChildAt(perspective.equals("seller") ? 0 : 1)
        .findViewById(R.id.title);
      tabTitle.setText(getString(perspective.equals("seller") ? R.string.feedback_screen_tab_sold
        : R.string.feedback_screen_tab_purchased) + (count > 0 ? " (" + count + ")" : ""));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void loadAwaitingFeedbackItems()
  {
    // The old list is cleared in place first. If the user is the logged-in user, no request
    // follows, so the menu stays hidden.
    if (awaitingFeedbackItems != null)
    {
      awaitingFeedbackItems.clear();
    }
    if (userId != null
      && !UserInfoManager.getInstance(this)
        .isSameUser(userId))
    {
      // Rating opportunities are requested only for another user.
      getWebService().getItemsRequiringRating(userId,
                                              new DataRequestCallback<List<RatingOpportunity>>()
        {

          @Override
          public void onWebServiceResult(List<RatingOpportunity> result)
          {
            awaitingFeedbackItems = result;
            updateMenuVisibility();

          }

          @Override
          public void onWebServiceException(Exception exception)
          {
            // A failed request is handled like an empty result: the list becomes null and the menu
            // item is hidden.
            onWebServiceResult(null);
          }
        });
    }
  }

  private void updateMenuVisibility()
  {
    if (!isFinishing() && writeFeedbackMenu != null)
    {
      // The item is visible only for another user with at least one awaiting item, and only after
      // the menu exists and while the activity is not finishing.
      writeFeedbackMenu.setVisible(!isSameUser(userId) && userId != null
                                   && awaitingFeedbackItems != null
                                   && awaitingFeedbackItems.size() != 0);
    }
  }

  private View getTabView(String title)
  {
    // The view is inflated without a parent because TabHost attaches it later as the tab
    // indicator.
    View view = getLayoutInflater().inflate(R.layout.view_discover_tab_title, null);
    ((TextView) view.findViewById(R.id.title)).setText(title);

    return view;
  }

  /* Creates the menu items */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.feedback_page_menu, menu);
    writeFeedbackMenu = menu.findItem(R.id.menu_item_write_feedback);

    // The awaiting items may have arrived before the menu existed, so visibility is applied here
    // too.
    updateMenuVisibility();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.menu_item_write_feedback)
    {
      // This is reached if the menu was shown but the list has since been cleared or failed to
      // load.
      if (awaitingFeedbackItems == null || awaitingFeedbackItems.size() <= 0)
      {
        Utils.showToast(this, R.string.no_transaction);
      }
      else
      {
        Intent intent = new Intent(this, RatingActivity.class);
        // Only the first awaiting opportunity is rated. The perspective is "seller" when the
        // logged-in user sold that item and "buyer" otherwise.
        intent.putExtra("item_id",
                        awaitingFeedbackItems.get(0)
                          .getItem()
                          .getItemID());
        intent.putExtra("perspective",
                        isSameUser(awaitingFeedbackItems.get(0)
                          .getItem()
                          .getSeller()
                          .getUserID()) ? "seller"
                                          : "buyer");
        intent.putExtra("user",
                        (Serializable) awaitingFeedbackItems.get(0)
                          .getUser());
        // The outcome comes back in onActivityResult under REQUEST_RATE_USER.
        startActivityForResult(intent, RatingActivity.REQUEST_RATE_USER);
        AppEventManager.getInstance()
          .createEvent(AppEvent.createEvent(R.string.analytics_event_leave_rating,
                                            this));
      }

    }
    else if (item.getItemId() == android.R.id.home)
    {

      // When something changed, the caller receives RESULT_OK before the screen closes.
      if (mustUpdate)
      {
        setResult(RESULT_OK);
        finish();
      }
      onBackPressed();
      return true;
    }
    return false;
  }

  private boolean isSameUser(String userId)
  {
    return UserInfoManager.getInstance(this)
      .isSameUser(userId);
  }

  @Override
  public void onTabChanged(String tabId)
  {
    // A tab selection moves the pager to the page with the same index. onPageSelected does the
    // reverse mapping.
    viewPager.setCurrentItem(tabHost.getCurrentTab());
  }

  @Override
  public void onPageScrollStateChanged(int state)
  {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
  }

  @Override
  public void onPageSelected(int position)
  {
    // A page swipe selects the matching tab. The tab and page indexes are the same: 0 is
    // sold/seller and 1 is purchased/buyer.
    tabHost.setCurrentTab(position);
  }

  /**
   * Builds a new FeedbackFragment for each page. Position 0 gets the "seller" perspective and
   * every other position gets "buyer", together with the shown user's id and name.
   */
  private class FeedbackPagerAdapter extends FragmentStatePagerAdapter
  {
    public FeedbackPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
      FeedbackFragment frag = new FeedbackFragment();
      Bundle args = new Bundle();
      if (position == 0)
      {
        args.putString("bundle_key_perspective",
                       "seller");
      }
      else
      {
        args.putString("bundle_key_perspective",
                       "buyer");
      }

      args.putString("bundle_key_user_id", userId);
      args.putString("bundle_key_user_name", userName);

      frag.setArguments(args);
      return frag;
    }

    @Override
    public int getCount()
    {
      // Two pages, matching the two tabs added in prepareTabs.
      return 2;
    }
  }

  /**
   * Called by a page fragment when its data changed. The menu data is reloaded and the caller will
   * be told about the change on exit.
   */
  @Override
  public void onUpdateRequested(Bundle params)
  {
    loadAwaitingFeedbackItems();
    mustUpdate = true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful rating triggers a reload. Cancelling the rating screen changes nothing.
    if (requestCode == RatingActivity.REQUEST_RATE_USER && resultCode == RESULT_OK)
    {
      loadAwaitingFeedbackItems();
      mustUpdate = true;
    }
  }
}
