/*
 * Performs one sign-in for the network code passed in the start intent ("FB", "TW" or "EM") and
 * finishes with a result for the activity that started it. onCreate reads the code and asks for
 * READ_PHONE_STATE, and either permission answer leads to resolveConnection. That method starts
 * the Facebook login, the TwitterLoginActivity, or an email login or registration. These paths
 * reach connectAuthAndFinish or connectRegisterAPI, which build a Passport through setCredentials
 * and send it to WebService with the callback from getAuthCallback. That callback stores the auth
 * in UserInfoManager and ends with RESULT_OK, RESULT_FIRST_USER plus an UpdateProfile, or
 * RESULT_CANCELED, while the authInProgerss flag keeps a second request from being sent while one
 * is pending.
 */
package com.obvafen.client.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.crashlytics.android.Crashlytics;
import com.obvafen.client.BuildConstants;
import com.obvafen.client.R;
import com.obvafen.client.VizaarApplication;
import com.obvafen.client.activity.login.TwitterLoginActivity;
import com.obvafen.client.model.AppEvent;
import com.obvafen.client.model.Auth;
import com.obvafen.client.model.ConnectedSocialNetwork;
import com.obvafen.client.model.Location;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.model.v2.AuthResult;
import com.obvafen.client.model.v2.OAuthScope;
import com.obvafen.client.model.v2.Passport;
import com.obvafen.client.remoting.AuthorizeOAuthScopesException;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RpcException;
import com.obvafen.client.remoting.UnauthorizedException;
import com.obvafen.client.remoting.UserIsBlockedException;
import com.obvafen.client.remoting.WebService;
import com.obvafen.client.tool.EmailValidator;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.tool.Utils;
import com.obvafen.client.tool.event.AppEventManager;
import com.obvafen.client.tool.social.AuthorizeOAuthScopesResolver;
import com.obvafen.client.tool.social.FacebookCallbackManager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.kahuna.sdk.EmptyCredentialsException;
import com.kahuna.sdk.IKahunaUserCredentials;
import com.kahuna.sdk.Kahuna;
import com.zenvavo.common.location.LocationProvider;
import com.vistrav.ask.Ask;
import com.vistrav.ask.annotations.AskDenied;
import com.vistrav.ask.annotations.AskGranted;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 *
 *  A transparent activity used for social network authentication (currently FB, TW and EMAIL)
 *  This activity displays dialogs, asks for permissions and manages their results
 */

public class SocialNetworkConnectActivity extends Activity implements FacebookCallback<LoginResult> {

    /**
     * Extra keys: the network code is read in onCreate and returned in result intents;
     * BUNDLE_KEY_PROFILE carries an UpdateProfile into the email registration path and back out in
     * the RESULT_FIRST_USER intent; BUNDLE_KEY_SIGNUP set to true makes the "EM" path register
     * instead of log in.
     */
    public static final String BUNDLE_KEY_SOCIAL_NETWORK = "bundle_key_social_network";
    public static final String BUNDLE_KEY_PROFILE = "bundle_key_profile";
    public static final String BUNDLE_KEY_SIGNUP = "bundle_key_signup";

    /**
     * When present on an "FB" start, holds the Facebook permission names to obtain instead of
     * doing a full login; the activity finishes with RESULT_OK at once if the current token
     * already has all of them.
     */
    public static final String BUNDLE_MISSING_PERMISSIONS = "bundle-key-permissions";

    /**
     * Public request codes; none of them is referenced inside this class, where the Twitter and
     * country screens use the literal codes 2 and 51 in onActivityResult.
     */
    public static final int REQUEST_CODE_CONNECT_SOCIAL_NETWORK = 9001;
    public static final int REQUEST_CODE_SIGNUP_SOCIAL_NETWORK  = 9002;
    public static final int REQUEST_CODE_OBTAIN_FACEBOOK_PERMISSION = 9003;

