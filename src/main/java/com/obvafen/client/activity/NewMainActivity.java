/*
 * Runs the main screen: it chooses a layout, starts analytics and support SDKs, sends users who
 * have not finished onboarding to the introduction flow, and switches between a category picker
 * and a discover fragment. Category requests from the spinner, new intents and sell results all
 * end in loadData(category, subcategory), which builds the fragment bundle. Overlays reported by
 * OverlayManager are queued and fetched one at a time, with curOverlay marking the one in flight
 * and isPaused deciding whether it may be shown. Post-signup screens for social friends and
 * recommended users are chained through onActivityResult. Overlay listeners live from onPostResume
 * to onPause, and the connectivity listener lives from onResume to onPause.
 */
package com.obvafen.client.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ActionMenuView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.appsee.Appsee;
import com.appsee.AppseeListener;
import com.appsee.AppseeScreenInfo;
import com.appsee.AppseeSessionEndInfo;
import com.appsee.AppseeSessionStartInfo;
import com.crashlytics.android.Crashlytics;
import com.obvafen.client.BuildConstants;
import com.obvafen.client.InstallReferrerReceiver;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.activity.login.IntroductionActivity;
import com.obvafen.client.activity.login.LoginActivity;
import com.obvafen.client.activity.overlays.AbsOverlayActivity;
import com.obvafen.client.activity.sell.SellActivity;
import com.obvafen.client.activity.social.FindFriendsDetailedActivity;
import com.obvafen.client.activity.social.RecommendedUsersActivity;
import com.obvafen.client.fragment.dialog.PopupShareDialog;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.ConversionDataTracker;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.OverlayProperties;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.model.UserProfile;
import com.obvafen.client.model.categories.CategoriesSpinnerItem;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.sell.Subcategory;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.model.v2.UtmAnalytics;
import com.obvafen.client.remoting.ActivityDataRequestCallback;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.remoting.responses.UpdateProfileResponse;
import com.obvafen.client.tool.CacheManager;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.ConnectivityManager;
import com.obvafen.client.tool.ContactsManager;
import com.obvafen.client.tool.LoadingDataInterface;
import com.obvafen.client.tool.OverlayManager;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.PushUtils;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.tool.payments.PaymentProcessingManager;
import com.facebook.appevents.AppEventsLogger;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.ConversionListener;
import com.tapstream.sdk.Tapstream;
import com.vistrav.ask.Ask;
import com.vistrav.ask.annotations.AskDenied;
import com.vistrav.ask.annotations.AskGranted;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMainActivity extends BaseActivity implements LoadingDataInterface,
        UserInfoManager.UserInfoManagerListener,
        ConnectivityManager.ConnectivityManagerListener, SwipeRefreshLayout.OnRefreshListener,
        PopupShareDialog.SharePopupDialogListener, AdapterView.OnItemSelectedListener,
        OverlayManager.OverlayListener {

    public static final String BUNDLE_KEY_CATEGORY_TO_OPEN = "category_name";
    public static final String BUNDLE_KEY_NEW_USER = "new_user";

    public static final String BUNDLE_KEY_SOCIAL_FRIENDS_COUNT = "socialFriendsCount";
    public static final String BUNDLE_KEY_RECOMMENDED_USERS_COUNT = "recommendedUsersCount";
    public static final String BUNDLE_KEY_CONNECTED_NETWORK = "connectedNetwork";

    /**
     * Private request codes for the two post-signup screens, so onActivityResult can tell their
     * returns apart and advance the chain.
     */
    private static final int REQUEST_CODE_ONBOARDING_SOCIAL_FRIENDS = 4125;
    private static final int REQUEST_CODE_ONBOARDING_RECOMMENDED_USERS = 4126;
    /**
     * Any result returning with this code, under a request code not matched earlier in
     * onActivityResult, finishes this activity.
     */
    public static final int RESULT_CODE_FORCE_FINISH = 100;

    /**
     * Last category picked from the spinner, kept so that picking the same entry again does not
     * reload the discover fragment.
     */
    private String selectedCategory = null;

    /**
     * FIFO of overlay types waiting to be fetched and shown; entries are added at the tail by
     * onOverlayShouldAppear and taken from the head by showNextOverlay.
     */
    private LinkedList<String> overlaysQueue = new LinkedList<String>();
    /**
     * Overlay type currently being fetched or displayed; non-null blocks showNextOverlay from
     * starting another, and it is cleared only after the overlay resolves or its screen returns a
     * matching type.
     */
    private String curOverlay = null;
    /**
     * Starts true and becomes false only in onPostResume, so overlay responses arriving before the
     * screen is visible or after onPause drop the whole queue instead of opening a screen.
     */
    private boolean isPaused = true;

    /**
     * Counts taken from the new-user intent; each becomes 0 once its screen returns, which lets
     * showNextOnboardingScreen move to the next step.
     */
    private int socialFriendsCount = 0;
    private int recommendedUsersCount = 0;
    private String connectedSocialNetwork;
    /**
     * Ensures the new-user flow in checkIfNewUser runs at most once per instance, together with
     * removing the extra from the intent.
     */
    private boolean recommendedScreenShown;

    private boolean appOpenEventSent;

    private OnQuickSellScreenClosedListener onQuickSellScreenClosedListener;

    /**
     * SINGLE_TOP lets an instance already on top of the task receive the intent in onNewIntent,
     * which loads the category there instead of creating a second main screen.
     */
    public static void openCategoryWithName(Context context, String categoryName) {
        Intent intent = new Intent(context, NewMainActivity.class);
        intent.putExtra(BUNDLE_KEY_CATEGORY_TO_OPEN, categoryName);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout depends on whether an ActionMenuView can be built on this device (see
        // getContentViewId), and only the spinner layout gets setupSpinner.
        int menuView = getContentViewId();
        setContentView(menuView);

        if(menuView == R.layout.activity_new_main_with_category_spinner) {
            setupSpinner();
        }

        setupMenu();

        setUserData();

        initAppsee();

        // Users without cached profile data start a profile request, and onFirstPartComplete later
        // decides on onboarding. Users with data but not onboarded are sent to the introduction
        // and this activity finishes at once, skipping all setup below.
        if(!UserInfoManager.getInstance(this).hasUserInfo()) {
            updateUserProfile();
        } else if (!UserInfoManager.getInstance(getApplicationContext()).isUserOnboarded()) {
            IntroductionActivity.showOnboarding(this);
            finish();
            return;
        }

        // Category loading starts before the picker fragment is shown so the fragment can use
        // CategoryManager data as it arrives.
        CategoryManager.getInstance(this).initLoading();

        Config config1 = new Config();

        Tapstream.create(getApplication(), BuildConstants.TAPSTREAM_ACCOUNT_NAME, BuildConstants.TAPSTREAM_SDK_SECRET, config1);

        // The picker is shown first; checkIfNewUser may immediately replace it with the discover
        // fragment for all categories.
        changeFragment("CATEGORY_PICKER_TAG", null);
        checkIfNewUser();
        registerPushIfNeeded();
        registerPhoneNumberIfNeeded();

        // Overlay info and support-chat identity need an auth id, so both are skipped for users
        // who are not signed in.
        if(UserInfoManager.getInstance(this).hasAuth()) {
            OverlayManager.getInstance(this).getOverlaysInfo(this);
        }

        if(UserInfoManager.getInstance(this).hasAuth()) {

            final Registration registration = new Registration().withUserId(UserInfoManager.getInstance(this).getAuthId());
            Intercom.client().registerIdentifiedUser(registration);
        }

        if (!appOpenEventSent) {
            appOpenEventSent = true;
        }

        try {
            AppEventsLogger.activateApp(this,
                    this.getString(R.string.facebook_app_id));
        } catch (Exception e) {

        }

        setupOnItemSelectedListener(this);

        PaymentProcessingManager.getInstance(this).processRecords();

        // Asks for storage and fine location at runtime; the storage outcome is handled by the
        // annotated methods below.
        Ask.on(this)
                .forPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
                .go();

    }

    @AskDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void fileAccessDenied() {
        // Logged only to the crash reporter so a denial shows up in breadcrumbs; nothing else
        // changes.
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_AskDenied_STORAGE");
    }

    @AskGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void fileAccessGranted() {
        // Clear cache if user gave access
        CacheManager.clearProfilePictureCache(this);
        CacheManager.clearSharingPictureCache(this);
        // Records the grant in crash breadcrumbs after the caches are cleared.
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_AskGranted_STORAGE");
    }

    private void initAppsee() {

        // When a session recording starts, its third-party id is written as a custom crash-report
        // key, linking crash reports to that recording.
        Appsee.addAppseeListener(new AppseeListener() {
            @Override public void onAppseeSessionStarted(AppseeSessionStartInfo sessionInfo) {
                String crashlyticsAppseeId = Appsee.generate3rdPartyId("Crashlytics", false);
                Crashlytics.getInstance().core.setString(getString(R.string.appsee_crashlatyics_integration_key),
                        getString(R.string.appsee_crashlatyics_integration_link, crashlyticsAppseeId));
            }
            @Override public void onAppseeSessionEnded(AppseeSessionEndInfo sessionEndInfo) { }
            @Override public void onAppseeScreenDetected(AppseeScreenInfo screenInfo) { }
        });

        Appsee.start(BuildConstants.CONFIGURATION.AppSee.APP_KEY);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        isPaused = false;

        // Offer-state overlays are accepted only while resumed; the matching unregister calls in
        // onPause keep callbacks from reaching a paused activity.
        OverlayManager.getInstance(this).registerOverlayListener("sellerofferstate", this);
        OverlayManager.getInstance(this).registerOverlayListener("buyerofferstate", this);
        OverlayManager.getInstance(this).registerOverlayListener("offerstate", this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Adjust.onResume();
        // Passing null asks the base class to handle any push or deep link for the current state;
        // both run on every resume.
        handlePush(null);
        handleDeepLink(null);

        ConnectivityManager.getInstance().registerListener(this);

        {
            // The first-launch flag is cleared before the asynchronous conversion request, so
            // attribution is requested once per install even if the callback never returns.
            if (PreferencesHelper.isFirstLaunch(this)) {
                PreferencesHelper.setFirstLaunch(this, false);
                Tapstream tapstream = Tapstream.getInstance();
                tapstream.getConversionData(new ConversionListener() {
                    @Override
                    public void conversionData(String s) {
                        if (s != null) {
                            try {
                                JSONObject json = new JSONObject(s);
                                ConversionDataTracker conversionDataTracker = ConversionDataTracker.parseFrom(json);
                                // An attribution event is sent only when the tracker parsed from
                                // the JSON has content; malformed JSON is just printed and
                                // dropped.
                                if (conversionDataTracker != null && !conversionDataTracker.isEmpty()) {
                                    AppEvent event = AppEvent.createEvent(R.string.analytics_event_attribution, NewMainActivity.this);
                                    event.addEventParameter("tracker", conversionDataTracker.getJson().toString());
                                    AppEventManager.getInstance().createEvent(event);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        {
            // Alerts are reloaded on every resume, not only at creation.
            loadAlerts();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;

        OverlayManager.getInstance(this).unregisterOverlayListener("offerstate", this);
        OverlayManager.getInstance(this).unregisterOverlayListener("buyerofferstate", this);
        OverlayManager.getInstance(this).unregisterOverlayListener("sellerofferstate", this);

        Adjust.onPause();
        ConnectivityManager.getInstance().unregisterListener(this);
    }

    @Override
    public void loadData() {
        // The no-argument load shows the discover fragment with no bundle, so no category filter
        // is applied.
        changeFragment("DISCOVER_HOSTING_TAG", null);
    }

    @Override
    public void loadData(String category) {
        loadDiscoverData(category, null);
    }

    public void loadDiscoverData(String category, String subcategory) {
        // The spinner is set up and moved to the category before loading, keeping the visible
        // selection in step with the content.
        setupSpinnerIfNeeded();
        setSpinnerSelection(category);

        // When the toolbar is visible, this method loads nothing beyond setting up the spinner and
        // its selection.
        if(!isToolbarVisible()) {
            loadData(category, subcategory);
        }
    }

    /**
     * Builds the discover bundle. With a subcategory, the category must exist and have
     * subcategories, otherwise the call returns without changing fragments; a subcategory missing
     * from the list still loads the category without a tab. Example: subcategories [a, b, c] with
     * subcategory b gives tab 1.
     */
    public void loadData(String category, String subcategory) {
        Bundle bundle = new Bundle();
        bundle.putString("bundle_category_filter", category);

        if(!TextUtils.isEmpty(subcategory)) {
            Category c = CategoryManager.getInstance(this).getRawCategoryByKey(category);
            if(c != null && c.hasSubcategories()) {
                Subcategory s = c.getSubcategoryBy(subcategory);
                if(s != null) {
                    bundle.putInt("tab", c.getSubcategories().indexOf(s));
                }
            } else {
                return;
            }
        }

        changeFragment("DISCOVER_HOSTING_TAG", bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches are checked in order, so a request code matched here never reaches the
        // force-finish branch at the end.
        if(requestCode == LoginActivity.REQUEST_CODE_LOGIN_EMAIL && resultCode == Activity.RESULT_OK) {
            updateUserProfile();
        }
        else if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
            changeFragment("CATEGORY_PICKER_TAG", null);
        }
        else if(requestCode == 13302) {
            // The quick-sell listener is told the screen closed whatever the result code, before
            // any discovery navigation.
            if(onQuickSellScreenClosedListener != null)
                onQuickSellScreenClosedListener.onQuickSellScreenClosed();

            if(resultCode == SellActivity.RESULT_OPEN_DISCOVERY) {
                // Discovery opens only if the sell screen returned a category; the subcategory may
                // be absent and is then treated as empty by loadData.
                if (data != null && data.hasExtra("bundle_category_filter")) {
                    loadDiscoverData(
                            data.getStringExtra("bundle_category_filter"),
                            data.getStringExtra("bundle_subcategory_filter"));
                }
            }
        }
        else if(requestCode == 123) {
            // The queue advances only when the returned overlay type equals curOverlay, so a stale
            // or unrelated result cannot release the in-flight slot.
            if (data != null && data.hasExtra("OUTPUT_PARAM_OVERLAY_TYPE") &&
                    curOverlay != null && curOverlay.equals(data.getStringExtra("OUTPUT_PARAM_OVERLAY_TYPE"))) {
                curOverlay = null;
                showNextOverlay();
            }
        }
        else if (requestCode == REQUEST_CODE_ONBOARDING_SOCIAL_FRIENDS) {
            // Resetting the count before calling showNextOnboardingScreen moves the chain on to
            // recommended users, or ends it.
            socialFriendsCount = 0;
            showNextOnboardingScreen();
        }
        else if (requestCode == REQUEST_CODE_ONBOARDING_RECOMMENDED_USERS) {
            recommendedUsersCount = 0;
            showNextOnboardingScreen();
        }
        else if (resultCode == RESULT_CODE_FORCE_FINISH) {
            finish();
        }
    }

    /**
     * Reads the device phone number and pushes it to the profile only when it differs from the
     * stored one or no profile exists, then refreshes the shown user data from the server's reply.
     */
    private void registerPhoneNumberIfNeeded() {
        UserProfile profile = UserInfoManager.getInstance(this).getUserProfile();

        String phoneNumber = null;

        // Below API 23 permissions are granted at install; from 23 on, 0 is
        // PackageManager.PERMISSION_GRANTED, so the number is read only when phone-state access is
        // held.
        if (Build.VERSION.SDK_INT < 23 ||
            (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == 0)) {
            phoneNumber = ContactsManager.retrieveUserPhoneNumbers(this);
        }

        if(phoneNumber != null && (profile == null || !profile.hasPhoneNumber(phoneNumber))) {
            UpdateProfile updateProfile = new UpdateProfile();
            updateProfile.mobilePhone = phoneNumber;
            getWebService().updateProfile(updateProfile, false, new DataRequestCallback<UpdateProfileResponse>() {
                @Override
                public void onWebServiceResult(UpdateProfileResponse result) {
                    // The local profile is replaced only by a reply that carries a user, so a
                    // partial reply never overwrites it; failures are only logged.
                    if (result != null && result.getProfile() != null && result.getProfile().hasUser()) {
                        UserInfoManager.getInstance(NewMainActivity.this).setUserProfile(result.getProfile());
                        setUserData();
                    }
                }

                @Override
                public void onWebServiceException(Exception ex) {
                    Crashlytics.logException(ex);
                }
            });
        }
    }

    @Override
    public void onUserInfoLoadComplete() {
        // The listener is removed on completion and failure alike, making each updateUserProfile
        // registration one-shot.
        UserInfoManager.getInstance(this).unregisterListener(this);
        setUserData();
    }

    @Override
    public void onFirstPartComplete() {
        // Runs after the first part of the profile request; a user not yet onboarded is sent to
        // the introduction and this screen closes.
        if (!UserInfoManager.getInstance(getApplicationContext()).isUserOnboarded()) {
            IntroductionActivity.showOnboarding(this);
            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first selection callback, fired when the spinner is first laid out, is skipped so it
        // does not trigger a load.
        if(firstTime) {
            firstTime = false;
        } else {
            CategoriesSpinnerItem item = (CategoriesSpinnerItem) parent.getAdapter().getItem(position);
            String newCategory = item.getTitleId();
            // Reloads only when the category really changes; picking the current entry again does
            // nothing.
            if(selectedCategory == null || !selectedCategory.equals(newCategory)) {
                selectedCategory = newCategory;
                loadData(selectedCategory, null);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Registers before requesting so the completion or failure callback cannot be missed; both
     * callbacks unregister again.
     */
    public void updateUserProfile() {
        UserInfoManager.getInstance(this).registerListener(this);
        UserInfoManager.getInstance(this).requestUpdate(this);
    }

    @Override
    public void onUserInfoLoadFailed() {
        UserInfoManager.getInstance(this).unregisterListener(this);
    }

    @Override
    public void onConnectionDropped() {
        Intent i = new Intent(this, NetworkErrorActivity.class);
        // CLEAR_TOP removes activities above an existing error screen, and request code 0 routes
        // its result back to the category picker.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, 0);
    }

    /**
     * Opens the item and records an analytics event with category, price as JSON, title and a
     * share URL built by formatting the string resource with the item id.
     */
    public void openItemDetails(ItemMeta itemMeta, Bundle animationBundle) {
        ItemDetailActivity.openItemDetails(this, itemMeta.getItemID());

        {
            AppEvent event = AppEvent.createEvent(R.string.analytics_event_go_item, this);
            event.addEventParameter("category", itemMeta.getCategory());
            event.addEventParameter("price", itemMeta.getPrice().toJson().toString());
            event.addEventParameter("title", itemMeta.getName());
            event.addEventParameter("shareURL", String.format(getString(R.string.item_details_share_url), itemMeta.getItemID()));
            AppEventManager.getInstance().createEvent(event);
        }
    }

    /**
     * Opens the item by id only; unlike the ItemMeta overload, it records no analytics event.
     */
    public void openItemDetails(String itemId) {
        ItemDetailActivity.openItemDetails(this, itemId);
    }

    @Override
    public void onConnectionReturned() {}

    @Override
    public void onRefresh() {}

    /**
     * Runs only for an intent carrying the new-user extra. Removing the extra and setting
     * recommendedScreenShown keep the flow from repeating, then it sends referral data, loads all
     * categories and starts the friend and recommendation chain from the counts in the intent.
     */
    private void checkIfNewUser() {
        if(getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_NEW_USER) && !recommendedScreenShown) {
            getIntent().removeExtra(BUNDLE_KEY_NEW_USER);
            recommendedScreenShown = true;

            handleUtmParams();

            loadData(CategoryManager.VirtualType.ALL_CATEGORY.getName());

            socialFriendsCount = getIntent().getIntExtra(BUNDLE_KEY_SOCIAL_FRIENDS_COUNT, 0);
            recommendedUsersCount = getIntent().getIntExtra(BUNDLE_KEY_RECOMMENDED_USERS_COUNT, 0);
            connectedSocialNetwork = getIntent().getStringExtra(BUNDLE_KEY_CONNECTED_NETWORK);

            showNextOnboardingScreen();
        }
    }

    /**
     * Shows the social-friends screen first while its count is positive, otherwise recommended
     * users; each return resets its count and calls back here, giving social, then recommended,
     * then nothing.
     */
    private void showNextOnboardingScreen() {
        if(socialFriendsCount > 0) {
            int networkKey;
            // The network code maps to a screen key: FB gives 0, TW gives 1, anything else gives
            // 2.
            if (connectedSocialNetwork.equalsIgnoreCase("FB")) {
                networkKey = 0;
            } else if (connectedSocialNetwork.equalsIgnoreCase("TW")) {
                networkKey = 1;
            } else {
                networkKey = 2;
            }
            FindFriendsDetailedActivity.openFindFriendsDetailsForResult(this, networkKey, REQUEST_CODE_ONBOARDING_SOCIAL_FRIENDS, true);
        }
        else if(recommendedUsersCount > 0) {
            RecommendedUsersActivity.openRecommendedUsersForResult(this, null, true, REQUEST_CODE_ONBOARDING_RECOMMENDED_USERS);
        }
    }

    private void registerPushIfNeeded() {
        // Registration runs only for signed-in users with push enabled, and a null or empty
        // registration id is never sent to the server.
        if(UserInfoManager.getInstance(this).hasAuth() && getVizaarApplication().isPushEnabled()) {
            PushUtils.registerPush(this, new PushUtils.PushRegistrationListener() {
                @Override
                public void onPushRegistered(String registrationId) {
                    if (registrationId != null && registrationId.length() > 0) {
                        getWebService().registerDeviceForPushNotifications(registrationId, true, null);
                    }
                }
            });
        }
    }

    /**
     * Copies only non-empty utm_source, utm_campaign, utm_medium and utm_content values, adds
     * country and the email login when the profile has them, and posts the result.
     */
    private void handleUtmParams() {
        Map<String, String> utmParams = InstallReferrerReceiver.retrieveReferralParams(this);
        if(utmParams != null && !utmParams.isEmpty()) {
            final UtmAnalytics utmObject = new UtmAnalytics();
            if (utmParams.containsKey("utm_source") && !TextUtils.isEmpty(utmParams.get("utm_source"))) {
                utmObject.setSource(utmParams.get("utm_source"));
            }
            if (utmParams.containsKey("utm_campaign") && !TextUtils.isEmpty(utmParams.get("utm_campaign"))) {
                utmObject.setCampaign(utmParams.get("utm_campaign"));
            }
            if (utmParams.containsKey("utm_medium") && !TextUtils.isEmpty(utmParams.get("utm_medium"))) {
                utmObject.setMedium(utmParams.get("utm_medium"));
            }
            if (utmParams.containsKey("utm_content") && !TextUtils.isEmpty(utmParams.get("utm_content"))) {
                utmObject.setContent(utmParams.get("utm_content"));
            }

            VizaarApplication app = (VizaarApplication) getApplication();

            UserProfile userProfile = UserInfoManager.getInstance(this).getUserProfile();
            DetailedUser userInfo = userProfile != null ? userProfile.getUser() : null;
            if(userInfo != null) {
                if (!TextUtils.isEmpty(userInfo.getCountry())) {
                    utmObject.setCountry(userInfo.getCountry());
                }
                // The email is attached only when the EM network is connected and has a non-empty
                // username.
                if (UserInfoManager.getInstance(this).isNetworkConnected("EM")
                        && !TextUtils.isEmpty(UserInfoManager.getInstance(this).getUsername("EM"))) {
                    utmObject.setEmail(UserInfoManager.getInstance(this).getUsername("EM"));
                }
            }

            WebService.getInstance(this).createUtmAnalytics(utmObject, new DataRequestCallback<Boolean>() {
                @Override
                public void onWebServiceResult(Boolean result) {
                    // Stored referral parameters are removed only after the server returns true;
                    // otherwise they stay stored.
                    if (result) {
                        InstallReferrerReceiver.removeReferralParams(NewMainActivity.this);
                    }
                }

                @Override
                public void onWebServiceException(Exception ex) {

                }
            });
        }
    }

    public void setOnQuickSellScreenClosedListener(OnQuickSellScreenClosedListener onQuickSellScreenClosedListener) {
        this.onQuickSellScreenClosedListener = onQuickSellScreenClosedListener;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached through openCategoryWithName's SINGLE_TOP intent; intents without the category
        // extra are ignored here.
        if(intent!=null&&intent.hasExtra(BUNDLE_KEY_CATEGORY_TO_OPEN)) {
            String category = intent.getStringExtra(BUNDLE_KEY_CATEGORY_TO_OPEN);
            loadData(category);
        }
    }

    @Override
    public void onShare(final String itemId, final String comment, final ShareDestination shareDestination) {
        // Shows the blocking progress state before the request; the success handler clears it and
        // shows a toast.
        setLoading(true, true, getString(R.string.share_dialog_sharing_in_progress));

        getWebService().shareItem(itemId, Arrays.asList(shareDestination), new ActivityDataRequestCallback<Void>(this, this) {
            @Override
            public void onRetryClicked() {
                // Retry repeats the whole share with the same item, comment and destination unless
                // the activity is finishing.
                if (!isFinishing()) {
                    onShare(itemId, comment, shareDestination);
                }
            }

            @Override
            public void onHandledWebServiceResult(Void aVoid) {
                setLoading(false, false, null);
                Toast.makeText(NewMainActivity.this, R.string.share_dialog_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts at most one overlay at a time: it takes the queue head and fetches its properties. A
     * displayable result opens the overlay and keeps curOverlay set until its screen returns; a
     * hidden result or an error marks it shown and moves on.
     */
    private void showNextOverlay() {
        if(curOverlay == null) {
            if(!overlaysQueue.isEmpty()) {
                curOverlay = overlaysQueue.pollFirst();
                getWebService().overlayProperties(curOverlay, new DataRequestCallback<OverlayProperties>() {
                    @Override
                    public void onWebServiceResult(OverlayProperties result) {
                        // If the user signed out, the activity is finishing or it is paused, the
                        // current overlay and the whole queue are dropped rather than shown later.
                        if (UserInfoManager.getInstance(NewMainActivity.this).hasAuth() && !isFinishing() && !isPaused) {
                            if(result.isShow() && result.getProperties()!=null) {
                                AbsOverlayActivity.OverlaysFactory.openOverlay(NewMainActivity.this, curOverlay, result);
                            } else {
                                OverlayManager.getInstance(getApplicationContext()).markOverlayAsShown(curOverlay);
                                curOverlay = null;
                                showNextOverlay();
                            }
                        } else {
                            curOverlay = null;
                            overlaysQueue.clear();
                        }
                    }

                    @Override
                    public void onWebServiceException(Exception ex) {
                        // A failed fetch still marks the overlay as shown, so the next overlay is
                        // not held up waiting on this one.
                        OverlayManager.getInstance(getApplicationContext()).markOverlayAsShown(curOverlay);
                        curOverlay = null;
                        showNextOverlay();
                    }
                });
            }
        }
    }

    @Override
    public void onOverlayShouldAppear(String overlayType) {
        // Appending then calling showNextOverlay shows the overlay at once when idle, or leaves it
        // queued behind the one in flight.
        overlaysQueue.addLast(overlayType);
        showNextOverlay();
    }

    public interface OnQuickSellScreenClosedListener {
        void onQuickSellScreenClosed();
    }

    /**
     * Chooses the spinner layout when building ActionMenuView and reading its menu succeeds or
     * throws an ordinary exception; only NoClassDefFoundError, meaning the class cannot load,
     * keeps the plain layout.
     */
    private int getContentViewId() {
        int menuView = R.layout.activity_new_main;
        try {
            ActionMenuView actionMenuView = new ActionMenuView(this);
            actionMenuView.getMenu();
            menuView = R.layout.activity_new_main_with_category_spinner;
        } catch (NoClassDefFoundError e) {
        } catch (Exception e) {
            menuView = R.layout.activity_new_main_with_category_spinner;
        }
        return menuView;
    }
}
