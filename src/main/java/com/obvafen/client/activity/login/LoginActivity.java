/*
 * Runs a two-tab screen for login and sign-up, where a TabHost and a ViewPager follow each other's
 * position, and drives both flows through activity results and web-service callbacks. Login hands
 * the credentials to SocialNetworkConnectActivity under request 9001. Sign-up gathers data into
 * the shared profile field, and signUpRequest checks that field to decide whether to authenticate,
 * show the sign-up tab or register. Registration calls updateUserInfo several times: it first asks
 * for phone-state permission, then uploads the picture, loads contacts and sends the profile. A
 * successful send comes back through completeRegistration, where the dataUpdated flag sends it to
 * loginFinished. Failures go through loginFailed, which clears dataUpdated so that a later attempt
 * sends the profile again.
 */
package com.obvafen.client.activity.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.R;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.SocialNetworkConnectActivity;
import com.obvafen.client.activity.social.UserContactsActivity;
import com.obvafen.client.fragment.dialog.FacebookPassportDialog;
import com.obvafen.client.fragment.dialog.PasswordResetDialog;
import com.obvafen.client.fragment.login.LoginFragment;
import com.obvafen.client.fragment.login.SignUpFragment;
import com.obvafen.client.model.ConnectedSocialNetwork;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.model.event.CloseEvent;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.responses.AbstractResponse;
import com.obvafen.client.remoting.responses.UpdateProfileResponse;
import com.obvafen.client.tool.ContactsManager;
import com.obvafen.client.tool.EmailValidator;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.zenvavo.common.util.Utils;
import com.vistrav.ask.Ask;
import com.vistrav.ask.annotations.AskDenied;
import com.vistrav.ask.annotations.AskGranted;
import com.vistrav.ask.annotations.AskGrantedAll;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends UserContactsActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener,
        PasswordResetDialog.OnPasswordResetClicked, View.OnTouchListener,
        FacebookPassportDialog.OnLoginWithFacebookClickedListener {
    /**
     * Public so that other screens can start this activity for a result with these codes.
     */
    public static final int REQUEST_CODE_LOGIN_EMAIL = 14001;
    public static final int REQUEST_CODE_SIGNUP = 14002;
    private static final String REGISTER_STATUS_REGISTERED = "registered";
    private static final String TAB_TAG_LOGIN = "tab_tag_login";
    private static final String TAB_TAG_SIGNUP = "tab_tag_signup";
    /**
     * Ties the permission request in updateUserInfo to the two Ask callbacks annotated with the
     * same id.
     */
    private static final int REQUEST_PHONE_STATE = 1912;
    private TabHost tabHost;
    private ViewPager viewPager;
    private LoginTabAdapter tabAdapter;
    /**
     * Shared registration state: it is filled from the start intent, from activity results and
     * from the sign-up fragment, and read by every registration step.
     */
    private UpdateProfile profile;
    private SignUpFragment permissionListener;
    /**
     * Kept from the last profile update so that loginFinished can pass its counts to the main
     * screen.
     */
    private UpdateProfileResponse updateProfileResponse;
    /**
     * Makes the first updateUserInfo call only ask for permission; later calls, including the ones
     * from the permission callbacks, do the real work.
     */
    private boolean askedForPermission;
    /**
     * Filled by onContactsLoaded and then copied into profile.friendPhones.
     */
    private List<String> userContacts;

    @Override
    public void onStart() {
        super.onStart();

        AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_login_email);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);

        findViewById(R.id.root).setOnTouchListener(this);

        // A profile handed in by the caller makes setupTabs open on the sign-up tab and becomes
        // the sign-up fragment's first data.
        if (getIntent() != null && getIntent().hasExtra("bundle_key_profile")) {
            profile = (UpdateProfile) getIntent().getSerializableExtra("bundle_key_profile");
        }

        tabAdapter = new LoginTabAdapter(getSupportFragmentManager());
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // With only two pages, a limit of 1 keeps both fragments alive, so the sign-up fragment
        // keeps its input while the login tab is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(this);

        setupTabs();
    }

    private void setupTabs() {
        tabHost.setup();
        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        TabHost.TabSpec login = tabHost.newTabSpec(TAB_TAG_LOGIN);
        login.setIndicator(getTabView(getString(R.string.login_activity_tab_login)));
        login.setContent(R.id.tab_main);
        tabHost.addTab(login);

        TabHost.TabSpec signup = tabHost.newTabSpec(TAB_TAG_SIGNUP);
        signup.setIndicator(getTabView(getString(R.string.login_activity_tab_signup)));
        signup.setContent(R.id.tab_main);
        tabHost.addTab(signup);

        tabHost.setCurrentTab(1); // set tab before setting "onTabSelectedListener" -> no selection event is sent on app start up
        tabHost.setCurrentTab(0);

        // The listener is attached only after the tabs are set up, so the setup switches above do
        // not call onTabChanged.
        tabHost.setOnTabChangedListener(this);

        // With a profile only the tab is set, and onTabChanged moves the pager. Otherwise both are
        // set, and a first launch opens sign-up (1) while a later launch opens login (0).
        if (profile != null) {
            tabHost.setCurrentTab(1);
        } else {
            boolean isFirstLaunched = PreferencesHelper.isFirstLaunch(this);
            viewPager.setCurrentItem(isFirstLaunched ? 1 : 0);
            tabHost.setCurrentTab(isFirstLaunched ? 1 : 0);
        }
    }

    @SuppressLint("InflateParams")
    private View getTabView(String text) {
        // A null parent is passed because the tab widget attaches the indicator itself, which is
        // why the inflate lint warning is suppressed.
        final View view = getLayoutInflater().inflate(R.layout.view_login_tab_title, null);
        ((TextView) view.findViewById(R.id.title)).setText(text);

        return view;
    }

    // ----- PAGER METHODS

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int pos) {
        // Swiping sets the tab, and onTabChanged then sets the pager to the same index, so each
        // side ends up on the same page.
        tabHost.setCurrentTab(pos);
    }

    // ----- TAB METHODS
    @Override
    public void onTabChanged(String tabId) {
        // Tab index and page index match one to one: 0 is login and 1 is sign-up.
        viewPager.setCurrentItem(tabHost.getCurrentTab());

        Utils.hideKeyboard(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 9001 is sent by loginRequest and signUpRequest. RESULT_OK means an existing
        // user, so the cached profile is cleared and the activity closes without the new-user
        // extras.
        if (requestCode == 9001 && resultCode == RESULT_OK) {
            // NORMAL LOGIN

            UserInfoManager.getInstance(this).setUserProfile(null);
            loginFinished(false);
        } else if (requestCode == 9001 && resultCode == 1) {
            // ACTIVITY COMPLETE -- NEW USER ONLY
            if (data != null && data.hasExtra("bundle_key_profile")) {
                // Result code 1 carries the profile gathered by the connect screen. Its fields are
                // merged into the local profile rather than replacing it.
                UpdateProfile result = (UpdateProfile) data.getSerializableExtra("bundle_key_profile");

                if (result == null) {
                    loginFailed();
                } else {
                    // Marked as not registered until loginFinished(true) sets the flag after a
                    // finished sign-up.
                    UserInfoManager.getInstance(this).setIsUsernameRegistered(false);

                    if (profile == null) {
                        profile = new UpdateProfile();
                    }

                    // The auth id and token always come from the result, while the fields below
                    // are copied only when the result has a value, so data typed earlier is kept.
                    profile.setAuth(result.getAuthId(), result.getAuthToken(), this);

                    if (!TextUtils.isEmpty(result.email)) {
                        profile.email = result.email;
                    }

                    if (!TextUtils.isEmpty(result.username)) {
                        profile.username = result.username;
                    }

                    if (!TextUtils.isEmpty(result.password)) {
                        profile.password = result.password;
                    }

                    if (result.hasPicture()) {
                        profile.profilePic = result.profilePic;
                    }

                    // This branch always stores the network as email ("EM"), whatever the result
                    // held.
                    profile.network = "EM";

                    // show the collected data on the sign-up tab
                    ((SignUpFragment) tabAdapter.getItem(1)).setProfile(profile);
                    // Switching the tab moves the pager through onTabChanged, so the sign-up
                    // fragment shows the profile set just above.
                    tabHost.setCurrentTab(1);
                }
            } else {
                // A result without the profile extra is treated like a failed login.
                loginFailed();
            }
        } else if (requestCode == SocialNetworkConnectActivity.REQUEST_CODE_SIGNUP_SOCIAL_NETWORK && resultCode == 1) {
            // SOCIAL SIGNIN
            if (data != null && data.hasExtra("bundle_key_profile")) {
                // This branch does not copy the password and does not set the network, unlike the
                // 9001 branch.
                UpdateProfile result = (UpdateProfile) data.getSerializableExtra("bundle_key_profile");

                if (profile == null) {
                    profile = new UpdateProfile();
                }

                profile.setAuth(result.getAuthId(), result.getAuthToken(), this);
                UserInfoManager.getInstance(this).setIsUsernameRegistered(false);

                if (!TextUtils.isEmpty(result.email)) {
                    profile.email = result.email;
                }

                if (!TextUtils.isEmpty(result.username)) {
                    profile.username = result.username;
                }

                if (result.hasPicture()) {
                    profile.profilePic = result.profilePic;
                }
            }

            // Runs even when no profile extra came back. Once the profile has auth, this leads to
            // the sign-up tab or to registration.
            signUpRequest();
        }
    }

    /**
     * Sets the result and finishes before starting the main screen, so this activity is not left
     * in the back stack.
     */
    private void loginFinished(boolean isNewUser) {
        setResult(RESULT_OK);
        finish();

        // go to the next screen: main app screen (NewMainActivity)
        // and next onwards excluding the login activity.
        Intent i = new Intent(this, NewMainActivity.class);

        // For a new user, the counts from the last profile update are passed on. An empty social
        // network name is sent as "phonebook".
        if (isNewUser) {
            if (updateProfileResponse != null) {
                i.putExtra("recommendedUsersCount", updateProfileResponse.getRecommendedUsersCount());
                i.putExtra("socialFriendsCount", updateProfileResponse.getSocialFriendsCount());

                if (TextUtils.isEmpty(updateProfileResponse.getSocialNetworkName())) {
                    i.putExtra("connectedNetwork", "phonebook");
                } else {
                    i.putExtra("connectedNetwork", updateProfileResponse.getSocialNetworkName());
                }
            }

            i.putExtra("new_user", true);
            UserInfoManager.getInstance(this).setIsUsernameRegistered(true);
        }

        // Sends a CloseEvent on the EventBus so that any subscriber can close itself before the
        // main screen starts.
        EventBus.getDefault().post(new CloseEvent());
        startActivity(i);
    }

    private void loginFailed() {
        loginFailed(0);
    }

    /**
     * Clears the stored login and resets dataUpdated, so that the next completeRegistration sends
     * the profile again. An id of zero or less falls back to the wrong-password message.
     */
    private void loginFailed(int errStrRes) {
        setLoading(false);
        showData(true);

        getVizaarApplication().clearLogin();

        if (profile != null) {
            profile.dataUpdated = false;
        }

        if (errStrRes <= 0) {
            errStrRes = R.string.login_error_wrong_password;
        }

        Toast.makeText(this, errStrRes, Toast.LENGTH_LONG).show();
    }

    // ----- LOGIN AND SIGN-UP REQUESTS
    public void loginRequest(String username, String password) {
        // Email login always uses the "EM" network; the result arrives in onActivityResult under
        // 9001.
        startActivityForResult(SocialNetworkConnectActivity.getStartIntent(this, "EM", username, password), 9001);
    }

    public void loginFacebookRequest(String fbAction) {
        // Facebook login goes through IntroductionActivity without a result; fbAction tells that
        // screen what to do.
        Intent intent = IntroductionActivity.getIntroductionIntent(this, true);
        intent.putExtra("fb_action", fbAction);
        startActivity(intent);
    }

    public void setProfileData(UpdateProfile data) {
        this.profile = data;
    }

    /**
     * Method is responsible for determine next action needed for register procedure.
     */
    public void signUpRequest() {
        // A null profile does nothing. Without auth, the connect screen is started for a sign-up.
        // With auth but incomplete data, the sign-up tab is shown. Otherwise the user is
        // registered.
        if (profile != null) {
            if (!profile.hasAuth(this)) {
                // sign up for a new user
                Intent i = SocialNetworkConnectActivity.getStartIntent(this, profile.hasNetwork() ? profile.network : "EM", profile
                        .email, profile.password);
                // The sign-up flag and the whole profile go along, so the connect screen can
                // return it under result code 1.
                i.putExtra("bundle_key_signup", true);
                i.putExtra("bundle_key_profile", profile);
                startActivityForResult(i, SocialNetworkConnectActivity.REQUEST_CODE_SIGNUP_SOCIAL_NETWORK);
            } else if (!profile.hasRegistrationData(this)) {
                // the user needs to enter the remaining data BEFORE upload to the server
                viewPager.getAdapter().notifyDataSetChanged();
                viewPager.invalidate();
                viewPager.setCurrentItem(1);
            } else {
                registerUser();
            }
        }
    }

    /**
     * Method is responsible for complete registration for user.
     */
    private void registerUser() {
        // A profile without auth is sent back through signUpRequest. Otherwise the form is hidden
        // and loading is shown while the requests run.
        if (profile != null) {
            if (!profile.hasAuth(this)) {
                // "unauthorized" profile -> need to go through the whole signup screen: multi step!
                signUpRequest();
            } else {
                showData(false);
                setLoading(true);

                completeSignupRegistration();
            }
        }
    }

    /**
     * The sign-up analytics event is sent as soon as registration starts, not after the server
     * answers.
     */
    private void completeSignupRegistration() {
        completeRegistration();

        AppEventManager.getInstance().createEvent(R.string.analytics_event_signed_up, this);
    }

    /**
     * Called twice in a normal sign-up. The first call, with dataUpdated false, sets the flag and
     * starts updateUserInfo. The second call comes from the update callback with the flag set and
     * calls loginFinished(true).
     */
    private void completeRegistration() {
        if (profile != null) {
            List<String> connectedAuthMethods = UserInfoManager.getInstance(this).getConnectedAuthMethodNames();
            // Adds the profile's network to the connected auth methods only if it is not already
            // listed, so repeated calls add no duplicates.
            if (!connectedAuthMethods.contains(profile.network)) {
                UserInfoManager.getInstance(this).addConnectedAuthMethod(new ConnectedSocialNetwork(profile.network, profile.username));
            }
            if (!profile.dataUpdated) {
                profile.dataUpdated = true;
                updateUserInfo();
            } else {
                loginFinished(true);
            }
        }
    }

    @Override
    protected void onContactsLoaded(List<String> contacts) {
        // A null or empty contact list becomes an empty list, so friendPhones is no longer null
        // and updateUserInfo does not load contacts again.
        if (contacts != null && !contacts.isEmpty()) {
            this.userContacts = contacts;
        } else {
            this.userContacts = new ArrayList<>(0);
        }
        profile.friendPhones = userContacts;
        updateUserInfo();
    }

    /**
     * Denied and granted both carry on with updateUserInfo, which now goes past the permission
     * step because askedForPermission is already set.
     */
    @AskDenied(id = REQUEST_PHONE_STATE, value = Manifest.permission.READ_PHONE_STATE)
    public void readPhoneStateDenied() {
        updateUserInfo();
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_" + "AskDenied_REQUEST_PHONE_STATE");
    }

    @AskGranted(id = REQUEST_PHONE_STATE, value = Manifest.permission.READ_PHONE_STATE)
    public void readPhoneStateGranted() {
        updateUserInfo();
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_" + "AskGranted_REQUEST_PHONE_STATE");
    }

    /**
     * Asks for the phone state permission once, then uploads the profile picture,
     * collects phone numbers and contacts and sends the profile to the server.
     */
    private void updateUserInfo() {
        // The first call only asks for READ_PHONE_STATE and returns; the flow carries on through
        // readPhoneStateDenied or readPhoneStateGranted.
        if (!askedForPermission) {
            askedForPermission = true;
            Ask.on(this).forPermissions(Manifest.permission.READ_PHONE_STATE).id(REQUEST_PHONE_STATE).go();

        } else if (profile != null) {

            // An existing local picture is uploaded first. The upload callback stores the returned
            // value in profilePic and calls this method again.
            if (profile.hasPicture() && com.obvafen.client.tool.Utils.isExistingFilePath(profile.profilePic)) {
                uploadPhoto(profile.profilePic);
            } else {
                if (ContactsManager.isPhoneBookEnabled(this)) {

                    // The device's phone number is used only when the profile has none.
                    if (TextUtils.isEmpty(profile.mobilePhone)) {
                        String phoneNumber = ContactsManager.retrieveUserPhoneNumbers(this);
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            profile.mobilePhone = phoneNumber;
                        }
                    }
                    // Contacts are loaded only once, while friendPhones is null, and on API 23 and
                    // above only if READ_CONTACTS is granted. The return stops here, and
                    // onContactsLoaded calls back into this method.
                    if (profile.friendPhones == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission
                            (Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))) {
                        loaderManager = new ContactsLoaderManager();
                        getLoaderManager().initLoader(1234423, null, loaderManager);
                        return;
                    }
                }

                // Reached once the picture, phone and contact steps are done or skipped.
                getWebService().updateProfile(profile, true, new DataRequestCallback<UpdateProfileResponse>() {

                    @Override
                    public void onWebServiceResult(UpdateProfileResponse result) {
                        if (result != null) {
                            updateProfileResponse = result;
                            // A malformed-request status shows the server's description, or the
                            // incorrect-city message if there is none.
                            if (result.getStatus() == AbstractResponse.StatusCodes.MALFORMED_REQUEST_ERROR.getCode()) {
                                // If update fails because city name not allowed, notify user and
                                // return to signup screen.
                                Toast.makeText(LoginActivity.this,
                                        TextUtils.isEmpty(result.getErrorDescription()) ? getString(R.string.login_error_incorrect_city) : result.getErrorDescription(),
                                        Toast.LENGTH_LONG).show();
                                loginFailed();
                            } else if (result.getStatus() == AbstractResponse.StatusCodes.GENERIC_ERROR.getCode() ||
                                    result.getStatus() == AbstractResponse.StatusCodes.AUTHENTICATION_ERROR.getCode() ||
                                    result.getStatus() == AbstractResponse.StatusCodes.PRIOR_ACTION_REQUIRED.getCode() ||
                                    result.getStatus() == AbstractResponse.StatusCodes.CALL_PHASED_OUT.getCode()) {
                                // For these statuses a toast appears only when the server sent a
                                // description; loginFailed then shows its default message as well.
                                if (!TextUtils.isEmpty(result.getErrorDescription())) {
                                    Toast.makeText(LoginActivity.this, result.getErrorDescription(), Toast.LENGTH_LONG).show();
                                }
                                loginFailed();
                            } else {
                                // The returned profile is stored only when it holds a user.
                                // Registration then carries on in any other case.
                                if (result != null && result.getProfile() != null && result.getProfile().hasUser()) {
                                    UserInfoManager.getInstance(getApplicationContext()).setUserProfile(result.getProfile());
                                }
                                // dataUpdated is already true at this point, so this call ends in
                                // loginFinished(true).
                                completeRegistration();
                            }
                        }
                    }

                    @Override
                    public void onWebServiceException(Exception e) {
                        // A network exception fails with the network error text instead of the
                        // wrong-password default.
                        loginFailed(R.string.register_username_error_network);
                    }
                });
            }
        }
    }

    /**
     * The picture value is parsed as a URI, and only its path is used to build the file to upload.
     */
    private void uploadPhoto(String uri) {
        File file = new File(Uri.parse(uri).getPath());

        getWebService().uploadResource(file, new DataRequestCallback<String>() {
            @Override
            public void onWebServiceResult(String result) {
                if (profile != null) {
                    profile.profilePic = result;
                }
                updateUserInfo();
            }

            @Override
            public void onWebServiceException(Exception e) {
                // A failed upload is handled as a result of null, which replaces profilePic before
                // updateUserInfo runs again.
                onWebServiceResult(null);
            }
        });
    }

    /**
     * Method is responsible for show dialog when user wants to reset his password.
     */
    public void showResetPasswordDialog() {
        final PasswordResetDialog dialog = new PasswordResetDialog();
        dialog.show(getSupportFragmentManager(), PasswordResetDialog.class.getName());
    }

    public UpdateProfile getProfile() {
        return profile;
    }

    @Override
    public void onLoginWithFacebookClicked() {
        loginFacebookRequest("fb_action_login");
    }

    public void setPermissionListener(SignUpFragment listener) {
        this.permissionListener = listener;
    }

    @Override
    public void onPasswordResetClicked(String email) {
        // Empty input and a malformed address are reported before any request is sent.
        if (email.length() == 0) {
            com.obvafen.client.tool.Utils.showToast(this, R.string.login_error_empty_email);
        } else if (!new EmailValidator().validate(email)) {
            com.obvafen.client.tool.Utils.showToast(this, R.string.login_error_invalid_email);
        } else {

            getWebService().resetEMPassword(email, new DataRequestCallback<Boolean>() {

                @Override
                public void onWebServiceResult(Boolean faceBookPassport) {
                    // A true result opens FacebookPassportDialog, whose button leads to
                    // loginFacebookRequest with the login action. A false result shows the
                    // reset-done message.
                    if (faceBookPassport) {
                        FacebookPassportDialog dialog = new FacebookPassportDialog();
                        dialog.setOnLoginWithFacebookClickedListener(LoginActivity.this);
                        dialog.show(getSupportFragmentManager(), FacebookPassportDialog.class.getName());
                    } else {
                        com.obvafen.client.tool.Utils.showToast(LoginActivity.this, R.string.login_error_reset_finnished_text);
                    }
                }

                @Override
                public void onWebServiceException(Exception ex) {
                    com.obvafen.client.tool.Utils.showToast(LoginActivity.this, R.string.remoting_ws_request);
                }
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, so the touch is not consumed and still reaches the views below.
        Utils.hideKeyboard(this);
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, so the reverse animation is used for the closing
        // transition.
        overridePendingTransition(R.anim.go_prev_in, R.anim.go_prev_out);
    }

    /**
     * When every permission of request 19911 is granted, this passes the news to the
     * SignUpFragment given through setPermissionListener, if there is one.
     */
    @AskGrantedAll(id = 19911)
    public void cameraAndStorageGranted() {
        if (permissionListener != null) {
            permissionListener.allPermissionGranted();
        }
        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() + "_" + "AskGrantedAll_SIGN_UP_PERMISSIONS");
    }

    /**
     * Caches both fragments, so getItem(1) returns the same SignUpFragment instance that
     * onActivityResult casts and updates.
     */
    private class LoginTabAdapter extends FragmentStatePagerAdapter {

        private Fragment login, signup;

        public LoginTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment result = null;

            switch (pos) {
                case 0:
                    if (login == null) {
                        login = new LoginFragment();
                    }
                    result = login;
                    break;
                case 1:
                    if (signup == null) {
                        // Built with the profile as it is at the first request; later changes
                        // reach the fragment through setProfile.
                        signup = SignUpFragment.getNewInstance(profile);
                    }
                    result = signup;
                    break;
            }

            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pushes the current profile into the added sign-up fragment, then returns the default
            // position so that no fragment is rebuilt.
            if (object instanceof SignUpFragment && profile != null && ((SignUpFragment) object).isAdded()) {
                ((SignUpFragment) object).setProfile(profile);
            }

            return super.getItemPosition(object);
        }
    }
}