    /**
     * Read in onCreate and sent as the "screen" parameter of the configure-account analytics
     * event; an empty string is sent when it is absent.
     */
    private final static String BUNDLE_KEY_CALLER = "bundle_key_caller";

    public static final String BUNDLE_KEY_EMAIL = "bundle_key_email";
    public static final String BUNDLE_KEY_PASSWORD = "bundle_key_password";

    /**
     * Ties the Ask permission request to the annotated granted and denied handlers below; all
     * three must use the same id.
     */
    private static final int REQUEST_PHONE_AND_CONTACTS = 1000;

    /**
     * Stays null unless READ_PHONE_STATE is granted; it is passed to the WebService calls either
     * way.
     */
    private String deviceId = null;

    private WebService webservice;

    private CallbackManager callbackManager;

    private VizaarApplication application;

    private String socialNetwork;

    private String caller;

    //Flag indicating if login process is in progress
    private boolean authInProgerss;

    //Flag indicating if second attempt to authentication is being made
    private boolean secondAttempt;

    /**
     * Non-null once a scope resolution has started, which makes onActivityResult hand unmatched
     * results to FacebookCallbackManager instead of callbackManager.
     */
    private AuthorizeOAuthScopesResolver resolver;

    /**
     * Builds the start intent for the "FB" and "TW" paths; only the network code is set.
     */
    public final static Intent getStartIntent(Context context, String socialNetwork){
        Intent i = new Intent(context, SocialNetworkConnectActivity.class);
        i.putExtra(BUNDLE_KEY_SOCIAL_NETWORK, socialNetwork);
        return i;
    }

    /**
     * Variant for the "EM" path, which fails unless both the email and password extras exist; the
     * caller adds BUNDLE_KEY_SIGNUP and BUNDLE_KEY_PROFILE to register rather than log in.
     */
    public final static Intent getStartIntent(Context context, String socialNetwork, String email, String password){
        Intent i = getStartIntent(context, socialNetwork);
        i.putExtra(BUNDLE_KEY_EMAIL, email);
        i.putExtra(BUNDLE_KEY_PASSWORD, password);
        return i;
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // Only the "FB" flow sends a screen event here.
        if(socialNetwork.equals("FB")){
            AppEventManager.getInstance().sendScreenEvent(this, R.string.screen_signup_facebook);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_social_network_connect);

        // The SDK has to be initialized before CallbackManager and LoginManager are used below, so
        // it is set up here if it was not set up earlier.
        if(!FacebookSdk.isInitialized()){
            FacebookSdk.sdkInitialize(getApplicationContext());
            FacebookSdk.setApplicationId(getResources().getString(R.string.facebook_app_id));
        }
        callbackManager = CallbackManager.Factory.create();

        if(getIntent() != null){
            socialNetwork = getIntent().getStringExtra(BUNDLE_KEY_SOCIAL_NETWORK);
            caller = getIntent().getStringExtra(BUNDLE_KEY_CALLER);
        }

        // Without a network code there is nothing to connect, so the caller gets RESULT_CANCELED
        // and the service fields are not set.
        if(TextUtils.isEmpty(socialNetwork)){
            setResult(RESULT_CANCELED);
            finish();
        }else{
            application = (VizaarApplication)getApplication();
            webservice = WebService.getInstance(getApplicationContext());
            // Routes Facebook login results to this activity's onSuccess, onCancel and onError;
            // they arrive once onActivityResult forwards them to callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager, this);

            // The permission prompt only affects the device id; both outcome handlers continue
            // into resolveConnection.
            Ask.on(this)
                    .forPermissions(Manifest.permission.READ_PHONE_STATE)
                    .id(REQUEST_PHONE_AND_CONTACTS)
                    .go();
        }
    }

    //READ_PHONE_STATE permission

