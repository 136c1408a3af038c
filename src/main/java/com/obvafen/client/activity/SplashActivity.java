/*
 * Acts as the launch gate, running each time the activity resumes. When offline it sends the user
 * to a network error screen. When online, signed-in users first wait for the first part of their
 * profile through the UserInfoManager listener; everyone else goes straight to the version check.
 * The version check fetches AppVersion from WebService and leads to a retry or maintenance screen,
 * an update dialog, or continueLoading. continueLoading routes by auth and username state, and the
 * loaded flag limits that routing to once per instance.
 */
package com.obvafen.client.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.adjust.sdk.Adjust;
import com.bumptech.glide.Glide;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.activity.login.AppMaintenanceActivity;
import com.obvafen.client.activity.login.IntroductionActivity;
import com.obvafen.client.fragment.dialog.AppUpdateDialog;
import com.obvafen.client.model.AppVersion;
import com.obvafen.client.model.GoogleAnalyticsEvent;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.NetworkUtils;
import com.obvafen.client.tool.ProfileBannerManager;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;

public class SplashActivity extends FragmentActivity implements DialogInterface.OnDismissListener, UserInfoManager.UserInfoManagerListener {
    private VizaarApplication application;
    /**
     * Set on the first continueLoading call, so a later version-check result, such as one started
     * again by onResume, cannot launch a second screen.
     */
    private boolean loaded;

    public static void ShowSplashScreen(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity already in the task, so the splash
        // becomes the only screen and the launch flow starts over.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_splash);

        // Shows the static bg_default until the animated drawable is ready; dontAnimate turns off
        // Glide's transition between the two.
        Glide.with(getApplicationContext()).load(R.drawable.bg_default_anim).placeholder(R.drawable.bg_default).dontAnimate().into((ImageView)findViewById(R.id.splash_logo));

        super.onCreate(savedInstanceState);
        application = (VizaarApplication)getApplication();

        // Category and banner state is restored here while the splash is visible, independent of
        // the auth and version flow.
        CategoryManager.getInstance(this).initFromPrefs();
        ProfileBannerManager.getInstance(this).prepare();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_splash);
    }

    /**
     * If the listener stayed registered, a profile callback arriving after the splash is hidden
     * could still start checkAppVersion.
     */
    @Override
    public void onStop() {
        // Unregister listener
        UserInfoManager.getInstance(this).unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Adjust.onResume();

        // onResume runs again after NetworkErrorActivity returns, so connectivity is rechecked on
        // every return; request code 0 is answered in onActivityResult.
        if (NetworkUtils.isOnline(this)) {
            loadUserProfile();
        } else {
            final Intent intent = new Intent(this, NetworkErrorActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        Adjust.onPause();
    }

    private void continueLoading() {
        if (!loaded) {
            loaded = true;
            // Auth plus a registered username goes to the main screen, auth without a username
            // goes to onboarding, and no auth goes to the introduction.
            if (UserInfoManager.getInstance(getApplicationContext()).hasAuth() && UserInfoManager.getInstance(getApplicationContext()).isUsernameRegistered()) {
                // we are already logged in, so simply launch the categories screen.
                launchCategoriesActivity();
            } else if(UserInfoManager.getInstance(getApplicationContext()).hasAuth()) {
                IntroductionActivity.showOnboarding(this);
                finish();
            } else {
                launchIntroductionActivity();
            }
        }
    }

    public void launchIntroductionActivity() {
        Intent intent = IntroductionActivity.getIntroductionIntent(this, false);

        // When a "push" extra is present, all launch extras are copied to the next screen, and
        // "push" is removed here so it cannot be forwarded a second time.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("push")) {
            intent.putExtras(getIntent().getExtras());
            getIntent().removeExtra("push");
        }

        finish();
        startActivity(intent);
    }

    public void launchCategoriesActivity() {
        Intent intent = new Intent(this, NewMainActivity.class);

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("push")) {
            intent.putExtras(getIntent().getExtras());
            getIntent().removeExtra("push");
        }

        finish();
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 100 from the error screen closes the app flow; any other result retries the
        // profile load.
        if (resultCode == 100) {
            finish();
            return;
        } else {
            loadUserProfile();
        }
    }

    private void loadUserProfile() {
        // Waiting for the profile lets trackSplashOpened include the user ID when the profile has
        // loaded.
        if (UserInfoManager.getInstance(this).hasAuth()) {
            // Register update listener that gets triggered when profile is loaded
            UserInfoManager.getInstance(this).registerListener(this);

            // Request a profile update
            UserInfoManager.getInstance(this).requestUpdate(this);
        } else {
            checkAppVersion();
        }
    }

    private void checkAppVersion() {
        trackSplashOpened();
        WebService.getInstance(this).getAppVersion(new DataRequestCallback<AppVersion>() {
            @Override
            public void onWebServiceResult(AppVersion appVersion) {
                verifyAppVersion(appVersion);
            }

            @Override
            public void onWebServiceException(Exception e) {
                // A failed request is handled like a missing version, which leads to the retry
                // screen.
                onWebServiceResult(null);
            }

        });
    }

    private void verifyAppVersion(AppVersion appVersion) {
        if (appVersion == null) {
            AppMaintenanceActivity.ShowAsRetry(this);
            finish();
        } else if (appVersion.isInMaintenanceMode()) {
            startActivity(new Intent(this, AppMaintenanceActivity.class));
            finish();
        } else {

            // A minimum version of 0 or less turns off the outdated check.
            if (appVersion.getShortMinVersion() > 0) {
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    int currentVersion = AppVersion.convertToInteger(pInfo.versionName);

                    // Values below 100 are scaled by ten before the comparison, so 45 becomes 450
                    // and is checked against a minimum such as 460.
                    if (currentVersion < 100) {
                        currentVersion = currentVersion * 10;
                    }

                    // A value of 0 skips the check, and any exception is printed and ignored; in
                    // both cases loading continues.
                    if (currentVersion > 0 && currentVersion < appVersion.getShortMinVersion()) {
                        // Current version is outdated
                        showAppOutdateDialog(appVersion);
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            continueLoading();
        }
    }

    private void showAppOutdateDialog(AppVersion appVersion) {
        AppUpdateDialog updateDialog = AppUpdateDialog.newInstance(appVersion.getUpdateTitle(), appVersion.getUpdateMessage());
        updateDialog.show(getSupportFragmentManager(), AppUpdateDialog.TAG);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dialog dismissal delivered to this activity closes it, so an outdated install never
        // reaches routing.
        finish();
    }

    @Override
    public void onUserInfoLoadComplete() {
    }

    @Override
    public void onUserInfoLoadFailed() {
        // Unregistering first keeps later profile callbacks from starting the version check again.
        UserInfoManager.getInstance(this).unregisterListener(this);
        checkAppVersion();
    }

    @Override
    public void onFirstPartComplete() {
        // First part of the user profile has loaded
        UserInfoManager.getInstance(this).unregisterListener(this);
        checkAppVersion();
    }

    private void trackSplashOpened() {
        String userId = null;
        // With no profile, userId stays null and the analytics label uses unknown_value instead.
        if (UserInfoManager.getInstance(this).getUserProfile() != null) {
            userId = UserInfoManager.getInstance(this).getUserProfile().getUser().getUserID();
        }

        AppEventManager.getInstance().createEvent(GoogleAnalyticsEvent.getEvent(R.string.analytics_category_general, R.string.analytics_action_screen_opened, getString(R.string.analytics_splash_screen_label, (userId == null ) ? getString(R.string.unknown_value) : userId), this));
    }
}
