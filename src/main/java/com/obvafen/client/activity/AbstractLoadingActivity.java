/*
 * Base activity that switches the screen between loading, data and error states, either inline
 * through views found by fixed ids or as popup dialogs. It also wires an optional swipe-to-refresh
 * layout and toolbar when content is set. The view lookups are lazy and run before each state
 * change, so they only succeed after setContentView. setLoading, showData, showError and hideError
 * call one another: showing an error first ends loading, and starting a load hides any error. It
 * also offers confirmation and share dialogs, starts item sharing through the web service, and
 * forwards make-offer results to a registered listener.
 */
package com.obvafen.client.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.obvafen.client.R;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.activity.login.IntroductionActivity;
import com.obvafen.client.fragment.dialog.ConfirmationDialog;
import com.obvafen.client.fragment.dialog.PopupLoadingDialog;
import com.obvafen.client.fragment.dialog.PopupShareDialog;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.tool.LoadingInterface;
import com.obvafen.client.tool.UserInfoManager;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractLoadingActivity extends AbstractToolsActivity implements LoadingInterface, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Callback registered through setMakeOfferListener and run from onActivityResult.
	 */
	public interface MakeOfferListener {

		public void onOfferMade();
	
	}
	
	/**
	 * Views found lazily by ensureViewsCreated; each stays null when the layout lacks that id.
	 * Every use is null-checked except errorMessage, which is only touched after errorContainer
	 * was found.
	 */
	protected   View dataContainer;
	protected   SwipeRefreshLayout 	pullToRefreshLayout;
	protected   Toolbar 			toolBar;
	private		View 				errorContainer;
	private		TextView			errorMessage;
	private 	View 				errorRetryButton;
	private		View 				loadingIndicator;
	/**
	 * The last popups shown are kept so that later calls can tell whether one is still added and
	 * visible, and dismiss it instead of stacking a second one.
	 */
	private 	PopupLoadingDialog 	popupLoadingDialog; 
	private 	ConfirmationDialog 	confirmationDialog;
	private 	MakeOfferListener 	makeOfferListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Both views are optional: layouts without these ids leave the fields null, and then no
		// refresh listener or action bar is set.
		pullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_to_refresh_layout);
		toolBar				= (Toolbar) findViewById(R.id.toolbar);
		
		if(pullToRefreshLayout != null){
			pullToRefreshLayout.setOnRefreshListener(this);
	    	pullToRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light,android.R.color.holo_red_light);
	    }
		if(toolBar != null) {
			setSupportActionBar(toolBar);
		}
				
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so any return from the make-offer request, including a
		// cancelled one, notifies the listener.
		if(requestCode == BiddingFlowActivity.REQUEST_CODE_MAKE_OFFER && makeOfferListener != null) {
			makeOfferListener.onOfferMade();
		}
	}
	
	public void ensureViewsCreated() {
		// Lookups repeat until both the indicator and the data container are found, so a call
		// before setContentView just retries on the next call.
		if (loadingIndicator == null || dataContainer == null) {
			loadingIndicator = findViewById(R.id.loading_indicator);
			dataContainer = findViewById(R.id.data);
			
			errorContainer = findViewById(R.id.error_container);
			errorMessage = (TextView) findViewById(R.id.error_text);
			errorRetryButton = findViewById(R.id.error_retry_button);
		}
	}

	@Override
	public void setLoading(boolean loading) {
		setLoading(loading, false, null);
	}
	
	/**
	 * A stop request while a popup loader is visible only dismisses that popup and leaves the
	 * indicator and error untouched. Otherwise isPopup picks the target. A popup loader is created
	 * only when loading and none is visible, with loadingText as its title, and a popup stop with
	 * nothing visible does nothing. The inline indicator is shown or hidden.
	 */
	public void setLoading(boolean loading, boolean isPopup, String loadingText) {
		ensureViewsCreated();
		if(!loading && popupLoadingDialog != null && popupLoadingDialog.isAdded() && popupLoadingDialog.isVisible()) {
			popupLoadingDialog.dismissAllowingStateLoss();
		} else {
			if(isPopup) {
				if(!loading ||  popupLoadingDialog == null || !popupLoadingDialog.isAdded() || !popupLoadingDialog.isVisible()) {
					if(loading) {
						popupLoadingDialog = new PopupLoadingDialog();
						if(loadingText != null) {
							Bundle bundle = new Bundle();
							bundle.putString("bundle_key_title", loadingText);
							popupLoadingDialog.setArguments(bundle);
						}
						popupLoadingDialog.show(getSupportFragmentManager().beginTransaction(), PopupLoadingDialog.class.getName(), true);
					}
				}
			} else {
				if(loadingIndicator != null) {
					loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
				}
			}
			
			// Starting any load clears the current error, whether it is the inline error or the
			// confirmation dialog.
			if(loading) {
				hideError();
			}
		}
	}
	
	public void showPopupShareDialog(ItemMeta itemMeta, ShareDestination shareToOthersDestination, PopupShareDialog.SharePopupDialogListener popupListener) {
		PopupShareDialog popupShareDialog = PopupShareDialog.createInstance(itemMeta, shareToOthersDestination);
		popupShareDialog.setListener(popupListener);
		popupShareDialog.show(getSupportFragmentManager(), PopupShareDialog.TAG);
	}
	
	/**
	 * showData(false) hides the data, makes the indicator visible and clears the error;
	 * showData(true) does the reverse.
	 */
	public void showData(boolean isLoadingDone) {
		ensureViewsCreated();
		
		setLoading(!isLoadingDone);

		if(dataContainer != null) {
			dataContainer.setVisibility(isLoadingDone ? View.VISIBLE : View.GONE);
		}
	}
	
	public boolean isPopupLoadingOpen() {
		return popupLoadingDialog != null && popupLoadingDialog.isAdded() && popupLoadingDialog.isVisible();
	}

	public boolean isConfirmDialogOpen() {
		return confirmationDialog != null && confirmationDialog.isAdded() && confirmationDialog.isVisible();
	}
	
	/**
	 * Does nothing once the activity is finishing; otherwise the message is shown inline.
	 */
	protected void showError(String message) {
		if(!isFinishing()){
			showError(message, false, null);
		}		
	}
	
	protected void hideError() {
		ensureViewsCreated();
		// A visible confirmation dialog is dismissed instead of hiding the inline error, so each
		// call clears only one of the two.
		if(confirmationDialog != null && confirmationDialog.isAdded() && confirmationDialog.isVisible()) {
			confirmationDialog.dismissAllowingStateLoss();
		} else if(errorContainer != null) {
			errorContainer.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("CommitTransaction")
	protected void showError(String message, boolean isPopup, ConfirmationDialog.ConfirmationDialogListener confirmListener) {
		ensureViewsCreated();
		// Ends any loading first, which may dismiss a popup loader.
		setLoading(false);
		
		if(isPopup) {
			// An already visible confirmation dialog is kept, so its text and listener are not
			// replaced by this message.
			if(confirmationDialog == null || !confirmationDialog.isAdded() || !confirmationDialog.isVisible()) {
				confirmationDialog = new ConfirmationDialog();
				Bundle bundle = new Bundle();
				bundle.putString("key_title", getString(R.string.confirm_dialog_error));
				bundle.putString("key_text", message);
				confirmationDialog.setArguments(bundle);
				confirmationDialog.setListener(confirmListener);
				confirmationDialog.show(getSupportFragmentManager().beginTransaction(), ConfirmationDialog.class.getName(), true);
			}
		} else if(errorContainer != null) {
			errorContainer.setVisibility(View.VISIBLE);
			errorMessage.setText(message);
		}
	}
	
	@Override
	public boolean isLoading() {
		return (loadingIndicator != null  && loadingIndicator.getVisibility() == View.VISIBLE) || isPopupLoadingOpen();
	}
	
	@Override
	public void setLoadingMessage(String message) {
	}

	@Override
	public void setLoadingError(final String message, final View.OnClickListener retryListener) {
		// Read before setLoading(false), which would dismiss the popup and turn this check false.
		// A popup load becomes an error dialog whose confirm button calls retryListener with a
		// null view. An inline load hides the data, shows the inline error and wires the retry
		// button. A null retryListener fails only when retry is clicked.
		boolean isPopup = isPopupLoadingOpen();
		setLoading(false);
		if(isPopup) {
			showError(message, true, new ConfirmationDialog.ConfirmationDialogListener() {
				@Override
				public void onConfirm(int requestCode) {
					retryListener.onClick(null);
				}
				
				@Override
				public void onCancel(int requestCode) {
					// Do nothing
				}
			});
		} else {
			// showData(false) turns the indicator on, and showError then turns it off again
			// through setLoading(false), leaving only the error visible.
			showData(false);
			showError(message);
			if (errorRetryButton != null) {
				errorRetryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						retryListener.onClick(v);
					}
				});
			}
		}
	}

	@Override
	public void setLoadingError(View.OnClickListener retryListener) {
	}

	@Override
	public void setShowContent(boolean show) {
	}

	@Override
	public boolean getShowContent() {
		return false;
	}
	
	// Swallow the hardware menu key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void shareItem(final String itemId, final List<ShareDestination> destinationList, final AbstractLoadingActivity callingActivity) {
		// Shows a popup loader titled with the sharing text before the request. A retry reruns the
		// whole share unless callingActivity is finishing. On success the loader stops and a short
		// toast appears on callingActivity.
		setLoading(true, true, getString(R.string.share_dialog_sharing_in_progress));
		getWebService().shareItem(itemId, destinationList, new ActivityDataRequestCallback<Void>(callingActivity, callingActivity) {
			@Override
			public void onRetryClicked() {
				if (!callingActivity.isFinishing()) {
					AbstractLoadingActivity.this.shareItem(itemId, destinationList, callingActivity);
				}
			}
			
			@Override
			public void onHandledWebServiceResult(Void data) {
				AbstractLoadingActivity.this.setLoading(false);
				Toast.makeText(callingActivity, R.string.share_dialog_success, Toast.LENGTH_SHORT).show();
				
			}
		});
	}
	
	public void showConfirmDialog(String dialogTitle, String dialogText, String confirmButtonText, String cancelButtonText, int requestCode, boolean cancelable, ConfirmationDialog.ConfirmationDialogListener listener) {
		// Ignored while another confirmation dialog is visible, so a second request is dropped,
		// not queued. Null or empty button texts are left out of the arguments.
		if(!isConfirmDialogOpen()) {
			Bundle bundle = new Bundle();
			bundle.putString("key_title", dialogTitle);
			bundle.putString("key_text", dialogText);
			bundle.putInt("key_request_code", requestCode);
			if(!TextUtils.isEmpty(confirmButtonText)) {
				bundle.putString("confirm_button_text", confirmButtonText);
			}
			if(!TextUtils.isEmpty(cancelButtonText)) {
				bundle.putString("cancel_button_text", cancelButtonText);
			}
			confirmationDialog = new ConfirmationDialog();
			confirmationDialog.setListener(listener);
			confirmationDialog.setArguments(bundle);
			confirmationDialog.setCancelable(cancelable);
			confirmationDialog.show(getSupportFragmentManager().beginTransaction(), ConfirmationDialog.class.getName(), true);
		}
	}
	
	/**
	 * This overload makes the dialog cancelable; the next one also passes no cancel button text.
	 */
	public void showConfirmDialog(String dialogTitle, String dialogText, String confirmButtonText, String cancelButtonText, int requestCode, ConfirmationDialog.ConfirmationDialogListener listener) {
		showConfirmDialog(dialogTitle, dialogText, confirmButtonText, cancelButtonText, requestCode, true, listener);
	}
	
	public void showConfirmDialog(String dialogTitle, String dialogText, String confirmButtonText, int requestCode, ConfirmationDialog.ConfirmationDialogListener listener) {
		showConfirmDialog(dialogTitle, dialogText, confirmButtonText, null, requestCode, listener);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button closes the activity, and false is returned for every item, home
		// included.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
        return false;
    }
	
	public void requestLogin() {
		Log.e("requestLogin", "requestLogin");
		startActivity(IntroductionActivity.getIntroductionIntent(this, true));
	}

	/**
	 * Called when a swipe gesture triggers a refresh.
	 */
	@Override
	public void onRefresh() {
		// No null check is needed, because this listener is only registered when the layout was
		// found. The spinner is simply stopped.
		pullToRefreshLayout.setRefreshing(false);
	}
	
	/**
	 * Signal the {@link SwipeRefreshLayout} that the scroll refresh completed.
	 */
	public void refreshComplete() {
		if(pullToRefreshLayout != null) {
			pullToRefreshLayout.setRefreshing(false);
		}
	}
	
	// Adjusts the locally cached following count of the current user
	public void updateFollowingCount(boolean isfollow) {
		// Runs only when cached user info exists. The count never drops below zero: at 0 an
		// unfollow is skipped, 0 with a follow becomes 1, and 3 with an unfollow becomes 2.
		if (isFinishing() || !UserInfoManager.getInstance(this).hasUserInfo()) {
			return;
		}	
		int followingcunt = UserInfoManager.getInstance(this).getUserProfile().getUser().getFollowingCount();
		if (followingcunt != 0 || isfollow){			
			UserInfoManager.getInstance(this).getUserProfile().getUser().setFollowingCount(followingcunt + (isfollow ? 1 : -1));
		} 
	}
	
	public void setMakeOfferListener(MakeOfferListener makeOfferListener) {
		this.makeOfferListener = makeOfferListener;
	}

	/**
	 * Consumes the caller's list. Each call removes the first view, shows it with the slide-up
	 * animation and posts the next call on that view 100 ms later, so views appear one after
	 * another. An empty list ends the chain.
	 */
	protected void revealViews(final LinkedList<View> views) {
		if(!views.isEmpty()){
			View currentView = views.pollFirst();
			currentView.setVisibility(View.VISIBLE);
			Animation slideUpInAnim = AnimationUtils.loadAnimation(this, R.anim.from_bottom_to_top_animation);
			currentView.startAnimation(slideUpInAnim);
			currentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					revealViews(views);
				}
			}, 100);
		}
	}
		
}