    @AskGranted(id = REQUEST_PHONE_AND_CONTACTS, value = Manifest.permission.READ_PHONE_STATE)
    public void readPhoneStateGranted() {
			        /*
			         * Permission Granted
			         */

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // This device id is sent with the auth request; on denial it stays null.
        deviceId = telephonyManager.getDeviceId();

        resolveConnection();

        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() +
                "_AskGranted_CAMERA");
    }

    @AskDenied(id = REQUEST_PHONE_AND_CONTACTS, value = Manifest.permission.READ_PHONE_STATE)
    public void readPhoneStateDenied() {
			        /*
			         * Permission Denied
			         */

        resolveConnection();

        Crashlytics.log(Log.VERBOSE, "PERMISSION", getClass().getSimpleName() +
                "_AskDenied_CAMERA");
    }

    /**
     * Dispatches on the network code stored in onCreate; "FB" with a missing-permissions extra
     * only tops up permissions instead of logging in again.
     */
    private void resolveConnection(){
        //If connecting to facebook, first check for permissions
        if(socialNetwork.equals("FB")){

            //If activity was started to obtain additional facebook permissions, perform action
            //specified in the intent that started this activity
            if(getIntent().hasExtra(BUNDLE_MISSING_PERMISSIONS)){
                // The list is compared against the permissions of the current access token, so a
                // token must already exist when this extra is used.
                List<String> missingPermissions = getIntent().getStringArrayListExtra(BUNDLE_MISSING_PERMISSIONS);

                //Permissions already granted, nothing to ask for
                if(AccessToken.getCurrentAccessToken().getPermissions().containsAll(missingPermissions)){
                    setResult(RESULT_OK);
                    finish();
                }else {
                    // An empty list never reaches here, because containsAll with an empty list is
                    // true and takes the branch above.
                    obtainFacebookPermissions(missingPermissions);
                }
            }else{
                // Full login path, used when no missing-permissions extra was given.
                connectFacebook();
            }
        //If connecting to Twitter or Email
        }else if(socialNetwork.equals("TW")){
            connectTwitter();
        }else if(socialNetwork.equals("EM")){
            connectEmail();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Adjust.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        Adjust.onPause();
    }

    /**
     * The password travels through the accessToken parameter of the shared connect methods and the
     * email through userId; if either extra is missing, the login fails with a toast and
     * RESULT_CANCELED.
     */
    private void connectEmail(){
        if(getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_EMAIL) && getIntent()
                .hasExtra(BUNDLE_KEY_PASSWORD)){

            String email = getIntent().getStringExtra(BUNDLE_KEY_EMAIL);
            String password = getIntent().getStringExtra(BUNDLE_KEY_PASSWORD);

            UpdateProfile profile = (UpdateProfile) getIntent().getSerializableExtra(BUNDLE_KEY_PROFILE);

            boolean isSignup = getIntent().getBooleanExtra(BUNDLE_KEY_SIGNUP, false);

            // Registration sends the intent's UpdateProfile to emailRegisterV2, while login goes
            // through webservice.login.
            if(isSignup)
                connectRegisterAPI("EM", email, null, null, password, null, profile);
            else
                connectAuthAndFinish("EM", email, null, null, password, null);

        }else {
            loginFailed();
        }
    }

    /**
     * Logging out first drops any cached token, so the login issues a fresh token with
     * BuildConstants.FACEBOOK_PERMISSIONS; the result reaches onSuccess through callbackManager.
     */
    private void connectFacebook(){
        //Clear Facebook access token before logging in
        LoginManager.getInstance().logOut();

        // Log into Facebook
        LoginManager.getInstance().logInWithReadPermissions(this, BuildConstants.FACEBOOK_PERMISSIONS);
    }

    private void connectTwitter(){
        //Start twitter activity
        Intent i = new Intent(this, TwitterLoginActivity.class);
        // Request code 2 is the literal that onActivityResult matches for the Twitter result.
        startActivityForResult(i, 2);
    }

    private void loginFailed(){
        loginFailed(true);
    }

    /**
     * Shows the generic failure string unless showMessage is false, as it is for a blocked user.
     */
    private void loginFailed(boolean showMessage) {
        loginError(getString(R.string.login_failed_new), showMessage);
    }

    /**
     * Common exit for every failure: both flags are cleared so no stale state blocks a later
     * attempt, the toast is optional, and the caller receives RESULT_CANCELED.
     */
    private void loginError(String msg, boolean showMessage){
        authInProgerss = false;
        secondAttempt = false;

        if(showMessage)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

        //Call failure callback
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Builds the WebService callback for one attempt; it keeps the captured arguments so a scope
     * resolution can replay the same request through connectAuthAndFinish.
     */
    private DataRequestCallback<AuthResult> getAuthCallback(final String networkName, final String userId, final String userName,
                                                            final String userPicture, final String accessToken, final String accessSecret){
        return new DataRequestCallback<AuthResult>() {
            @Override
            public void onWebServiceResult(AuthResult result) {
                // Cleared first so that a replay or a new attempt passes the in-progress check in
                // setCredentials.
                authInProgerss = false;

                if(result != null && result.getAuth() != null) {
                    // An incomplete account takes the RESULT_FIRST_USER path: no registered
                    // username, no chosen country, or a user whose profile city or user country is
                    // empty. For example, a user with a username and a country but an empty city
                    // still lands here.
                    if (!result.isUsernameRegistered() || !result.isCountryChosen() ||
                            (result.hasUser() &&  (TextUtils.isEmpty(result.getProfile().getCity()) ||
                                    TextUtils.isEmpty(result.getProfile().getUser().getCountry())))){

                        // The caller gets an UpdateProfile prefilled with the auth, picture and
                        // network so the account can be completed.
                        Intent successIntent = new Intent();
                        UpdateProfile profile = new UpdateProfile();
                        profile.setAuth(result.getAuth().getUserID(), result.getAuth().getAccessToken(), SocialNetworkConnectActivity.this);
                        profile.profilePic = userPicture;
                        profile.network = socialNetwork;

                        // For "EM", userId is the typed email and accessToken the typed password,
                        // so both are copied back for the follow-up step.
                        if(networkName.equals("EM")){
                            profile.email = userId;
                            profile.password = accessToken;
                        }else{
                            // With a server profile, its username and email are used. Otherwise a
                            // userName that validates as an email fills email; if it does not
                            // validate, the username comes from the server user or from userName.
                            // A userId that validates as an email then overrides email. Example:
                            // userName "jdoe" with userId "12345" yields username "jdoe" and no
                            // email.
                            if(result.getProfile() != null){
                                if(result.getProfile().hasUser()){
                                    profile.username = result.getProfile().getUser().getUsername();
                                }
                                profile.email = result.getProfile().getEmail();
                            }else{
                                if(!TextUtils.isEmpty(userName) && new EmailValidator().validate(userName)) {
                                    profile.email = userName;
                                }else {
                                    if(result.hasUser()){
                                        profile.username = result.getProfile().getUser().getUsername();
                                    }else {
                                        profile.username = userName;
                                    }
                                }

                                if(new EmailValidator().validate(userId)){
                                    profile.email = userId;
                                }
                            }
                        }

                        // The guessed location is copied only when both country and city are
                        // non-empty, so a half guess is not written.
                        if(!TextUtils.isEmpty(result.getGuessCountry()) && !TextUtils.isEmpty(result.getGuessCity())){
                            profile.country = result.getGuessCountry();
                            profile.city = result.getGuessCity();
                        }

                        successIntent.putExtra(BUNDLE_KEY_SOCIAL_NETWORK, socialNetwork);
                        successIntent.putExtra(BUNDLE_KEY_PROFILE, profile);

                        // The auth and the username flag are stored even on this incomplete path,
                        // before the activity finishes.
                        UserInfoManager.getInstance(getApplicationContext())
                                .setAuth(result.getAuth().getUserID(), result.getAuth().getAccessToken());
                        UserInfoManager.getInstance(getApplicationContext())
                                .setIsUsernameRegistered(result.isUsernameRegistered());
                        if(result.hasUser()){
                            UserInfoManager.getInstance(getApplicationContext())
                                    .setUserProfile(result.getProfile());
                        }

                        // RESULT_FIRST_USER sets this outcome apart from RESULT_OK and
                        // RESULT_CANCELED; the intent carries the network code and the profile.
                        setResult(RESULT_FIRST_USER, successIntent);

                        initKahuna(result);

                        finish();
                    }else if(!result.isCountryChosen()){
                        // Opens RegisterUserActivity for a country; its answer comes back under
                        // request code 51.
                        countrySelectRequest(result);

                        initKahuna(result);
                    } else{
                        //Per now user is supposed to be authenticated

                        //Save User info
                        UserInfoManager.getInstance(getApplicationContext())
                                .setAuth(result.getAuth().getUserID(),
                                        result.getAuth().getAccessToken());
                        // Records the connected method by the given userName when there is one,
                        // otherwise by data extracted from the server user, which may be null.
                        UserInfoManager.getInstance(getApplicationContext()).addConnectedAuthMethod(
                                TextUtils.isEmpty(userName)?
                                        ConnectedSocialNetwork.extractFrom(networkName, result.hasUser()? result.getProfile().getUser():null) :
                                        new ConnectedSocialNetwork(networkName, userName));
                        UserInfoManager.getInstance(getApplicationContext())
                                .setIsUsernameRegistered(result.isUsernameRegistered());
                        // Stores this network as the onboarding network before the success exit.
                        UserInfoManager.getInstance(getApplicationContext())
                                .setOboardingNetwork(networkName);
                        if(result.hasUser()){
                            UserInfoManager.getInstance(getApplicationContext())
                                    .setUserProfile(result.getProfile());
                        }

                        AppEventManager.getInstance().createEvent(R.string.analytics_event_registered_social_network, SocialNetworkConnectActivity.this);

                        // Sets RESULT_OK and requests finish; initKahuna below still runs because
                        // finish does not end the current method.
                        loginSucessfulFinished();

                        initKahuna(result);
                    }
                }else {
                    loginFailed();
                }
            }

            // Logs the user into Kahuna with the server user id and, when the profile has a user,
            // the username.
            private void initKahuna(AuthResult authResult) {

                IKahunaUserCredentials credentials = Kahuna.getInstance()
                        .createUserCredentials();
                credentials.add("user_id", authResult.getAuth().getUserID());
                if(authResult.hasProfile() && authResult.getProfile().hasUser())
                    credentials.add("username",
                            authResult.getProfile().getUser().getUsername());
                try {
                    Kahuna.getInstance().login(credentials);
                } catch (EmptyCredentialsException e) {}
            }

            @Override
            public void onWebServiceException(Exception e) {
                //Server reports that required scopes were not obtained
                if(!secondAttempt && e instanceof AuthorizeOAuthScopesException){
                    if(((AuthorizeOAuthScopesException)e).hasInfo() &&
                            ((AuthorizeOAuthScopesException)e).getInfo().hasScopes()){

                        resolver = new AuthorizeOAuthScopesResolver(SocialNetworkConnectActivity.this,
                                new AuthorizeOAuthScopesResolver.AuthorizeOAuthScopesResolverCallback() {
                                    @Override
                                    public void onTokenUpdated() {
                                        // The exception path does not clear authInProgerss, so it
                                        // is cleared here; otherwise the replayed
                                        // connectAuthAndFinish would stop at the in-progress
                                        // check.
                                        authInProgerss = false;
                                        connectAuthAndFinish(networkName, userId, userName,  userPicture, accessToken,accessSecret);
                                    }

                                    @Override
                                    public void onTokenDeclined() {

                                    }

                                    @Override
                                    public void onSessionOpenFailure(Activity activity) {
                                        loginFailed();
                                    }
                                });

                        // Asks for the scopes the server listed; because resolver is now non-null,
                        // onActivityResult forwards the outcome through FacebookCallbackManager.
                        resolver.resolveScopes(((AuthorizeOAuthScopesException) e).getInfo().getScopes());
                        secondAttempt = true;
                    }else {
                        loginFailed();
                    }
                    return;
                }

                // Errors the server describes show the server's text, a blocked user finishes
                // without a toast, and anything else shows the generic failure string.
                if(e instanceof RpcException){
                    loginError(((RpcException)e).getServerErrorDescription(), true);

                }else if(e instanceof UnauthorizedException) {
                    loginError(((UnauthorizedException)e).getServerErrorDescription(), true);

                }else if(e instanceof UserIsBlockedException){
                    loginFailed(false);
                }else {
                    loginFailed();
                }
            }
        };
    }

    /**
     * Registration counterpart of connectAuthAndFinish; it sends the UpdateProfile along with the
     * Passport and uses the same result callback.
     */
    private void connectRegisterAPI(String networkName, String userId, String userName, String userPicture,
                                    String accessToken, String accessSecret, UpdateProfile profile){


        Passport passport = new Passport();

        //set network
        passport.setNetwork(networkName);

        //Set credentials
        boolean wasInProgress = authInProgerss;
        // The flag is read before and after setCredentials, and the request is sent only when it
        // changed from false to true. If it was already true, a request is pending; if it is still
        // false, the credentials were rejected and loginFailed has already finished the activity.
        setCredentials(passport, networkName, userId, accessToken, accessSecret);
        if(wasInProgress || !authInProgerss){
            return;
        }

        webservice.emailRegisterV2(passport, Utils.getDefaultLanguage(), deviceId,
                profile, getAuthCallback(networkName, userId, userName,  userPicture, accessToken, accessSecret));
    }


    /**
     * Fills the network-specific credentials into the passport and sets authInProgerss. Null
     * credentials or an empty token fail the login, and a call while another request is pending
     * returns without touching the passport.
     */
    private void setCredentials(Passport passport, String networkName, String userId, String accessToken,
                                String accessSecret){

        Passport.Credentials credentials = Passport.Credentials.obtain(networkName);

        //Malformed credentials
        if(credentials == null || accessToken == null || accessToken.length() == 0){
            loginFailed();
            return;
        }else if(authInProgerss){
            return;
        }

        authInProgerss = true;

        // Each credentials type stores the same arguments in its own fields, so accessToken is a
        // token, a Twitter token, a one-time code or a password depending on the type.
        if(credentials instanceof Passport.Credentials.SocialNetworkCredentials){
            ((Passport.Credentials.SocialNetworkCredentials)credentials).setAccessToken(accessToken);
            ((Passport.Credentials.SocialNetworkCredentials)credentials).setUserID(userId);
        }else if(credentials instanceof Passport.Credentials.TwitterCredentials) {
            ((Passport.Credentials.TwitterCredentials)credentials).setToken(accessToken);
            ((Passport.Credentials.TwitterCredentials)credentials).setTokenSecret(accessSecret);
            ((Passport.Credentials.TwitterCredentials)credentials).setUserID(userId);
        }else if(credentials instanceof Passport.Credentials.GooglePlusCredentials){
            ((Passport.Credentials.GooglePlusCredentials)credentials).setUserID(userId);
            ((Passport.Credentials.GooglePlusCredentials)credentials).setOneTimeCode(accessToken);
        }else if(credentials instanceof Passport.Credentials.EmailCredentials){
            // Example: a userId of "alice" sets only the identifier, while a userId that validates
            // as an email sets both email and identifier.
            if(new EmailValidator().validate(userId)){
                ((Passport.Credentials.EmailCredentials)credentials).setEmail(userId);
            }
            ((Passport.Credentials.EmailCredentials)credentials).setIdentifier(userId);
            ((Passport.Credentials.EmailCredentials)credentials).setPassword(accessToken);
        }

        passport.setCredentials(credentials);
    }

    /**
     * Login counterpart: "EM" goes to webservice.login, and every other network goes to
     * webservice.authenticate with the current location.
     */
    private void connectAuthAndFinish(String networkName, String userId, String userName, String userPicture,
                                      String accessToken, String accessSecret){

        Passport passport = new Passport();

        //set network
        passport.setNetwork(networkName);

        //Set credentials
        boolean wasInProgress = authInProgerss;
        // The same false-to-true check as in connectRegisterAPI decides whether a request is sent.
        setCredentials(passport, networkName, userId, accessToken, accessSecret);
        if(wasInProgress || !authInProgerss){
            return;
        }

        DataRequestCallback<AuthResult> callback = getAuthCallback(networkName, userId, userName,  userPicture, accessToken, accessSecret);

        if(networkName.equals("EM")){
            webservice.login(passport, Utils.getDefaultLanguage(), deviceId,
                    callback);
        }else {
            webservice.authenticate(passport, getLocation(), Utils.getDefaultLanguage(), deviceId,
                    callback);
        }
    }

    /**
     * True when an auth is already stored and its id differs from the given auth's user id.
     */
    private boolean checkIfAlreadyInUse(Auth auth){
        return UserInfoManager.getInstance(this).hasAuth() && !UserInfoManager.getInstance(this).getAuthId().equals(auth.getUserID());
    }

    /**
     * Success exit: RESULT_OK with the network code; "FB" and "TW" also log a configure-account
     * event with the caller as the screen.
     */
    private void loginSucessfulFinished(){
        //Call success callback
        Intent intent = new Intent();
        intent.putExtra(BUNDLE_KEY_SOCIAL_NETWORK, socialNetwork);

        if(socialNetwork.equals("FB") || socialNetwork.equals("TW")){
            AppEvent appEvent = AppEvent.createEvent(socialNetwork.equals("FB")?
                    R.string.analytics_event_configure_facebook_account : R.string.analytics_event_configure_twitter,
                    this);
            appEvent.addEventParameter("screen", caller == null? "" : caller);
            AppEventManager.getInstance().createEvent(appEvent);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only the authenticate call sends this location.
     */
    private Location getLocation(){
        return Location.createFrom(LocationProvider.getInstance(getApplicationContext()).getCurrentLocation());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Result from TwitterLoginActivity
        if(requestCode == 2 && resultCode == RESULT_OK){

            // Twitter result: the numeric user id becomes a string, with 0 when missing, and the
            // token and secret become the credentials. For example, user_id 12345 is sent as
            // "12345".
            connectAuthAndFinish("TW", Long.toString(data.getLongExtra("user_id", 0)),
                    data.getStringExtra("username"),
                    data.getStringExtra("user_picture"),
                    data.getStringExtra("token"),
                    data.getStringExtra("secret"));

        }else if(requestCode == 2){
            // Any non-OK result from the Twitter screen fails the login.
            loginFailed();
        //Result from RegisterUserActivity
        }else if(requestCode == 51 && resultCode == RESULT_OK){
            // Country-selection result: the returned RegisterUserInfo is stored as the signed-in
            // user, and the username is marked registered before the success exit.
            if(data != null && data.hasExtra("bundle_user_info")){
                RegisterUserActivity.RegisterUserInfo userInfo = (RegisterUserActivity.RegisterUserInfo)
                        data.getExtras().getSerializable("bundle_user_info");

                UserInfoManager.getInstance(getApplicationContext())
                        .setAuth(userInfo.userID, userInfo.token);
                UserInfoManager.getInstance(getApplicationContext()).addConnectedAuthMethod(
                        new ConnectedSocialNetwork(userInfo.networkName, userInfo.userName)
                );
                UserInfoManager.getInstance(getApplicationContext())
                        .setIsUsernameRegistered(true);

                loginSucessfulFinished();
            }else {
                loginFailed();
            }
        }else if(requestCode == 51){
            // A non-OK result from the country screen fails the login.
            loginFailed();
        }else if(resolver != null){
            // Facebook's answer to the resolver's scope request goes to the resolver's manager.
            FacebookCallbackManager.getInstance().notifyListeners(requestCode, resultCode, data);
        }else {
            // Facebook login results started by connectFacebook reach onSuccess, onCancel or
            // onError through this call.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Passes what the server returned to RegisterUserActivity, leaves user fields null when there
     * is no user, and lets that screen be closed.
     */
    private void countrySelectRequest(AuthResult loginResult) {
        Toast.makeText(this, R.string.register_username_error_select_country, Toast.LENGTH_SHORT).show();

        Intent i = new Intent(this, RegisterUserActivity.class);
        RegisterUserActivity.RegisterUserInfo info = new RegisterUserActivity.RegisterUserInfo();

        info.country = loginResult.hasUser()? loginResult.getProfile().getUser().getCountry() : null;
        info.email = loginResult.hasProfile() ? loginResult.getProfile().getEmail() : null;
        info.networkName = socialNetwork;
        info.token = loginResult.getAuth().getAccessToken();
        info.userID = loginResult.getAuth().getUserID();
        info.userName = loginResult.hasUser() ? loginResult.getProfile().getUser().getUsername() :
                 null;
        info.userNameRegistered = loginResult.isUsernameRegistered();
        info.userPicture = loginResult.hasUser() ? loginResult.getProfile().getUser().getProfilePic() :null;

        i.putExtra("bundle_allow_close", true);
        i.putExtra("bundle_user_info", info);

        startActivityForResult(i, 51);
    }

    /*
    FACEBOOK CALLBACK IMPLEMENTATION
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        // A null result is treated as a failed login with the generic toast.
        if(loginResult == null){
            loginFailed();
            return;
        }

        // Asks the Graph API for the current user; the answer arrives later in onCompleted, which
        // continues the sign-in.
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // Uses the Graph id as userId and the optional email as userName, and
                            // a missing id or null object throws and is caught as a failed login.
                            // For example, a response with only an id sends userName as null.
                            connectAuthAndFinish("FB", object.getString("id"), object.has("email") ? object.getString("email") : null,
                                    Utils.generateFacebookProfilePicture(object.getString("id")),
                                    AccessToken.getCurrentAccessToken().getToken(), null);
                        } catch (Exception exception) {
                            loginFailed();
                        }

                    }
                });

        // Runs the request off the main thread, so this method returns before the user data is
        // known.
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        // Cancelling the Facebook login ends as a failed login with the generic toast, as an error
        // does below.
        loginFailed();
    }

    @Override
    public void onError(FacebookException error) {
        loginFailed();
    }

    /**
     * Asks for extra Facebook permissions through the resolver; once the token is updated, it
     * authenticates again with the stored auth id and "FB" username.
     */
    private void obtainFacebookPermissions(List<String> missingPermissionsNames){
        //User has not all the required permissions, ask for them
        if(missingPermissionsNames == null || missingPermissionsNames.size() == 0)
            throw new IllegalArgumentException("Invalid List of permissions");

        // The permission names are wrapped in one "FB" OAuthScope, the shape that resolveScopes
        // takes.
        OAuthScope scope = new OAuthScope();
        scope.setNetwork("FB");
        scope.setScopes(missingPermissionsNames);

        resolver = new AuthorizeOAuthScopesResolver(SocialNetworkConnectActivity.this,
                new AuthorizeOAuthScopesResolver.AuthorizeOAuthScopesResolverCallback() {
                    @Override
                    public void onTokenUpdated() {
                        // Cleared so that the connectAuthAndFinish call below passes its
                        // in-progress check.
                        authInProgerss = false;

                        UserInfoManager manager = UserInfoManager.getInstance(SocialNetworkConnectActivity.this);

                        // Sends the updated access token with no picture.
                        connectAuthAndFinish("FB", manager.getAuthId(), manager.getUsername("FB"),  null,
                                AccessToken.getCurrentAccessToken().getToken(), null);
                    }

                    @Override
                    public void onTokenDeclined() {

                    }

                    @Override
                    public void onSessionOpenFailure(Activity activity) {
                        loginFailed();
                    }
                });

        resolver.resolveScopes(Arrays.asList(scope));
    }
}
