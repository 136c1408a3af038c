/*
 * Base class for the main screens, providing shared navigation: a left drawer built from
 * BuildConstants.leftMenuMap, an action bar with alerts, search and sell items, and a toolbar
 * spinner listing connected marketplaces followed by categories. Incoming intents are routed to
 * other screens: menu pre-open keys, push payloads, deep links and shared images. Fragments in
 * content_frame are handled two separate ways: changeFragment replaces the content by a registered
 * tag and tracks lastFragment, which back navigation reads, while showFragment and popFragment
 * keep their own stack of timestamped tags. Subclasses must call setupMenu and setupSpinner after
 * their layout exists, because every drawer and spinner method looks up views by id.
 */
package com.obvafen.client.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvafen.client.BuildConstants;
import com.obvafen.client.KahunaPushReceiver;
import com.obvafen.client.MoveToCarousellManager;
import com.obvafen.client.R;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.activity.bidding.MyOrdersActivity;
import com.obvafen.client.activity.feedback.FeedbackActivity;
import com.obvafen.client.activity.login.IntroductionActivity;
import com.obvafen.client.activity.payments.withdraw.WithdrawActivity;
import com.obvafen.client.activity.search.SearchUsersActivity;
import com.obvafen.client.activity.sell.QuickSellActivity;
import com.obvafen.client.activity.social.FindFriendsActivity;
import com.obvafen.client.activity.social.InviteFriendsActivity;
import com.obvafen.client.activity.social.RecommendedUsersActivity;
import com.obvafen.client.adapter.AlertsAdapter;
import com.obvafen.client.adapter.LeftMenuItemAdapter;
import com.obvafen.client.adapter.base.SeparatedListAdapter;
import com.obvafen.client.adapter.categories.CategoriesSpinnerItemAdapter;
import com.obvafen.client.data.payments.paypal.PayPalPaymentMethod;
import com.obvafen.client.fragment.CategoryPickerFragment;
import com.obvafen.client.fragment.DiscoverFragment;
import com.obvafen.client.fragment.DiscoverHostingFragment;
import com.obvafen.client.fragment.MyWishListFragment;
import com.obvafen.client.fragment.NestedSearchFragment;
import com.obvafen.client.fragment.common.AbstractFragment;
import com.obvafen.client.model.Alert;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.model.LeftMenuItem;
import com.obvafen.client.model.Notification;
import com.obvafen.client.model.categories.CategoriesSpinnerItem;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.model.v2.Push;
import com.obvafen.client.model.v2.PushPayload;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.DeepLinksHandler;
import com.obvafen.client.tool.LoadingInterface;
import com.obvafen.client.tool.MarketPlacesManager;
import com.obvafen.client.tool.NotificationProcessManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.TabStack;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.kahuna.sdk.Kahuna;
import com.zenvavo.common.location.LocationProvider;
import com.zenvavo.common.util.Logger;

import java.lang.reflect.Field;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

