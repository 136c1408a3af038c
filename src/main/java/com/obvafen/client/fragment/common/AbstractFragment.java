/*
 * Base fragment that screens extend to share action bar, drawer, loading, error, dialog and
 * navigation handling. When its view appears it sets the activity's action bar options and drawer
 * lock mode and hooks up an optional swipe-to-refresh layout. Loading and error state pass through
 * setLoading, showError, hideError and showData. Each of these first calls ensureViewsCreated,
 * which looks up optional views by id and caches them until onDestroyView clears them. Popup
 * loading and confirmation dialogs are kept in fields so a call made while one is showing reuses
 * it or is dropped rather than stacking another.
 */
package com.obvafen.client.fragment.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.SocialNetworkConnectActivity;
import com.obvafen.client.activity.login.LoginActivity;
import com.obvafen.client.fragment.dialog.ConfirmationDialog;
import com.obvafen.client.fragment.dialog.PopupLoadingDialog;
import com.obvafen.client.fragment.dialog.PopupShareDialog;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.remoting.FragmentDataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.FabricLogger;
import com.obvafen.client.tool.LoadingInterface;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.cloudbox.Currency;
import com.zenvavo.common.location.LocationProvider;

import java.util.LinkedList;
import java.util.List;

/**
 * The lint suppression covers the beginTransaction() calls below, whose transactions are handed
 * straight to the dialogs' show methods instead of being committed here.
 */
