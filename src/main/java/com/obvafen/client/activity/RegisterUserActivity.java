/*
 * Hosts the registration fragment for a user record taken from the intent and returns the finished
 * record to the caller. goNextFragment receives the filled record and stores its auth data. At
 * most once, it then uploads the picture and sends email, country and picture through
 * updateProfile. Those callbacks call goNextFragment again, so the second pass reaches finishAuth.
 * Back presses are ignored until allowClose is set, either by the intent or by a completed
 * registration.
 */
package com.obvafen.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.obvafen.client.R;
import com.obvafen.client.fragment.login.RegisterUserFragment;
import com.obvafen.client.model.ConnectedSocialNetwork;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.remoting.responses.UpdateProfileResponse;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.event.AppEventManager;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.Serializable;

public class RegisterUserActivity extends ToolbarActivity implements View.OnClickListener {


    /**
     * Intent extra keys. BUNDLE_USER_INFO and BUNDLE_SKIP_RECOMMENDED are also the keys of the
     * result intent.
     */
    public static final String BUNDLE_USER_INFO = "bundle_user_info";
    public static final String BUNDLE_ALLOW_CLOSE = "bundle_allow_close";
    public static final String BUNDLE_SKIP_RECOMMENDED = "bundle_skip_recommended";
    public static final int REQUEST_REGISTER_USERNAME = 51;

    private RegisterUserInfo userInfo;
    private boolean allowClose;
    private boolean skipRecommended;

    /**
     * Set by goNextFragment. onBackPressed uses it to choose between RESULT_OK with the record and
     * RESULT_CANCELED.
     */
    private boolean userRegistered;
    private WebService webService;
    /**
     * Limits the profile update to one run. The callbacks of updateUserInfo re-enter
     * goNextFragment, and this flag sends that second call to finishAuth instead of starting
     * another update.
     */
    private boolean infoUpdated;


    private RegisterUserFragment registerUserFragment = new RegisterUserFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_register_user_activity);
        webService = WebService.getInstance(getApplicationContext());
        // The two flags are read only when the user record extra is present; otherwise they stay
        // false.
        if (getIntent() != null && getIntent().hasExtra(BUNDLE_USER_INFO)) {
            allowClose = getIntent().getExtras().getBoolean(BUNDLE_ALLOW_CLOSE, false);
            skipRecommended = getIntent().getExtras().getBoolean(BUNDLE_SKIP_RECOMMENDED, false);
            userInfo = (RegisterUserInfo) getIntent().getExtras().getSerializable(BUNDLE_USER_INFO);

            Bundle b = new Bundle();
            b.putSerializable(BUNDLE_USER_INFO, userInfo);
            // The fragment gets the record both as a serialized argument and through a direct
            // setter.
            registerUserFragment.setArguments(b);
            registerUserFragment.setUserInfo(userInfo);
        }
        // With no record there is nothing to register, so the activity closes as cancelled without
        // adding the fragment.
        if (userInfo == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, registerUserFragment)
                    .commit();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed() {
        // When allowClose is false, super is not called, so the press is swallowed and the
        // activity stays open.
        if (allowClose) {
            if (userRegistered) {
                Intent i = new Intent();
                i.putExtra(BUNDLE_USER_INFO, userInfo);
                setResult(RESULT_OK, i);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    /**
     * Logs the sign-up event and returns the record plus the skipRecommended flag with RESULT_OK.
     */
    private void finishAuth() {
        AppEventManager.getInstance().createEvent(R.string.analytics_event_signed_up, this);
        Intent i = new Intent();
        i.putExtra(BUNDLE_USER_INFO, userInfo);
        i.putExtra(BUNDLE_SKIP_RECOMMENDED, skipRecommended);
        setResult(RESULT_OK, i);
        finish();
    }

    public void goNextFragment(RegisterUserInfo userInfo) {
        this.userInfo = userInfo;
        allowClose = true;
        // Auth id, token and the connected network are stored before any profile update is sent.
        UserInfoManager.getInstance(this).setAuth(userInfo.userID, userInfo.token);
        UserInfoManager.getInstance(this).addConnectedAuthMethod(
                new ConnectedSocialNetwork(userInfo.networkName, userInfo.userName));
        userRegistered = true;
        // Example: a record with an email on the first call sets infoUpdated and starts the
        // update. When the update's callback calls back in, infoUpdated is true, so finishAuth
        // runs. A record with no email, no country and no picture to update finishes at once.
        if (!infoUpdated && (!TextUtils.isEmpty(userInfo.email)
                || !TextUtils.isEmpty(userInfo.country)
                || (!TextUtils.isEmpty(userInfo.userPicture) && userInfo.updateUserPicture))) {
            infoUpdated = true;
            updateUserInfo(null);
        } else {
            finishAuth();
        }
    }

    private void updateUserInfo(final String image) {
        // The flag is cleared before uploading, so the re-entry carrying the upload result takes
        // the else branch. On upload failure, the profile update is still sent, without a picture.
        if (!TextUtils.isEmpty(userInfo.userPicture) && userInfo.updateUserPicture) {
            userInfo.updateUserPicture = false;
            webService.uploadResource(new File(userInfo.userPicture), new DataRequestCallback<String>() {
                @Override
                public void onWebServiceResult(String result) {
                    updateUserInfo(result);
                }

                // On upload failure the profile update is still sent, without a picture.
                @Override
                public void onWebServiceException(Exception e) {
                    // ignore errors
                    updateUserInfo(null);
                }
            });
        } else {
            UpdateProfile u = new UpdateProfile();
            u.email = userInfo.email;
            u.country = userInfo.country;
            // Holds the string returned by uploadResource, or null when there was no upload or it
            // failed.
            u.profilePic = image;
            webService.updateProfile(u, false, new DataRequestCallback<UpdateProfileResponse>() {
                @Override
                public void onWebServiceResult(UpdateProfileResponse result) {
                    // The profile is stored only when the response carries a user. Success and
                    // failure both continue the flow.
                    if (result != null && result.getProfile() != null && result.getProfile().hasUser()) {
                        UserInfoManager.getInstance(getApplicationContext()).setUserProfile(result.getProfile());
                    }
                    goNextFragment(userInfo);
                }

                @Override
                public void onWebServiceException(Exception e) {
                    // ignore errors
                    goNextFragment(userInfo);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Only btn_next is handled. It finishes directly, without the profile update done by
        // goNextFragment.
        switch (view.getId()) {
            case R.id.btn_next:
                finishAuth();
                break;
        }
    }

    /**
     * Serializable record passed through the intent, the fragment arguments and the result intent.
     */
    public static class RegisterUserInfo implements Serializable {

        public String userID;

        public String email;
        public String userName;
        public String userPicture;
        public boolean userNameRegistered;

        public String networkName;
        public String country;
        public String token;
        public boolean updateUserPicture;
        public static final long serialVersionUID = 1L;

        public static final String REGISTER_STATUS_REGISTERED = "registered";

    }

}