@SuppressLint("InlinedApi")
public abstract class BaseActivity extends AbstractLoadingActivity implements LoadingInterface,
	AdapterView.OnItemClickListener, View.OnClickListener, NotificationProcessManager.NotificationManagerListener {

	/**
	 * Implemented by fragments that showFragment reuses rather than re-adds: when the same class
	 * is already visible, it receives the new arguments here.
	 */
	public interface Updatable {
		public void onUpdateRequested(Bundle data);
	}

	/**
	 * Registered listeners are asked in registration order by shouldOverrideBack; the first that
	 * returns true consumes the back press.
	 */
	public interface BackListener {
		public boolean onBackPressed();
	}


	/**
	 * Upper bound checked against errorCounter before trackNotificationState resends a status; a
	 * failure resends only while errorCounter <= this value, otherwise the counter is reset to 0.
	 */
	private static final int MAX_RETRY_COUNT = -1;

    /**
     * Intent extra key whose string value names a menu action. handleOpenMenuItem stores it, and
     * onResume acts on it when it equals one of the four values below; any other value is dropped.
     */
    public static final String BUNDLE_KEY_ITEM_MENU = "key";
	public static final String BUNDLE_KEY_ITEM_MENU_SELL = "sell";
	public static final String BUNDLE_KEY_ITEM_MENU_SEARCH_ITEM = "search_item";
	public static final String BUNDLE_KEY_ITEM_MENU_SEARCH_USER = "search_user";
	public static final String BUNDLE_KEY_ITEM_MENU_ALERTS = "alerts";

	/**
	 * Chosen through setMenuItems and applied in onCreateOptionsMenu: MAIN_ACTIVITY shows sell and
	 * hides the spinner, DISCOVER_ACTIVITY hides sell and shows the spinner.
	 */
	public enum ActionMenuItemsConfig {
		MAIN_ACTIVITY,
		DISCOVER_ACTIVITY
	}

	/**
	 * Set back to true whenever setupSpinner rebuilds the spinner, and when changeFragment
	 * receives a bundle holding both category and subcategory filters.
	 */
	protected boolean firstTime = true;
	// action menu
	private MenuItem alertsMenuItem;
	/**
	 * Badge view inside the alerts action view; it is null until the options menu has been
	 * inflated.
	 */
	private TextView alertsUnreadCount;
	/**
	 * Holds the unread count apart from the badge view, so the value survives each menu
	 * re-inflation; onCreateOptionsMenu copies it into the badge and hides the badge at 0.
	 */
	private int alertsUnreadCountVal;
	private MenuItem sellMenuItem;
	private MenuItem searchMenuItem;
	private ActionMenuItemsConfig menuItemsConfig = ActionMenuItemsConfig.MAIN_ACTIVITY;

	// left menu
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer panel passed to isDrawerOpen; it is null when the layout has no left_drawer.
     */
    private View leftMenuView;
    private View drawerContent;
	private SeparatedListAdapter leftMenuAdapter;
	private ListView leftMenuListView;
	/**
	 * Set from the intent by handleOpenMenuItem, then consumed and cleared in onResume so that
	 * each request fires once.
	 */
	private String menuToPreopen;

	// toolbar category spinner
	private CategoriesSpinnerItemAdapter toolbarSpinnerCategoriesAdapter = null;
	/**
	 * Assigned only in setupSpinner. It stays null if the layout lacks spinner_toolbar, which
	 * turns every spinner method into a no-op.
	 */
	private Spinner toolbarSpinner;

	/**
	 * Stack used by showFragment and popFragment. Each entry's name is a unique fragment tag;
	 * getLastFragment drops entries whose fragment the manager no longer holds.
	 */
	private Stack<TabStack.StackEntry> fragmentStack = new Stack<>();
	/**
	 * Maps each tag to a fragment class. Only the five tags registered in onCreate can be passed
	 * to changeFragment(String, Bundle).
	 */
	private HashMap<String, Class<? extends Fragment>> fragmentMap = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before anything else so that changeFragment calls from subclasses or from
		// onBackPressed can resolve their tags.
		fragmentMap.put(CATEGORY_PICKER_TAG, CategoryPickerFragment.class);
		fragmentMap.put(MY_WISHLIST_TAG, MyWishListFragment.class);
		fragmentMap.put(DISCOVER_HOSTING_TAG, DiscoverHostingFragment.class);
		fragmentMap.put(DISCOVER_TAG, DiscoverFragment.class);
		fragmentMap.put(SEARCH_TAG, NestedSearchFragment.class);
		// The Facebook SDK is initialised once per process; later activity creations see
		// isInitialized() and skip it.
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(getApplicationContext());
			FacebookSdk.setApplicationId(getResources().getString(R.string.facebook_app_id));
		}

		LocationProvider.getInstance(this).forceSingleLocationUpdate();

		try {
			// Pretend the device has no hardware menu key so the overflow menu is always shown
			ViewConfiguration config = ViewConfiguration.get(this);

			// The field is static, so setBoolean on this config changes the process-wide value.
			// Any reflection failure falls into the empty catch and the device default stays in
			// place.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			// ignore if cannot find "sHasPermanentMenuKey" field or access denied
		}

		// Runs on every creation. Without auth it starts IntroductionActivity and calls finish(),
		// but finish() does not return early, so subclass code after super.onCreate still runs.
		handleShare(getIntent());
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		if(mDrawerToggle!=null) mDrawerToggle.syncState();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws the drawer rows so that rows changed while the activity was paused, such as the
		// profile row written by setUserData, appear.
		if (leftMenuAdapter != null)
			leftMenuAdapter.notifyDataSetChanged();

		// Sell and alerts reuse onOptionsItemSelected with the stored menu items, so they take the
		// same path as a tap. The two search keys open their screens directly.
		if (menuToPreopen != null) {
			switch (menuToPreopen) {
				case BUNDLE_KEY_ITEM_MENU_SELL:
					onOptionsItemSelected(sellMenuItem);
					break;

				case BUNDLE_KEY_ITEM_MENU_ALERTS:
					onOptionsItemSelected(alertsMenuItem);
					break;

				case BUNDLE_KEY_ITEM_MENU_SEARCH_ITEM:
					NewSearchActivity.openSearchResults(this);
					break;

				case BUNDLE_KEY_ITEM_MENU_SEARCH_USER:
					SearchUsersActivity.openSearchUsers(this);
					break;
			}
			menuToPreopen = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Notification callbacks are received only between onStart and onStop; while registered,
		// onHandleNotification refreshes the alert count.
		getNotificationManager().registerListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		getNotificationManager().unregisterListener(this);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The menu key is only stored here and acted on in the following onResume; push, deep link
		// and share are then handled at once, in that order.
		handleOpenMenuItem(intent);
		handlePush(intent);
		handleDeepLink(intent);
		handleShare(intent);
	}

	@Override
	public void onBackPressed() {
		// Priority order: an open drawer closes first, then BackListeners may consume the press.
		// Otherwise the category picker finishes the activity and any other changeFragment page
		// returns to the picker. Example: wishlist, then back, shows the picker; a second back
		// finishes.
		if (mDrawerLayout != null && leftMenuView != null && mDrawerLayout.isDrawerOpen(leftMenuView)) {
			mDrawerLayout.closeDrawers();
		} else {
			final boolean shouldOverrideBack = shouldOverrideBack();

			if (!shouldOverrideBack) {
				if (lastFragment instanceof CategoryPickerFragment) {
					finish();
				} else
					changeFragment(CATEGORY_PICKER_TAG, null);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// When the drawer toggle exists it consumes taps on the home icon, so the
		// android.R.id.home branch below is reached only when no toggle was set up.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			result = true;
        } else {
			if (item.getItemId() == R.id.menu_item_sell) {
				final Intent intent = new Intent(this, QuickSellActivity.class);
				// Request code 13302 is also used by handleShare when it launches quick sell with
				// an image, so both launches return with the same code.
				startActivityForResult(intent, 13302);
				result = true;
            } else if (item.getItemId() == R.id.menu_item_search) {
				NewSearchActivity.openSearchResults(this);
				result = true;
            } else if (item.getItemId() == android.R.id.home) {
                finish();
                result = true;
            } else
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Called again after each invalidateOptionsMenu, so the three item references and the
		// badge view are replaced each time.
		getMenuInflater().inflate(R.menu.main_menu, menu);

		alertsMenuItem = menu.findItem(R.id.menu_item_alerts);
		searchMenuItem = menu.findItem(R.id.menu_item_search);
		sellMenuItem = menu.findItem(R.id.menu_item_sell);

		// The alerts item uses a custom action view, and the badge is a child of it.
		alertsUnreadCount = (TextView) MenuItemCompat.getActionView(alertsMenuItem)
				.findViewById(R.id.alerts_unread_count);
		alertsUnreadCount.setText(String.valueOf(alertsUnreadCountVal));
		switch (menuItemsConfig) {
			case MAIN_ACTIVITY:
				alertsUnreadCount.setVisibility(alertsUnreadCountVal == 0 ? View.GONE : View.VISIBLE);
				alertsMenuItem.setVisible(true);
				searchMenuItem.setVisible(true);
				sellMenuItem.setVisible(true);
				hideSpinner();
				break;

			case DISCOVER_ACTIVITY:
				alertsMenuItem.setVisible(true);
				alertsUnreadCount.setVisibility(alertsUnreadCountVal == 0 ? View.GONE : View.VISIBLE);
				searchMenuItem.setVisible(true);
				sellMenuItem.setVisible(false);
				showSpinner();
				break;

			default:
				alertsMenuItem.setVisible(true);
				searchMenuItem.setVisible(true);
				sellMenuItem.setVisible(true);
				break;
		}

		// Custom action views take their own clicks, so the alerts image gets this activity as
		// listener and onClick opens the alerts screen.
		if (alertsMenuItem.isVisible())
			MenuItemCompat.getActionView(alertsMenuItem).findViewById(R.id.alerts_image).setOnClickListener(this);

		return true;
	}

	/**
	 * invalidateOptionsMenu makes onCreateOptionsMenu run again, which applies the new config and
	 * shows or hides the spinner.
	 */
	public void setMenuItems(ActionMenuItemsConfig option) {
		menuItemsConfig = option;
		invalidateOptionsMenu();
	}

	public int getActionBarHeight() {
		// Before Honeycomb the attribute comes from the app's R (support library); from Honeycomb
		// on, the platform attribute is used. The result stays 0 if the theme does not define it.
		final int actionBarSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.attr.actionBarSize :
				android.R.attr.actionBarSize;
		int actionBarHeight = 0;
		final TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	private void setContentPadding(final View view, final int topPadding) {
		if (view != null) {
			// Only the top padding is set; left, right and bottom are forced to 0.
			view.setPadding(0, topPadding, 0, 0);
		}
	}

	protected void setupSpinnerIfNeeded() {
		if(toolbarSpinner!=null) {
			// The expected item count is connected marketplaces plus categories. Example: 2
			// marketplaces and 10 categories give 12; if the spinner shows 11, it is rebuilt with
			// no selection kept.
			int markets = 0;
			if(MarketPlacesManager.getInstance(getApplicationContext()).hasMarketplaces())
				markets = MarketPlacesManager.getInstance(getApplicationContext()).getConnectedMarketplaces().size();
			if(markets+CategoryManager.getInstance(this).getCategories().size()!=toolbarSpinner.getCount())
				setupSpinner();  // need to re-setup spinner because the number of categories has somehow changed
		}
	}
	protected void setupSpinner() {
		setupSpinner(null);
	}
	/**
	 * Marketplace rows come first and use their localized title both as label and as id; category
	 * rows use the localized title as label and the category code as id. setSpinnerSelection
	 * matches on that id.
	 */
	protected void setupSpinner(final String selectedTitle_arg) {
		firstTime = true;
		toolbarSpinner = (Spinner) findViewById(R.id.spinner_toolbar);
		if (toolbarSpinner != null) {
			ArrayList<CategoriesSpinnerItem> category_names = new ArrayList<CategoriesSpinnerItem>();
			if(MarketPlacesManager.getInstance(getApplicationContext()).hasMarketplaces()) {
				for(Marketplace marketplace : MarketPlacesManager.getInstance(getApplicationContext()).getConnectedMarketplaces()) {
					category_names.add(new CategoriesSpinnerItem(marketplace.getLocalizedTitle(),marketplace.getLocalizedTitle(),CategoriesSpinnerItem.ItemType.MARKETPLACE));
				}
			}
			List<Category> categories = CategoryManager.getInstance(this).getCategories();
			for (Category category : categories) {
				CategoriesSpinnerItem items = new CategoriesSpinnerItem(category.getLocalizedTitle(), category.getCategory(), CategoriesSpinnerItem.ItemType.CATEGORY);
				category_names.add(items);
			}

			try {
				toolbarSpinnerCategoriesAdapter = new CategoriesSpinnerItemAdapter(getApplicationContext(), category_names);
				toolbarSpinner.setAdapter(toolbarSpinnerCategoriesAdapter);
				if (selectedTitle_arg != null) {
					setSpinnerSelection(selectedTitle_arg);
				}
			} catch (Exception e) {
				// If building the adapter throws, the adapter is cleared, so the spinner is empty
				// and the next showSpinner call sees a null adapter and tries to build it again.
				toolbarSpinnerCategoriesAdapter = null;
				toolbarSpinner.setAdapter(null);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear search over the adapter's title ids: the first match is selected without animation,
	 * and no match leaves the current selection unchanged.
	 */
	protected void setSpinnerSelection(final String selectedTitle) {
		if (toolbarSpinner != null) {
			for (int i = 0; i < toolbarSpinner.getCount(); i++) {
				CategoriesSpinnerItem catItem = (CategoriesSpinnerItem) toolbarSpinner.getAdapter().getItem(i);
				if (catItem.getTitleId().equals(selectedTitle)) {
					toolbarSpinner.setSelection(i,false);
					break;
				}
			}
		}
	}

	/**
	 * toolbarSpinner is assigned only in setupSpinner, so calling this before it does nothing.
	 */
	protected void setupOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener_arg) {
		if (toolbarSpinner != null) {
			toolbarSpinner.setOnItemSelectedListener(listener_arg);
		}
	}

	protected boolean isToolbarVisible() {
		return (toolbarSpinner != null && toolbarSpinner.getVisibility() == View.VISIBLE);
	}

	/**
	 * When marketplaces exist and the adapter size differs from marketplaces plus categories, the
	 * current selection id is saved and the adapter is nulled, so that setupSpinner rebuilds the
	 * list and selects that id again. Example: a third marketplace is connected while "shoes" is
	 * selected; the list grows by one and "shoes" stays selected.
	 */
	protected void showSpinner() {
		String selectedTitle = null;
		if (toolbarSpinner != null ) {
			if(MarketPlacesManager.getInstance(getApplicationContext()).hasMarketplaces()) {
				if(toolbarSpinnerCategoriesAdapter != null && MarketPlacesManager.getInstance(getApplicationContext()).getConnectedMarketplaces().size() + CategoryManager.getInstance(this).getCategories().size() != toolbarSpinnerCategoriesAdapter.getCount()) {
					selectedTitle = ((CategoriesSpinnerItem)toolbarSpinner.getSelectedItem()).getTitleId();
					toolbarSpinnerCategoriesAdapter = null; //marketplace connected, need to refresh spinner adapter
				}
			}
			// An adapter with at most one row is also treated as not yet built.
			if (toolbarSpinnerCategoriesAdapter == null || toolbarSpinnerCategoriesAdapter.getCount()<=1) {
				setupSpinner(selectedTitle);
			}
			if (toolbarSpinnerCategoriesAdapter != null) {
				if (toolbarSpinner.getAdapter() == null || toolbarSpinner.getAdapter().getCount() <= 1)
					toolbarSpinner.setAdapter(toolbarSpinnerCategoriesAdapter);

				// The title is hidden so that the spinner takes its place in the toolbar.
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				toolbarSpinner.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void hideSpinner() {
		// Title display is restored even when the layout has no spinner.
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		if (toolbarSpinner != null) {
			toolbarSpinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs the list, drawer_layout and left_drawer views, plus the toolBar from the superclass.
	 * If any of these views is missing, no toggle or drawer list is built. showFragment reads
	 * mDrawerLayout without a null check, so it depends on this method having found the drawer.
	 */
	protected void setupMenu() {
		leftMenuListView = (ListView) findViewById(R.id.list);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftMenuView = findViewById(R.id.left_drawer);
		drawerContent = findViewById(R.id.content_frame);
		if (leftMenuListView != null && mDrawerLayout!=null && leftMenuView != null) {
			mDrawerToggle = new ActionBarDrawerToggle(
					this,                  /* host Activity */
					mDrawerLayout,         /* DrawerLayout object */
					toolBar,           /* toolbar hosting the drawer indicator */
					R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
					R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
			) {
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
				}

				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
				}
			};

			mDrawerLayout.setDrawerListener(mDrawerToggle);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			mDrawerToggle.syncState();
			// Home-as-up must be enabled for the drawer indicator to appear in the toolbar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			mDrawerToggle.syncState();


			updateLeftMenu();
		}
	}

	/**
	 * Builds one section per entry of BuildConstants.leftMenuMap, in the map's iteration order.
	 * The first entry uses the three-argument addSection with false and later entries use the
	 * two-argument form. The old adapter is detached first, then replaced.
	 */
	private void updateLeftMenu() {
		int i = 0;
		leftMenuListView.setAdapter(null);
		leftMenuAdapter = new SeparatedListAdapter(this, R.layout.item_leftmenu_section);
		for (Map.Entry<Integer, List<LeftMenuItem>> leftMenuItems : BuildConstants.leftMenuMap.entrySet()) {
			if(i>0)
				leftMenuAdapter.addSection(getString(leftMenuItems.getKey()), new LeftMenuItemAdapter(this, leftMenuItems.getValue()));
			else
				leftMenuAdapter.addSection(getString(leftMenuItems.getKey()), new LeftMenuItemAdapter(this, leftMenuItems.getValue()),false);
			i++;
		}
		leftMenuListView.setAdapter(leftMenuAdapter);
		leftMenuListView.setOnItemClickListener(this);
	}

	public void setUserData() {
		if (UserInfoManager.getInstance(this).hasAuth() && UserInfoManager.getInstance(this).hasUserInfo()) {
			final DetailedUser user = UserInfoManager.getInstance(this).getUserProfile().getUser();
			final DecimalFormat df = new DecimalFormat("#.#");
			df.setRoundingMode(RoundingMode.HALF_EVEN);
			BuildConstants.leftMenuMap.get(R.string.left_menu_section_my_stuff).set(1, new LeftMenuItem("@"+user.getUsername(), user.getProfilePic(), true, true, R.drawable.profile_placeholder, LeftMenuItem.ItemTitleTag.PROFILE));
		}
		// The drawer is rebuilt even when no user data was written.
		updateLeftMenu();
	}


	/**
	 * The LoadingInterface methods are satisfied with inert values: loading and content are always
	 * reported false, and the setters ignore their input.
	 */
	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public void setLoading(boolean loading) {

	}

	@Override
	public void setLoadingMessage(String loadingMessage) {

	}

	@Override
	public void setLoadingError(String errorMessage, View.OnClickListener onErrorClick) {

	}

	@Override
	public void setLoadingError(View.OnClickListener onErrorClick) {

	}

	@Override
	public boolean getShowContent() {
		return false;
	}

	@Override
	public void setShowContent(boolean showContent) {

	}

	/**
	 * Fragment classes listed here are always added as a new instance, even when an instance of
	 * the same class is the visible current fragment.
	 */
	private static final List<String> POSSIBLE_DUPLICATES = Arrays.asList(DiscoverHostingFragment.class.getName());

	public Fragment showFragment(String fragmentClassName, final Bundle fragmentArguments) {
		return showFragment(fragmentClassName, fragmentArguments, false);
	}

	/**
	 * Returns null if the activity is destroyed. A new fragment is added unless the current one is
	 * visible, of the same class and not listed in POSSIBLE_DUPLICATES; in that case the current
	 * one is returned and updated. With a current fragment, replaceLastFragment removes it and
	 * pops its stack entry; otherwise it is hidden so popFragment can show it again. With no
	 * current fragment, every fragment in the manager is removed.
	 */
	public Fragment showFragment(String fragmentClassName, final Bundle fragmentArguments, final boolean replaceLastFragment) {
		Fragment result = null;
		if (!isActive()) {
			return null;
		}

		final FragmentManager fragmentManager = getSupportFragmentManager();
		// Instantiated before the branch is chosen, so in the reuse branch this instance is
		// discarded.
		final Fragment oldFragment = Fragment.instantiate(this, fragmentClassName, fragmentArguments);
		Fragment currentFragment = getLastFragment();
		// The tag is the class name followed by the current time in milliseconds, which makes each
		// pushed entry unique even for repeated classes.
		final String TAG = fragmentClassName + String.valueOf(new Date().getTime());
		final FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (currentFragment == null || !currentFragment.isVisible() || !currentFragment.getClass().getName().equals(fragmentClassName) || POSSIBLE_DUPLICATES.contains(fragmentClassName)) {
			if (currentFragment != null) {
				if(replaceLastFragment) {
					transaction.remove(currentFragment); //remove last fragment
					removeLastFragment();
				} else
					transaction.hide(currentFragment);
				transaction.add(R.id.content_frame, oldFragment, TAG);
			}
			else
			{
				//remove all fragments
				if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
					for (final Fragment fragment : fragmentManager.getFragments()) {
						if(fragment != null)
							transaction.remove(fragment);
					}
				}
				transaction.replace(R.id.content_frame, oldFragment, TAG);
			}

			// Reached only when the stack is empty, either on the first fragment or after
			// getLastFragment has pruned every stale entry.
			if (isFirstFragment()) {
				transaction.disallowAddToBackStack();
			}

			// Commit the transaction

			if (mDrawerLayout.isDrawerOpen(leftMenuView)) {
				closeDrawer();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// commitAllowingStateLoss does not throw if the state has already been
						// saved; this change may then be lost when the activity is restored.
						transaction.commitAllowingStateLoss();
						fragmentStack.push(new TabStack.StackEntry(TAG, fragmentArguments));
					}
				}, 200);
			} else {
				transaction.commitAllowingStateLoss();
				fragmentStack.push(new TabStack.StackEntry(TAG, fragmentArguments));

			}
			result = oldFragment;
		} else {
			// Reuse branch: nothing is added or pushed, only arguments are forwarded to Updatable
			// fragments and the drawer is closed.
			if (currentFragment instanceof Updatable) {
				((Updatable) currentFragment).onUpdateRequested(fragmentArguments);
			}
			closeDrawer();
			result = currentFragment;
		}

		return result;
	}

	private boolean isFirstFragment() {
		return fragmentStack.size() == 0;
	}
	/**
	 * Peeks at the top tag and looks it up in the fragment manager, popping entries whose fragment
	 * no longer exists until one is found or the stack is empty. Example: stack [A, B] where B was
	 * removed gives B popped and A returned. This pruning is a side effect that other methods
	 * depend on.
	 */
	private Fragment getLastFragment() {
		if (fragmentStack.isEmpty())
			return null;
		else {
			Fragment page = null;

			while (page == null && !fragmentStack.isEmpty()) {
				String lastFragmentTag = fragmentStack.peek().name;
				page = getSupportFragmentManager().findFragmentByTag(lastFragmentTag);
				if (page == null) {
					fragmentStack.pop();
				}
			}

			return page;
		}
	}

	private void removeLastFragment() {
		if(!fragmentStack.isEmpty()) {
			fragmentStack.pop();
		}
	}

	private boolean popFragment () {
		return popFragment(false, null);
	}
	/**
	 * Needs at least two entries after getLastFragment's pruning. It pops the top, shows the
	 * previous fragment and removes the current one. If the previous tag is not found, it returns
	 * false with the top entry already popped. With requestUpdate, a previous fragment that is a
	 * PageUpdateListener receives data.
	 */
	public boolean popFragment (final boolean requestUpdate, Bundle data) {
		Fragment currentPage = getLastFragment();
		boolean didSomething = false;

		if (fragmentStack.size() <= 1) {
			didSomething = false;
		} else {
			fragmentStack.pop();
			String previousFragmentTag = fragmentStack.peek().name;
			Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(previousFragmentTag);
			if (previousFragment == null) {
				didSomething = false;
			} else {
				final FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.show(previousFragment);
				if (currentPage != null) {
					transaction.remove(currentPage);
				}
				transaction.commitAllowingStateLoss();
				didSomething = true;
				if (requestUpdate && previousFragment instanceof AbstractFragment.PageUpdateListener) {
					((AbstractFragment.PageUpdateListener)previousFragment).onUpdateRequested(data);
				}
			}
		}

		return didSomething;
	}

	public Fragment showFragment(String fragmentClassName) {
		return showFragment(fragmentClassName, null);
	}
	private void closeDrawer() {
		// Safe to call without a drawer; it does nothing when mDrawerLayout is null.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(leftMenuView))
			mDrawerLayout.closeDrawers();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
		// Two adapters share this listener: the drawer's SeparatedListAdapter and an AlertsAdapter
		// list.
		if (parent.getAdapter() instanceof SeparatedListAdapter) {
			final Object item = ((SeparatedListAdapter)parent.getAdapter()).getItem(pos);
			if (item instanceof LeftMenuItem) {
				final Bundle bundle = new Bundle();
				// Every drawer row is gated: without auth the login flow opens, and without a
				// registered username onboarding opens; no row action runs in either case.
				if (!UserInfoManager.getInstance(this).hasAuth()) {
					requestLogin();
				} else if (!UserInfoManager.getInstance(getApplicationContext()).isUsernameRegistered()) {
					IntroductionActivity.showOnboarding(this);
				} else {
					switch (((LeftMenuItem) item).getTitleResource()) {
						case R.string.left_menu_item_my_listings:
							// The same flag keys are used by showUserProfile to choose the profile
							// tab: the overview tab for listings, the likes tab for likes.
							bundle.putBoolean("bundle_key_flag_tab_overview", true);
							ProfileActivity.openProfile(this, UserInfoManager.getInstance(this).getAuthId(),
									null,
									bundle);
							break;
						case R.string.left_menu_item_my_likes:
							bundle.putBoolean("bundle_key_flag_tab_likes", true);
							ProfileActivity.openProfile(this, UserInfoManager.getInstance(this).getAuthId(),
									null,
									bundle);
							break;
						case R.string.left_menu_item_my_wishlist:
							changeFragment(MY_WISHLIST_TAG, null);
							break;
						case R.string.left_menu_item_tell_friends:
							InviteFriendsActivity.openInviteFriends(this);
							AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_tell_my_friends, this));
							break;
						case R.string.left_menu_item_my_purchases:
							// openMyOrders receives 1100 for purchases and 1101 for sales.
							MyOrdersActivity.openMyOrders(this, 1100);
							AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_my_purchases, this));
							break;
						case R.string.left_menu_item_my_sales:
							MyOrdersActivity.openMyOrders(this, 1101);
							AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_my_purchases, this));
							break;
						case R.string.left_menu_item_my_earnings:
							startActivity(new Intent(this, WithdrawActivity.class));
							break;
						case R.string.left_menu_item_recommend_users:
							RecommendedUsersActivity.openRecommendedUsers(this);
							AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_recommended_users, this));
							break;
						case R.string.left_menu_item_find_friends:
							closeDrawer();
							FindFriendsActivity.openFindFriends(this);
							AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_find_friends, this));
							break;
						case R.string.left_menu_item_social_networks:
							closeDrawer();
							startActivityForResult(new Intent(this, ManageNetworksActivity.class), 0);
							AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_manage_networks, this));
							break;
						case R.string.left_menu_item_browse_categories:
							changeFragment(CATEGORY_PICKER_TAG, null);
							break;
						case R.string.left_menu_item_notifications:
							NotificationsSettingsActivity.openNotificationsSettings(this);
							AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_notifications_settings, getApplicationContext()));
							break;
						case R.string.left_menu_item_help_center:
							HelpScreenActivity.showHelpScreen(this, "ZendeskHelpPage");
							break;
						case R.string.left_menu_item_support:
							startActivity(new Intent(this, SendFeedbackActivity.class));
							break;
						case R.string.left_menu_item_loggout:
							doLogout();
							break;
						case R.string.left_menu_item_qa_tools:
							startActivity(new Intent(this, QATools.class));
							break;
						default:
							// Rows whose title resource matches no case fall back to their tag.
							// The PROFILE row written by setUserData carries a username instead of
							// a fixed title resource, so it is handled here.
							switch (((LeftMenuItem) item).getTag()) {
								case PROFILE:
									showSelfProfile();
									break;
								default:
									Logger.e(this, "The title of the menu item could not be matched!");
									break;
							}
					}
				}
			}
		} else if (parent.getAdapter() instanceof AlertsAdapter) {
			// An alert tap hands the alert to Utils.handleAlert, closes the drawer and logs an
			// analytics event.
			final Alert alert = ((AlertsAdapter) parent.getAdapter()).getItem(pos);
			handleAlert(alert);
			AppEventManager.getInstance().createEvent(AppEvent.createEvent(R.string.analytics_event_go_alert, this));
		}
	}

	public void showUserProfile(String user_id_arg, String userName) {
		ProfileActivity.openProfile(this, user_id_arg, userName);
	}

	@Override
	public void showUserProfile(String user_id_arg) {
		showUserProfile(user_id_arg, null);
	}

	/**
	 * When both id and name are null, the profile opened is the signed-in user's. A null Boolean
	 * flag counts as false.
	 */
	public void showUserProfile(String user_id_arg, String userName, Boolean showLikes, Boolean showSelling) {
		final Intent intent = new Intent(this, ProfileActivity.class);
		if (userName == null && user_id_arg == null)
			intent.putExtra("bundle_key_user_id", UserInfoManager.getInstance(this).getAuthId());
		else {
			intent.putExtra("bundle_key_user_id", user_id_arg);
			intent.putExtra("bundle_key_user_name", userName);
		}
		if (showLikes != null && showLikes.booleanValue()) {
			intent.putExtra("bundle_key_flag_tab_likes", true);
		}
		if (showSelling != null && showSelling.booleanValue()) {
			intent.putExtra("bundle_key_flag_tab_overview", true);
		}

		startActivity(intent);
	}

	public void showSelfProfile() {
		// Same gating as the drawer rows: the login flow or onboarding opens first when needed.
		if (!UserInfoManager.getInstance(this).hasAuth()) {
			requestLogin();
		} else if (!UserInfoManager.getInstance(getApplicationContext()).isUsernameRegistered()) {
			IntroductionActivity.showOnboarding(this);
		} else {
			showUserProfile(UserInfoManager.getInstance(this).getAuthId(), null);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.alerts_image)
			AlertsActivity.openAlerts(this);
	}

	/**
	 * The value is always stored, but the menu is invalidated only once the badge view exists;
	 * before that, the first onCreateOptionsMenu picks up the stored value.
	 */
	public void setAlertsUnreadCount(final int unreadCount) {
		alertsUnreadCountVal = unreadCount;
		if (alertsUnreadCount != null) {
			invalidateOptionsMenu();
		}
	}

	public void setAlertsUnreadCount(final List<Alert> alerts) {
		// Counts alerts not marked read. Example: 5 alerts with 2 read give 3.
		int i = 0;
		for (Alert alert : alerts) {
			if (!alert.isRead())
				i++;
		}
		setAlertsUnreadCount(i);
	}

	/**
	 * Shared by every trackNotificationState call in this activity and reset to 0 after a success.
	 */
	private int errorCounter;

	/**
	 * Reports a "read" status over the "push" channel, carrying the payload's protocol version. It
	 * runs only when authenticated and when the push has a payload.
	 */
	private void trackNotificationState(final Push push) {
		if (UserInfoManager.getInstance(this).hasAuth()) {
			if (push != null && push.getPayload() != null) {
				final Notification notification = new Notification(String.valueOf(push.getPayload().getProtocolVersion()), "read", "push");
				getWebService().setNotificationStatus(notification, new DataRequestCallback<Void>() {
					@Override
					public void onWebServiceResult(Void object) {
						errorCounter = 0;
					}

					@Override
					public void onWebServiceException(Exception exception) {
						if (errorCounter <= MAX_RETRY_COUNT) {
							errorCounter++;
							trackNotificationState(push);
						} else {
							errorCounter = 0;
						}
					}
				});
			}
		}
	}

	protected void loadAlerts() {
		if (UserInfoManager.getInstance(this).hasAuth()) {
			getWebService().getAlertsCount(new DataRequestCallback<String>() {
				@Override
				public void onWebServiceResult(String result) {
					// Null or empty responses leave the badge unchanged; failures are ignored as
					// well.
					if(result!=null && result.length()>0) {
						setAlertsUnreadCount(Integer.valueOf(result));
					}
				}

				@Override
				public void onWebServiceException(Exception exception) {
				}
			});
		}
	}

	private void handleAlert(Alert alert) {
		Utils.handleAlert(this, alert);

		closeDrawer();
	}

	/**
	 * A pending deep link left by KahunaPushReceiver takes priority and is cleared so it is
	 * handled once; this path returns false. Otherwise the "push" extra is read from the intent
	 * (getIntent when null) and removed, so a later call on the same intent does not handle it
	 * again. Each type code opens one screen and casts the payload to the matching subclass. True
	 * is returned only for a recognised type.
	 */
	protected boolean handlePush(Intent intent) {
		boolean result = false;
		if (!TextUtils.isEmpty(KahunaPushReceiver.PENDING_KAHUNA_DEEP_LINK)) {
			DeepLinksHandler.getInstance().handleLink(KahunaPushReceiver.PENDING_KAHUNA_DEEP_LINK, this);
			KahunaPushReceiver.PENDING_KAHUNA_DEEP_LINK = null;
		} else {
			Push push = null;
			if (intent == null) {
				intent = getIntent();
			}
			if (intent != null && intent.getExtras() != null) {
				if (intent.hasExtra("push")) {
					push = (Push) intent.getSerializableExtra("push");
					intent.removeExtra("push");
				}
			}

			if (push != null) {
				// The read status and the analytics event are sent before dispatch, even for types
				// that match no branch.
				trackNotificationState(push);

				String type = push.getPayload().getType();
				final AppEvent appEvent = AppEvent.createEvent(R.string.analytics_event_pn_opened, this);
				appEvent.addEventParameter("type", type);
				AppEventManager.getInstance().createEvent(appEvent);

				if (type.equals("b")) {
					BiddingFlowActivity.openBiddingFlow(((PushPayload.BiddingFlowPushPayload) push.getPayload()).getCollectionID(), null, this);
					result = true;
				} else if (type.equals("c")) {
					ItemDetailActivity.openItemDetails(this, ((PushPayload.CommentsPushPayload) push.getPayload()).getItemID());
					result = true;
				} else if (type.equals("fo")) {
					ProfileActivity.openProfile(this, ((PushPayload.FollowingPushPayload) push.getPayload()).getFollowerID());
					result = true;
				} else if (type.equals("fj")) {
					ProfileActivity.openProfile(this, ((PushPayload.FriendJoinedPushPayload) push.getPayload()).getUserID());
					result = true;
				} else if (type.equals("sc")) {
					ItemDetailActivity.openItemDetails(this, ((PushPayload.StateChangesPushPayload) push.getPayload()).getItemID());
					result = true;
				} else if (type.equals("r")) {
					FeedbackActivity.openFeedback(this);
					result = true;
				} else if (type.equals("m") || type.equals("l")) {
					ItemDetailActivity.openItemDetails(this, ((PushPayload.MentionFlowPushPayload) push.getPayload()).getItemID());
					result = true;
				} else if (type.equals("wl")) {
					AlertsActivity.openAlerts(this);
					result = true;
				} else if (type.equals("wc")) {
					HelpScreenActivity.showHelpScreen(this, "prohibited_items");
					result = true;
				} else if (type.equals("dl")) {
					DeepLinksHandler.getInstance().handleLink(((PushPayload.DeeplinkPushPayload) push.getPayload()).getDeepLink(), this);
					result = true;
				}
			}
		}
		return result;
	}

    /**
     * When isItTimeToGoToCarousell() returns true, a fixed link is handled and the intent is
     * ignored. Otherwise an ACTION_VIEW intent's data string goes to DeepLinksHandler and the
     * action is cleared, so the same intent is not handled again.
     */
    public void handleDeepLink(Intent intent) {
        if(MoveToCarousellManager.isItTimeToGoToCarousell())
            DeepLinksHandler.getInstance().handleLink("obvafen://carousell",this);
        else {
            if(intent==null)
                intent = getIntent();
            if(intent.getAction()!=null && intent.getAction().equals(Intent.ACTION_VIEW)) {
                DeepLinksHandler.getInstance().handleLink(intent.getDataString(),this);
                intent.setAction(null);
            }
        }
    }

	/**
	 * Only records the key; onResume acts on it. The extra stays on the intent.
	 */
	private void handleOpenMenuItem(Intent intent) {
		if (intent == null) {
			intent = getIntent();
		}
		if (intent != null && intent.hasExtra(BUNDLE_KEY_ITEM_MENU)) {
			menuToPreopen = intent.getStringExtra(BUNDLE_KEY_ITEM_MENU);
		}
	}

	private void handleShare(Intent intent) {
		// Get intent, action and MIME type
		if(!UserInfoManager.getInstance(this).hasAuth()) {
			startActivity(new Intent(this, IntroductionActivity.class));
			finish();
		} else {
			String action = intent.getAction();
			if (Intent.ACTION_SEND.equals(action) && intent.getType() != null) {
				Log.e("handleShare", intent.getType());
				if (intent.getType().startsWith("image/")) {
					Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (uri != null) {
						final Intent quickSellIntent = new Intent(this, QuickSellActivity.class);
						quickSellIntent.putExtra("input_param_image_uri", uri);
						startActivityForResult(quickSellIntent, 13302);
					}
				}
			}
		}
	}

	/**
	 * Refreshes the alert count only while the activity is not destroyed, and returns whether that
	 * refresh was started.
	 */
	@Override
	public boolean onHandleNotification(Push push) {
		boolean result = false;
		if (isActive()) {
			loadAlerts();
			result = true;
		}
		return result;
	}


	@Override
	public void requestLogin() {
		super.requestLogin();
	}

	/**
	 * The server response never affects logout: a failure calls the empty success handler.
	 */
	private void logoutApi() {
		getWebService().logout(new DataRequestCallback<Void>() {
			@Override
			public void onWebServiceResult(Void result) { }

			@Override
			public void onWebServiceException(Exception exception) {
				onWebServiceResult(null);
			}
		} );
	}

	/**
	 * The server call is not awaited. Local state is cleared right away: the push SDK session, the
	 * app login, PayPal user data, preferences, the push registration id and the Facebook session.
	 * Then login is requested and this activity finishes.
	 */
	public void doLogout() {
		logoutApi();

		Kahuna.getInstance().logout();

		getVizaarApplication().clearLogin();
		PayPalPaymentMethod.clearUserData(getApplicationContext());
		PreferencesHelper.clearSettings(getApplicationContext());
		getVizaarApplication().setPushRegistrationId("");

		LoginManager.getInstance().logOut();

		requestLogin();
		finish();
	}

	public void closeSearchBar() {
		// Does nothing before the options menu exists.
		if (searchMenuItem != null)
			MenuItemCompat.collapseActionView(searchMenuItem);
	}




	/** Backs Functionality **/
	private List<BackListener> backListeners;

	/**
	 * The list is created lazily and allows duplicates. Listeners stay registered until
	 * removeListener is called, which removes a single occurrence.
	 */
	public void registerBackListener(final BackListener backListener) {
		if (backListeners == null)
			backListeners = new ArrayList<BackListener>();
		backListeners.add(backListener);
	}

	public void removeListener(final BackListener backListener) {
		if (backListeners != null)
			backListeners.remove(backListener);
	}

	/**
	 * Stops at the first listener that returns true, so later listeners are not asked.
	 */
	private boolean shouldOverrideBack() {
		if (backListeners != null) {
			for (final BackListener listener : backListeners) {
				if (listener.onBackPressed())
					return true;
			}
			return false;
		} else {
			return false;
		}

	}



	/* ************************************************************ */
	/*                  LOCK UNLOCK NAV DRAWER                      */
	/* ************************************************************ */
	public void setDrawerLayoutMode(int mode) {
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(mode);
			mDrawerToggle.setDrawerIndicatorEnabled(mode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED ? false : true);
		}
	}

	@SuppressLint(value = "NewApi")
	@Override
	public boolean isActive() {
		boolean isActive;
		// From API 17 this is simply not destroyed, so an activity that is finishing but not yet
		// destroyed still counts as active.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			isActive = !isDestroyed();
		} else
			isActive = super.isActive();
		return isActive;
	}


	/* ************************************************************ */
	/*         CHANGE FRAGMENT ON MARKET PLACE  CHANGE              */
	/* ************************************************************ */

	private Fragment lastFragment;

	@Override
	public Fragment getCurrentFragment() {
		return lastFragment;
	}

	/**
	 * Uses the class's simple name as the tag. A fragment is added when none is recorded and
	 * replaced otherwise; replace also removes any fragments showFragment put in content_frame.
	 */
	public void changeFragment(Class<? extends Fragment> fragment_arg, Bundle bundle_arg) {
		if (isActive()) {
			closeDrawer();
			// Begin the transaction
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.setTransition(0);       //0 = no animation
			if (lastFragment == null) {
				Fragment fragment = Fragment.instantiate(this, fragment_arg.getName(), bundle_arg);
				ft.add(R.id.content_frame, fragment, fragment_arg.getSimpleName());
				lastFragment = fragment;
			} else {
				Fragment fragment = Fragment.instantiate(this, fragment_arg.getName(), bundle_arg);
				ft.replace(R.id.content_frame, fragment, fragment_arg.getSimpleName());
				lastFragment = fragment;
			}
			// Commit the transaction
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Keys into fragmentMap, and also the tags under which changeFragment(String, Bundle) adds its
	 * fragments.
	 */
	public static final String CATEGORY_PICKER_TAG = "CATEGORY_PICKER_TAG";
	public static final String MY_WISHLIST_TAG = "MY_WISHLIST_TAG";
	public static final String DISCOVER_HOSTING_TAG = "DISCOVER_HOSTING_TAG";
	public static final String DISCOVER_TAG = "DISCOVER_TAG";
	public static final String SEARCH_TAG= "SEARCH_TAG";

	/**
	 * A "bundle_category_filter" value is selected in the spinner before the fragment is built,
	 * and the same bundle becomes the fragment's arguments. Example: a bundle with a category and
	 * a subcategory filter sets firstTime, selects that category and shows the fragment for the
	 * tag.
	 */
	public void changeFragment(String tag, Bundle bundle) {
		if (isActive()) {
			closeDrawer();
			if (bundle != null && bundle.containsKey("bundle_category_filter")) {
				if (bundle.containsKey("bundle_subcategory_filter")) {
					firstTime = true;
				}
				setSpinnerSelection(bundle.getString("bundle_category_filter"));
			}
			// Begin the transaction
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.setTransition(0);       //0 = no animation
			if (lastFragment == null) {
				Fragment fragment = Fragment.instantiate(this, fragmentMap.get(tag).getName(), bundle);
				ft.add(R.id.content_frame, fragment, tag);
				lastFragment = fragment;
			} else {
				Fragment fragment = Fragment.instantiate(this, fragmentMap.get(tag).getName(), bundle);
				ft.replace(R.id.content_frame, fragment, tag);
				lastFragment = fragment;
			}
			// Commit the transaction
			ft.commitAllowingStateLoss();
		}
	}
}