@SuppressLint("CommitTransaction")
public class AbstractFragment extends Fragment implements LoadingInterface, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Defaults to the app name in onCreate and is applied again on each resume and each time the
	 * fragment is unhidden.
	 */
	protected String actionBarTitle;

	/**
	 * When true, onResume leaves the title alone; onHiddenChanged does not check this flag.
	 */
	protected boolean preventUpdatingTitle;

	private LocationProvider provider;

	/**
	 * Views
	 */
	protected View loadingIndicator;

	/**
	 * Like the other view fields, filled lazily by ensureViewsCreated and null when the layout
	 * lacks the id or the view is gone.
	 */
	protected View dataContainer;

	protected View errorContainer;

	private TextView errorMessage;

	protected View errorRetryButton;

	protected SwipeRefreshLayout pullToRefreshLayout;

	/**
	 * Last confirmation dialog created; isAdded and isVisible on it decide whether a new one may
	 * be shown.
	 */
	private ConfirmationDialog confirmationDialog;

	/**
	 * Last popup loading dialog created; setLoading and isPopupLoadingOpen test whether it is
	 * still on screen.
	 */
	private PopupLoadingDialog popupLoadingDialog;

	/**
	 * Application
	 */
	private VizaarApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the application object to be a VizaarApplication, otherwise it throws
		// ClassCastException.
		application = (VizaarApplication) getActivity().getApplicationContext();
		// Until onCreate runs, getWebService returns null.
		webservice = WebService.getInstance(getActivity());

		provider = LocationProvider.getInstance(getActivity());

		actionBarTitle = getString(R.string.app_name);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		switch (item.getItemId()) {

			// The Up button pops this fragment through BaseActivity and reports the item as
			// handled even when the activity is not a BaseActivity and nothing happens.
			case android.R.id.home:
				finish();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * The result comes back through onActivityResult with LoginActivity.REQUEST_CODE_LOGIN_EMAIL,
	 * which this class does not handle itself.
	 */
	public void requestLogin() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivityForResult(intent, LoginActivity.REQUEST_CODE_LOGIN_EMAIL);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The action bar and drawer belong to the activity, so each resume resets them to this
		// fragment's defaults.
		setDefaultActionBarMenuOptionAndDrawerMode();
		if (!preventUpdatingTitle)
			setTitle(actionBarTitle);
	}

	private void setDefaultDrawerLayoutMode() {
		if (getActivity() != null && getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).setDrawerLayoutMode(getDefaultDrawerLayoutMode());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Subclasses override this to return a different DrawerLayout lock mode; the no-argument setup
	 * path reads it.
	 */
	protected int getDefaultDrawerLayoutMode() {
		return DrawerLayout.LOCK_MODE_UNLOCKED;
	}

	protected void setDefaultActionBarMenuOptionAndDrawerMode() {
		// Display options are set first, then subclasses can adjust them in
		// onDefaultActionBarOptionsSet, and only then is the drawer mode applied.
		if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
			ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);

			onDefaultActionBarOptionsSet(actionBar);
			setDefaultDrawerLayoutMode();
		}
	}

	/**
	 * Unlike the no-argument version, this skips the fixed Up and home calls and applies the given
	 * lockMode instead of getDefaultDrawerLayoutMode().
	 */
	protected void setDefaultActionBarMenuOptionAndDrawerMode(int lockMode) {
		if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
			ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
			onDefaultActionBarOptionsSet(actionBar);
			setDefaultDrawerLayoutMode(lockMode);
		}
	}

	protected void setDefaultDrawerLayoutMode(int lockMode) {
		if (getActivity() != null && getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).setDrawerLayoutMode(lockMode);
	}

	/**
	 * Hook for subclasses; the default sets the same home, Up and title flags as the setup method.
	 */
	protected void onDefaultActionBarOptionsSet(ActionBar actionBar) {
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
	}

	/**
	 * Each call creates and shows a new share dialog under PopupShareDialog.TAG without checking
	 * for one already open.
	 */
	public void showPopupShareDialog(ItemMeta item, PopupShareDialog.SharePopupDialogListener callback) {
		PopupShareDialog dialog = PopupShareDialog.createInstance(item);
		dialog.setListener(callback);
		dialog.show(getFragmentManager(), PopupShareDialog.TAG);
	}

	public void showPopupShareDialog(ItemMeta item, ShareDestination destination,
	                                 PopupShareDialog.SharePopupDialogListener callback) {
		PopupShareDialog dialog = PopupShareDialog.createInstance(item, destination);
		dialog.setListener(callback);
		dialog.show(getFragmentManager(), PopupShareDialog.TAG);
	}

	/**
	 * The action bar and drawer are reset on both hide and show, but the title is restored only on
	 * show, regardless of preventUpdatingTitle.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		setDefaultActionBarMenuOptionAndDrawerMode();
		if (!hidden)
			setTitle(actionBarTitle);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setDefaultActionBarMenuOptionAndDrawerMode();

		// Pull-to-refresh is optional: layouts without this id get no listener, and
		// enableRefreshing and stopRefresh then do nothing.
		pullToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_layout);
		if (pullToRefreshLayout != null) {
			pullToRefreshLayout.setOnRefreshListener(this);
			pullToRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
			                                            android.R.color.holo_green_light,
			                                            android.R.color.holo_orange_light,
			                                            android.R.color.holo_red_light);
		}
	}

	/**
	 * Before the view exists this returns with the fields unchanged, so every caller null-checks
	 * them. The lookup repeats on each call while loadingIndicator or dataContainer is still null.
	 */
	protected void ensureViewsCreated() {
		if (getView() == null) {
			return;
		}

		if (loadingIndicator == null || dataContainer == null) {
			loadingIndicator = getView().findViewById(R.id.loading_indicator);
			dataContainer = getView().findViewById(R.id.data);
			errorContainer = getView().findViewById(R.id.error_container);
			errorMessage = (TextView) getView().findViewById(R.id.error_text);
			errorRetryButton = getView().findViewById(R.id.error_retry_button);
		}
	}

	/**
	 * Fills the field from the activity if onCreate has not run yet; returns null when detached
	 * and never set.
	 */
	protected final VizaarApplication getApplication() {
		if (application == null && getActivity() != null) {
			application = (VizaarApplication) getActivity().getApplicationContext();
		}
		return application;
	}

	/**
	 * Data framework
	 */
	private WebService webservice;

	protected final WebService getWebService() {
		return webservice;
	}

	/**
	 * Loading
	 */

	protected void showError(String message, boolean showPopup,
	                         ConfirmationDialog.ConfirmationDialogListener listener) {

		// Views are resolved and loading is stopped before the error appears, so a spinner never
		// shows beside it.
		ensureViewsCreated();

		setLoading(false);

		if (showPopup) {
			// A new popup is built only when none is showing; otherwise this message is dropped
			// and the listener is not attached.
			if (confirmationDialog == null || !confirmationDialog.isAdded()
					|| !confirmationDialog.isVisible()) {

				confirmationDialog = new ConfirmationDialog();
				Bundle arg = new Bundle();
				arg.putString("key_title", getString(R.string.confirm_dialog_error));
				arg.putString("key_text", message);
				confirmationDialog.setArguments(arg);
				confirmationDialog.setListener(listener);

				confirmationDialog
						.show(getFragmentManager().beginTransaction(), ConfirmationDialog.class
								.getName(), true);
			}
		} else {
			// errorMessage is used without a null check, so a layout with error_container is
			// expected to have error_text too.
			if (errorContainer != null) {
				errorContainer.setVisibility(View.VISIBLE);
				errorMessage.setText(message);
			}
		}

	}

	/**
	 * Does nothing when detached and always uses the inline error, not a popup.
	 */
	protected void showError(String message) {

		if (getActivity() != null && isAdded()) {
			showError(message, false, null);
		}
	}

	protected void hideError() {
		ensureViewsCreated();

		// A showing confirmation dialog is dismissed and the inline container is left as it is;
		// only without such a dialog is the container hidden. dismissAllowingStateLoss lets this
		// run after state has been saved.
		if (confirmationDialog != null && confirmationDialog.isAdded()
				&& confirmationDialog.isVisible()) {
			confirmationDialog.dismissAllowingStateLoss();
		} else {
			if (errorContainer != null)
				errorContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Showing data also stops loading, but hiding it leaves the loading state untouched.
	 */
	protected void showData(boolean show) {
		ensureViewsCreated();

		if (show) {
			setLoading(false);
		}

		if (dataContainer != null) {
			dataContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void setTitle(String title) {
		// A null title, a non-AppCompat activity or a missing action bar leave the title
		// unchanged.
		if (getActivity() != null && getActivity() instanceof AppCompatActivity && title != null) {
			if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
			}
		}
	}

	public void showUserProfile(Item item) {
		// Falls back to opening the profile with a null user id when the item or its seller is
		// missing.
		if (item != null && item.getSeller() != null)
			ProfileActivity.openProfile(getActivity(), item.getSeller().getUserID());
		else
			ProfileActivity.openProfile(getActivity(), null);
	}

	public void showUserProfile(String userID) {
		ProfileActivity.openProfile(getActivity(), userID);
	}

	public void showUserProfile(String userId, String username) {
		ProfileActivity.openProfile(getActivity(), userId, username);
	}

	public String getCurrency() {
		return Utils.getUserCurrency(getActivity(), Currency.CurrencyIndexes.INDEX_CURRENCY_SYMBOL);
	}

	@Override
	public void setLoading(boolean loading) {
		setLoading(loading, false, null);
	}

	/**
	 * If loading is false and the popup is showing, only the popup is dismissed and the inline
	 * indicator stays as it was. If loading is true, isPopup is set and a popup is already
	 * showing, the call returns at once. Otherwise isPopup opens a fresh popup, or the inline
	 * indicator is toggled. Starting any load then clears errors through hideError.
	 */
	public void setLoading(boolean loading, boolean isPopup, String loadingText) {

		ensureViewsCreated();

		if (!loading && popupLoadingDialog != null && popupLoadingDialog.isAdded()
				&& popupLoadingDialog.isVisible()) {
			popupLoadingDialog.dismissAllowingStateLoss();
		} else {

			// With isPopup and loading false while no popup is showing, nothing is shown or
			// hidden.
			if (isPopup) {

				if (loading && popupLoadingDialog != null && popupLoadingDialog.isAdded()
						&& popupLoadingDialog.isVisible()) {
					return;
				}

				if (loading) {
					popupLoadingDialog = new PopupLoadingDialog();

					if (loadingText != null) {
						Bundle arguments = new Bundle();
						// Without loadingText no arguments are set, so the dialog gets none.
						arguments.putString("bundle_key_title", loadingText);
						popupLoadingDialog.setArguments(arguments);
					}

					popupLoadingDialog
							.show(getFragmentManager().beginTransaction(), PopupLoadingDialog.class
									.getName(), true);
				}

			} else {
				if (loadingIndicator != null)
					loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
			}

			if (loading) {
				hideError();
			}
		}
	}

	protected LocationProvider getLocationProvider() {
		return provider;
	}

	@Override
	public boolean isLoading() {
		// True while either the inline indicator is visible or the popup loading dialog is
		// showing.
		return ((loadingIndicator != null) && (loadingIndicator.getVisibility() == View.VISIBLE))
				|| isPopupLoadingOpen();
	}

	@Override
	public void setLoadingMessage(String message) {
		// Not supported, please use setLoadingError or showError instead
	}

	@Override
	public void setLoadingError(String message, final View.OnClickListener retryListener) {

		// Must be read before setLoading(false), which dismisses the popup and would make this
		// false.
		final boolean isPopup = isPopupLoadingOpen();

		setLoading(false);

		if (isPopup) {
			showError(message, true, new ConfirmationDialog.ConfirmationDialogListener() {

				@Override
				public void onConfirm(int requestCode) {
					// The confirm path passes a null view, so retryListener must accept null.
					retryListener.onClick(null);
				}

				@Override
				public void onCancel(int requestCode) {

				}
			});
		} else {
			// The inline path hides the data, shows the message if still attached, and wires the
			// retry button when the layout has one.
			showData(false);
			showError(message);

			if (errorRetryButton != null)
				errorRetryButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						retryListener.onClick(v);
					}
				});
		}

	}

	/**
	 * Does nothing; only the overload taking a message shows an error.
	 */
	@Override
	public void setLoadingError(View.OnClickListener retryListener) {
	}

	@Override
	public void setShowContent(boolean showContent) {
		showData(showContent);
	}

	/**
	 * Returns false whatever dataContainer shows.
	 */
	@Override
	public boolean getShowContent() {
		return false;
	}

	/**
	 * Tries to pop from the fragment stack in the active BaseActivity subclass
	 */
	public void finish(boolean forceUpdate, Bundle data) {
		// Does nothing outside a BaseActivity.
		if (getActivity() != null && getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).popFragment(forceUpdate, data);
	}

	public void finish(boolean forceUpdate) {
		if (getActivity() != null && getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).popFragment(forceUpdate, null);
	}

	/**
	 * Same as popFragment(false, null) on a BaseActivity.
	 */
	public void finish() {
		finish(false);
	}

	/**
	 * for processing different asynchronous data callbacks
	 */
	public boolean checkIsAlive() {
		// A hidden fragment also counts as not alive, since isVisible must be true.
		return getActivity() != null && isAdded() && isVisible();
	}

	public boolean isConfirmDialogOpen() {
		return confirmationDialog != null && confirmationDialog.isAdded()
				&& confirmationDialog.isVisible();
	}

	public boolean isPopupLoadingOpen() {
		return popupLoadingDialog != null && popupLoadingDialog.isAdded()
				&& popupLoadingDialog.isVisible();
	}

	public void showConfirmDialog(String title, String body, String okText, String cancelText,
	                              int requestCode, boolean cancelable, ConfirmationDialog.ConfirmationDialogListener listener) {

		// While a confirmation dialog is showing, the call is dropped and this listener is never
		// called.
		if (!isConfirmDialogOpen()) {

			Bundle arg = new Bundle();
			arg.putString("key_title", title);
			arg.putString("key_text", body);
			arg.putInt("key_request_code", requestCode);

			// Empty or null button texts are left out of the arguments.
			if (!TextUtils.isEmpty(okText))
				arg.putString("confirm_button_text", okText);

			if (!TextUtils.isEmpty(cancelText))
				arg.putString("cancel_button_text", cancelText);

			confirmationDialog = new ConfirmationDialog();
			confirmationDialog.setListener(listener);
			confirmationDialog.setArguments(arg);
			confirmationDialog.setCancelable(cancelable);

			// Shown with the FragmentManager form of show, unlike the transaction form used by
			// showError.
			confirmationDialog.show(getFragmentManager(), ConfirmationDialog.class.getName());
		}

	}

	public void showConfirmDialog(String title, String body, String okText, String cancelText,
	                              int requestCode, ConfirmationDialog.ConfirmationDialogListener listener) {
		showConfirmDialog(title, body, okText, cancelText, requestCode, true, listener);
	}

	/**
	 * Single-button form: the cancel text is null, so it is left out of the arguments.
	 */
	public void showConfirmDialog(String title, String body, String buttonText, int requestCode,
	                              ConfirmationDialog.ConfirmationDialogListener listener) {
		showConfirmDialog(title, body, buttonText, null, requestCode, listener);
	}

	/**
	 * Item sharing
	 */
	public void shareItem(final String itemId, final List<ShareDestination> destinationList, final AbstractFragment callingFragment) {

		// The popup loading dialog with the sharing text stays until success, or until the
		// callback's error handling ends it.
		setLoading(true, true, getString(R.string.share_dialog_sharing_in_progress));

		getWebService().shareItem(itemId, destinationList, new FragmentDataRequestCallback<Void>(callingFragment, callingFragment) {

			@Override
			public void onRetryClicked() {
				// Retrying repeats the whole share on this fragment, but only while
				// callingFragment is attached and its activity is not finishing.
				if (!callingFragment.isDetached() && !callingFragment.getActivity().isFinishing()) {
					AbstractFragment.this.shareItem(itemId, destinationList, callingFragment);
				}
			}

			@Override
			public void onHandledWebServiceResult(Void result) {
				AbstractFragment.this.setLoading(false);
				// The toast uses the activity of the fragment held by the callback, not this
				// fragment's.
				Toast.makeText(fragment.get().getActivity(), R.string.share_dialog_success, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void closeSearchField() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).closeSearchBar();
		}
	}

	public void changeFragment(Class<? extends Fragment> fragmentClass, Bundle data) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).changeFragment(fragmentClass, data);
		}
	}

	/**
	 * Changes the cached following count by one and refreshes the user data in BaseActivity. For
	 * example, a count of 3 with increase false becomes 2, while a count of 0 with increase false
	 * is left alone.
	 */
	public void updateFollowingCount(boolean increase) {
		if (checkIsAlive() && (getActivity() instanceof BaseActivity)) {
			if (UserInfoManager.getInstance(getActivity()).hasUserInfo()) {
				int followingCount = UserInfoManager.getInstance(getActivity()).getUserProfile().getUser().getFollowingCount();
				// Do not let the count go negative
				if (followingCount != 0 || increase) {
					UserInfoManager.getInstance(getActivity()).getUserProfile().getUser().setFollowingCount(followingCount + (increase ? 1 : -1));
					((BaseActivity) getActivity()).setUserData();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// The default only stops the spinner; subclasses override this to reload.
		pullToRefreshLayout.setRefreshing(false);
	}

	/**
	 * Swipe Refresh
	 */
	protected void enableRefreshing(boolean enableRefreshing) {
		// Without a pull-to-refresh layout this does nothing.
		if (pullToRefreshLayout != null) {
			pullToRefreshLayout.setEnabled(enableRefreshing);
		}
	}

	protected void stopRefresh() {
		if (pullToRefreshLayout != null) {
			pullToRefreshLayout.setRefreshing(false);
		}
	}

	public void requestSocialNetworkConnection(String network) {
		// Launches only when the network is not yet connected; 9001 is the same request code
		// AbstractLoginFragment checks.
		if (!UserInfoManager.getInstance(getActivity()).isNetworkConnected(network)) {
			Intent intent = new Intent(getActivity(), SocialNetworkConnectActivity.class);
			intent.putExtra("bundle_key_social_network", network);
			startActivityForResult(intent, 9001);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_CREATE_VIEW);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_ATTACH);
	}

	@Override
	public void onStart() {
		super.onStart();
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_START);
	}

	@Override
	public void onStop() {
		super.onStop();
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_STOP);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cached views are cleared so ensureViewsCreated looks them up in the next view;
		// pullToRefreshLayout is instead replaced in onViewCreated.
		loadingIndicator = null;
		dataContainer = null;
		errorContainer = null;
		errorMessage = null;
		errorRetryButton = null;
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_DESTROY_VIEW);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_DESTROY);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		FabricLogger.getInstance().log(this, FabricLogger.Source.ON_DETACH);
	}

	protected void revealViews(final LinkedList<View> viewsToReveal) {
		// Takes views off the front of the caller's list, so the list ends up empty. Each view
		// shows and animates, and the next follows 100 ms later: three views start at 0, 100 and
		// 200 ms.
		if (!viewsToReveal.isEmpty()) {
			View currentView = viewsToReveal.pollFirst();
			currentView.setVisibility(View.VISIBLE);
			Animation showAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.from_bottom_to_top_animation);
			currentView.startAnimation(showAnimation);
			currentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					revealViews(viewsToReveal);
				}
			}, 100);
		}
	}

	/**
	 * Callback that receives a Bundle of update data through onUpdateRequested.
	 */
	public interface PageUpdateListener {
		void onUpdateRequested(Bundle updateData);
	}
}
