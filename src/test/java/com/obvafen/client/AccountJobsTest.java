/*
 * Drives the client's account flows screen by screen against an in-process replacement server,
 * covering sign-up and its form checks, email login, finishing a half-made registration, password
 * reset, logout, forced logout, push and phone registration, Twitter and Facebook hand-overs, and
 * first-run user suggestions. One server is started for the whole class and stopped after it.
 * Before each test, Screens.freshProcess runs and the stored session is cleared, so every test
 * starts logged out. Screens are followed with Screens.next, and results travel back through back,
 * which replays a finished screen's result code and intent onto the screen that started it.
 * Outcomes are checked on the screens and also by calling server endpoints directly, as the
 * signed-in user whose session auth reads back from the app.
 */
package com.obvafen.client;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import org.json.JSONObject;
import java.util.Arrays;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TabHost;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.login.IntroductionActivity;
import com.obvafen.client.activity.login.LoginActivity;
import com.obvafen.client.activity.login.TwitterLoginActivity;
import com.obvafen.client.activity.social.RecommendedUsersActivity;
import com.obvafen.client.fragment.dialog.FacebookPassportDialog;
import com.obvafen.client.fragment.dialog.PasswordResetDialog;
import com.obvafen.client.fragment.login.LoginFragment;
import com.obvafen.client.fragment.login.SignUpFragment;
import com.obvafen.client.tool.UserInfoManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs A3 to A11: sign-up, login, social sign-in, onboarding, password reset, logout, push. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        // The server is shared by the whole class, so accounts and items one test creates are
        // still there for later tests; each test therefore signs up with its own email and
        // username.
        server = Screens.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void loggedOut() {
        Screens.freshProcess();
        // Clearing the stored session makes each launch go through the introduction screen rather
        // than the main screen.
        UserInfoManager.getInstance(RuntimeEnvironment.getApplication()).clear();
        // The user allows the phone state whenever the app asks.
        grantPhone();
    }

    // ---- helpers ----

    private static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent for the app, so each run starts at whichever
        // activity the app declares as its launcher.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Launcher → introduction → "Continue with email": the login screen. */
    private static LoginActivity openLogin() {
        IntroductionActivity intro = Screens.next(Screens.launch(launcher()));
        intro.findViewById(R.id.login_email_text).performClick();
        return Screens.next(intro);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the requested type that the support fragment manager
        // holds; any later fragment of the same type is not reached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        // Throwing instead of returning null makes a missing fragment fail at the lookup, not as a
        // null pointer somewhere later.
        throw new IllegalStateException("no " + type.getSimpleName());
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        // Settling after each change lets whatever reacts to typing finish before the next
        // assertion, such as the availability messages checked in
        // signUpFormChecksWhileTypingAndBeforeSending.
        Screens.settle();
    }

    /** Picks the row of the screen's list that shows the given text. */
    private static void pick(Activity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows off screen
            // are searched as well; a row matches only when one of its texts equals the name
            // exactly.
            View row = list.getAdapter().getView(i, null, list);
            if (textsOf(row).contains(name)) {
                // The row, its position and the adapter's item id are passed, as a tap on that row
                // would pass them.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                Screens.settle();
                return;
            }
        }
        throw new IllegalStateException("no row " + name + " in " + screen.getClass().getSimpleName());
    }

    private static List<String> textsOf(View view) {
        // Collects texts depth first, with a parent before its children; a TextView that is also a
        // group adds its own text and then its children's.
        List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Hands the result a finished screen set back to the screen that started it for a result. */
    private static void back(Activity from, Activity to, Intent started) {
        // A screen that has not finished fails here, so back is only used once the flow on that
        // screen is complete.
        assertTrue(from.isFinishing());
        // The intent that started the finished screen is passed along with that screen's result
        // code and data, so the opener receives them as the answer to its own request.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Screens.settle();
    }

    /** The intent of the screen the app started last for a result. */
    private static Intent started(Activity from) {
        // Each call takes the next pending for-result start off the shadow's record, so calling it
        // twice for the same start returns different entries; it returns null when none is
        // pending.
        ShadowActivity.IntentForResult last = shadowOf(from).getNextStartedActivityForResult();
        return last == null ? null : last.intent;
    }

    /** Forgets the screens started so far. */
    private static void forgetStarted(Activity from) {
        // Each round pops one for-result start and also one plain start from the activity's
        // records.
        while (shadowOf(from).getNextStartedActivityForResult() != null) {
            shadowOf(from).getNextStartedActivity();
        }
        // The loop condition does the work: each check pops one plain start, and the loop ends
        // once none remain, so later reads see only starts made after this call.
        while (shadowOf(from).getNextStartedActivity() != null) {
        }
    }

    private static Intent lastStarted() {
        // Reads the application's own record of started activities, as the forced-logout checks
        // do, instead of reading one screen's record.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Country → region → city pickers, from the screen that opened the country list. */
    private static void pickPlace(Activity opener, String country, String region, String city) {
        // The picker's starting intent is read before Screens.next moves on to it, so back can
        // later return that picker's result to its opener.
        Intent countryIntent = started(opener);
        Activity countries = Screens.next(opener);
        pick(countries, country);
        Intent regionIntent = started(countries);
        Activity regions = Screens.next(countries);
        pick(regions, region);
        // A region that finishes its screen when picked has no city list, so the city step is
        // skipped and the city argument goes unread; that is why
        // everySecondaryCityOfTheRegionListIsTakenAsTheCity can pass null.
        if (!regions.isFinishing()) {
            Intent cityIntent = started(regions);
            Activity cities = Screens.next(regions);
            pick(cities, city);
            back(cities, regions, cityIntent);
        }
        // Results return from the innermost screen outward (city to region, region to country,
        // country to the opener), each screen handing its result back before the one that started
        // it does.
        back(regions, countries, regionIntent);
        back(countries, opener, countryIntent);
    }

    private static JsonNode profileOf(JsonNode auth) {
        ObjectNode body = Screens.json();
        // The session goes under key "a", as in every direct server call in these tests; the whole
        // response is returned, status "s" included.
        body.set("a", auth);
        return Screens.call(server, "1/myProfile", body);
    }

    private static void grantPhone() {
        // Granted on the application's shadow, so the app's runtime check for reading phone state
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static JsonNode auth() {
        // Rebuilds the session the app stored, as userID and accessToken, in the shape the server
        // expects under "a", so checks can call the server as the signed-in user.
        UserInfoManager users = UserInfoManager.getInstance(RuntimeEnvironment.getApplication());
        ObjectNode a = Screens.json();
        a.put("userID", users.getAuthId());
        a.put("accessToken", users.getAuthToken());
        return a;
    }

    /** Launcher with a stored session of a registered account: the main screen. */
    private static NewMainActivity openMain(JsonNode auth) {
        Screens.signIn(auth);
        // The session is stored before the launch so the start skips the introduction; the cast
        // fails if the launch leads anywhere other than the main screen.
        return (NewMainActivity) Screens.next(Screens.launch(launcher()));
    }

    /** Fills the sign-up tab's username and place and presses "sign up". */
    private static void finishSignUp(LoginActivity login, String username) {
        View form = fragment(login, SignUpFragment.class).getView();
        type(form, R.id.login_username, username);
        if (((TextView) form.findViewById(R.id.login_email)).getText().length() == 0) {
            type(form, R.id.login_email, username + "@example.com");
        }
        form.findViewById(R.id.login_city_container_new).performClick();
        // Every sign-up made through this helper picks Singapore, East, Tampines, which later
        // checks read back as country SG and city Tampines.
        pickPlace(login, "Singapore", "East", "Tampines");
        form.findViewById(R.id.button_signin_signup).performClick();
        Screens.settle();
    }

    // ---- jobs ----

    @Test
    public void signUpWithEmail() {
        grantPhone();
        // The line number set on the telephony shadow is the value the profile's mobilePhone must
        // match at the end of the test.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("+60123450001");
        LoginActivity login = openLogin();
        View form = fragment(login, SignUpFragment.class).getView();
        type(form, R.id.login_username, "newseller");
        type(form, R.id.login_email, "newseller@example.com");
        type(form, R.id.login_password, "secret12");
        type(form, R.id.login_password_confirm, "secret12");
        form.findViewById(R.id.login_city_container_new).performClick();
        pickPlace(login, "Malaysia", "Selangor", "Petaling Jaya");
        // The field shows both the city and the country code, so the picker chain handed both back
        // to the sign-up form.
        assertEquals("Petaling Jaya, MY", ((TextView) form.findViewById(R.id.login_city_container_new)).getText().toString());

        form.findViewById(R.id.button_signin_signup).performClick();
        // Pressing sign up starts a social connect screen for a result; its result must be handed
        // back before the main screen follows.
        Intent connect = started(login);
        Activity social = Screens.next(login);
        back(social, login, connect);
        NewMainActivity main = Screens.next(login);

        assertNotNull(main);
        assertTrue(main.getIntent().hasExtra("recommendedUsersCount"));
        UserInfoManager users = UserInfoManager.getInstance(main);
        assertTrue(users.hasAuth());
        assertTrue(users.isUsernameRegistered());
        JsonNode profile = profileOf(auth());
        // An "s" of 0 is the status these tests expect from a call that succeeded.
        assertEquals(0, profile.path("s").asInt());
        assertEquals("newseller", profile.path("profile").path("user").path("username").asText());
        assertEquals("newseller@example.com", profile.path("profile").path("email").asText());
        assertEquals("Petaling Jaya", profile.path("profile").path("city").asText());
        assertEquals("MY", profile.path("profile").path("user").path("country").asText());
        assertEquals("+60123450001", profile.path("profile").path("mobilePhone").asText());
        assertTrue(profile.path("onboarding").path("usernameRegistered").asBoolean());
        assertEquals("newseller", users.getUserProfile().getUser().getUsername());
    }

    @Test
    public void everySecondaryCityOfTheRegionListIsTakenAsTheCity() {
        LoginActivity login = openLogin();
        View form = fragment(login, SignUpFragment.class).getView();
        form.findViewById(R.id.login_city_container_new).performClick();
        // A null city is passed because picking this region finishes the region list itself, so no
        // city list opens and the region's name is taken as the city.
        pickPlace(login, "Malaysia", "George Town", null);
        assertEquals("George Town, MY", ((TextView) form.findViewById(R.id.login_city_container_new)).getText().toString());
    }

    @Test
    public void signUpFormChecksWhileTypingAndBeforeSending() {
        // Registers the account whose email and username the form must then report as taken.
        Screens.signUp(server, "claimed@example.com", "takenname", "MY", "Kuala Lumpur");
        LoginActivity login = openLogin();
        View form = fragment(login, SignUpFragment.class).getView();

        type(form, R.id.login_username, "takenname");
        assertEquals(View.VISIBLE, form.findViewById(R.id.username_state_message).getVisibility());
        assertEquals("This username is already taken.", ((TextView) form.findViewById(R.id.username_state_message)).getText().toString());
        // A taken name disables the button; typing a free name hides the message and enables the
        // button again.
        assertFalse(form.findViewById(R.id.button_signin_signup).isEnabled());
        type(form, R.id.login_username, "freename");
        assertEquals(View.GONE, form.findViewById(R.id.username_state_message).getVisibility());
        assertTrue(form.findViewById(R.id.button_signin_signup).isEnabled());

        type(form, R.id.login_email, "claimed@example.com");
        assertEquals(View.VISIBLE, form.findViewById(R.id.email_state_message).getVisibility());
        assertEquals("This email address is already registered.", ((TextView) form.findViewById(R.id.email_state_message)).getText().toString());
        assertFalse(form.findViewById(R.id.button_signin_signup).isEnabled());
        type(form, R.id.login_email, "fresh@example.com");
        assertEquals(View.GONE, form.findViewById(R.id.email_state_message).getVisibility());

        // Each empty or wrong field shows its message, and nothing is sent.
        type(form, R.id.login_username, "");
        // Clears earlier starts so that the assertNull at the end proves none of the refused
        // presses started a screen.
        forgetStarted(login);
        form.findViewById(R.id.button_signin_signup).performClick();
        // Each press stops at the first failing check, which the presses show runs in this order:
        // username, password length, password match, city; the password is still empty here, yet
        // the username message is the one shown.
        assertEquals("Please enter a username.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.login_username, "freename");
        type(form, R.id.login_password, "abc");
        form.findViewById(R.id.button_signin_signup).performClick();
        assertEquals(login.getString(R.string.login_error_password_short), ShadowToast.getTextOfLatestToast());
        type(form, R.id.login_password, "secret12");
        type(form, R.id.login_password_confirm, "secret13");
        form.findViewById(R.id.button_signin_signup).performClick();
        assertEquals(login.getString(R.string.login_passwords_mismatch), ShadowToast.getTextOfLatestToast());
        type(form, R.id.login_password_confirm, "secret12");
        form.findViewById(R.id.button_signin_signup).performClick();
        assertEquals("Please choose your city.", ShadowToast.getTextOfLatestToast());
        assertNull(started(login));
        ObjectNode claimed = Screens.json();
        claimed.put("email", "fresh@example.com");
        // The server still reports the email as unclaimed, so no registration request was sent.
        assertFalse(Screens.call(server, "1/isEMEmailClaimed", claimed).path("claimed").asBoolean());
    }

    /** The newest request slot each time the crash reports were given the kept calls. */
    private static List<String> keptCalls() {
        List<String> kept = new java.util.ArrayList<>();
        // Only lines logged under the crash-report core tag that set the request_9 key are
        // collected, in log order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashlyticsCore")) {
            if (item.msg.startsWith("key request_9 = ")) {
                kept.add(item.msg);
            }
        }
        return kept;
    }

    /** Waits for the crash reports to be given a login call that is not among those given. */
    private static String keptLogin(List<String> known) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, since the call may be logged from
        // another thread; a line already in known is an earlier call, not the new login.
        for (int wait = 0; wait < 100; wait++) {
            for (String call : keptCalls()) {
                if (call.contains("buyer4@example.com") && !known.contains(call)) {
                    return call;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no login call was kept");
    }

    @Test
    public void logInWithEmail() throws InterruptedException {
        Screens.signUp(server, "buyer4@example.com", "buyerfour", "MY", "Kuala Lumpur");
        LoginActivity login = openLogin();
        TabHost tabs = (TabHost) login.findViewById(android.R.id.tabhost);
        // Tab 0 brings in the login fragment; the sign-up tests find SignUpFragment without
        // switching tabs.
        tabs.setCurrentTab(0);
        View form = fragment(login, LoginFragment.class).getView();

        // A wrong password: the server's errorDescription, and no session.
        type(form, R.id.login_email, "buyer4@example.com");
        type(form, R.id.login_password, "wrong12");
        form.findViewById(R.id.button_signin_login).performClick();
        // Every login press goes through the social connect screen, whose result must be handed
        // back before the next press.
        Intent connect = started(login);
        Activity social = Screens.next(login);
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        back(social, login, connect);
        assertFalse(UserInfoManager.getInstance(login).hasAuth());
        // The refused call goes to the crash reports without the password.
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
        assertFalse(reports.isEmpty());
        for (ShadowLog.LogItem report : reports) {
            // getStackTraceString includes the causes of each report's throwable, and none of that
            // text may contain the typed password.
            assertFalse(android.util.Log.getStackTraceString(report.throwable).contains("wrong12"));
        }
        // A password with a colon is masked whole in the calls the crash reports keep.
        List<String> kept = keptCalls();
        type(form, R.id.login_password, "wrong:qz7");
        form.findViewById(R.id.button_signin_login).performClick();
        connect = started(login);
        social = Screens.next(login);
        back(social, login, connect);
        String stored = keptLogin(kept);
        // The stored line is used as the assertion message, so a failure shows exactly what was
        // logged.
        assertFalse(stored, stored.contains("qz7"));

        type(form, R.id.login_password, "secret1");
        form.findViewById(R.id.button_signin_login).performClick();
        connect = started(login);
        social = Screens.next(login);
        back(social, login, connect);
        NewMainActivity main = Screens.next(login);

        assertNotNull(main);
        assertTrue(login.isFinishing());
        assertTrue(UserInfoManager.getInstance(main).hasAuth());
        assertEquals("buyerfour", profileOf(auth()).path("profile").path("user").path("username").asText());
        List<String> texts = Screens.texts(main);
        // The list of texts is the assertion message, so a failure shows what the main screen did
        // display.
        assertTrue(texts.toString(), texts.contains("Women's Fashion"));
    }

    @Test
    public void finishIncompleteRegistration() {
        ObjectNode body = Screens.json();
        // Registers an email account straight on the server, with no username or country: a
        // half-finished sign-up.
        body.putObject("p").put("type", "EM").put("email", "half@example.com").put("password", "secret1");
        JsonNode auth = Screens.call(server, "2/register", body).get("a");
        UserInfoManager users = UserInfoManager.getInstance(RuntimeEnvironment.getApplication());
        // Storing that session and the onboarding network in the app makes the next launch treat
        // the user as signed in but not onboarded.
        users.setAuth(auth.get("userID").asText(), auth.get("accessToken").asText());
        users.setOboardingNetwork("EM");

        // The start sees an account without username or country and sends it to the onboarding.
        Activity splash = Screens.launch(launcher());
        IntroductionActivity intro = Screens.next(splash);
        Intent signUpIntent = started(intro);
        LoginActivity login = Screens.next(intro);
        assertEquals(View.GONE, fragment(login, SignUpFragment.class).getView().findViewById(R.id.login_password).getVisibility());
        finishSignUp(login, "halfway");
        NewMainActivity main = Screens.next(login);

        assertNotNull(main);
        JsonNode profile = profileOf(auth);
        assertEquals("halfway", profile.path("profile").path("user").path("username").asText());
        assertEquals("SG", profile.path("profile").path("user").path("country").asText());
        assertEquals("Tampines", profile.path("profile").path("city").asText());
        assertTrue(profile.path("onboarding").path("usernameRegistered").asBoolean());
        assertTrue(users.isUsernameRegistered());
    }

    @Test
    public void resetForgottenPassword() {
        Screens.signUp(server, "forgetful@example.com", "forgetful", "MY", "Kuala Lumpur");
        ObjectNode fb = Screens.json();
        // Creates an account known only through Facebook and then gives it an email, so a reset
        // can later be requested for an address that has no password login.
        fb.putObject("p").put("type", "FB").putObject("credentials").put("userID", "fb-reset-1").put("accessToken", "fbtoken-r1");
        JsonNode fbAuth = Screens.call(server, "3/authenticate", fb).get("a");
        ObjectNode email = Screens.json();
        email.set("a", fbAuth);
        email.put("email", "facebookonly@example.com");
        Screens.call(server, "3/updateProfile", email);

        LoginActivity login = openLogin();
        ((TabHost) login.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        fragment(login, LoginFragment.class).getView().findViewById(R.id.forgot_password).performClick();
        Screens.settle();
        PasswordResetDialog dialog = (PasswordResetDialog) login.getSupportFragmentManager()
                .findFragmentByTag(PasswordResetDialog.class.getName());
        type(dialog.getView(), R.id.login_screen_reset_password_email_input, "not-an-email");
        dialog.getView().findViewById(R.id.login_screen_reset_finish).performClick();
        // The malformed address is refused in the app with a toast.
        assertEquals(login.getString(R.string.login_error_invalid_email), ShadowToast.getTextOfLatestToast());
        type(dialog.getView(), R.id.login_screen_reset_password_email_input, "forgetful@example.com");
        dialog.getView().findViewById(R.id.login_screen_reset_finish).performClick();
        Screens.settle();

        assertEquals("We sent you an email with instructions to reset your password.", ShadowToast.getTextOfLatestToast());
        // Reads the reset requests the replacement server recorded; the newest one is last.
        List<JsonNode> resets = server.recorded("passwordReset");
        assertEquals("forgetful@example.com", resets.get(resets.size() - 1).path("email").asText());

        // An account known only by Facebook gets the Facebook dialog instead.
        fragment(login, LoginFragment.class).getView().findViewById(R.id.forgot_password).performClick();
        Screens.settle();
        dialog = (PasswordResetDialog) login.getSupportFragmentManager().findFragmentByTag(PasswordResetDialog.class.getName());
        type(dialog.getView(), R.id.login_screen_reset_password_email_input, "facebookonly@example.com");
        dialog.getView().findViewById(R.id.login_screen_reset_finish).performClick();
        Screens.settle();
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag(FacebookPassportDialog.class.getName()));
        // The count is unchanged, so the Facebook-only address produced no reset request.
        assertEquals(resets.size(), server.recorded("passwordReset").size());
    }

    @Test
    public void logOutFromDrawer() {
        JsonNode auth = Screens.signUp(server, "leaver@example.com", "leaver", "MY", "Kuala Lumpur");
        NewMainActivity main = openMain(auth);
        // The request pool is busy when the logout is asked for: its request runs after the session is cleared.
        java.util.concurrent.ThreadPoolExecutor pool = Screens.requestPool();
        // The ten-second bound stops the blocking tasks even if the session is never cleared, so
        // the pool cannot stay blocked for good.
        long end = System.currentTimeMillis() + 10000;
        // One blocking task per maximum thread leaves no idle worker, so the logout request cannot
        // run while the session still exists.
        for (int i = 0; i < pool.getMaximumPoolSize(); i++) {
            pool.execute(() -> {
                while (UserInfoManager.getInstance(main).hasAuth() && System.currentTimeMillis() < end) {
                    android.os.SystemClock.sleep(10);
                }
            });
        }
        Screens.drawer(main, R.string.left_menu_item_loggout);

        assertTrue(main.isFinishing());
        assertFalse(UserInfoManager.getInstance(main).hasAuth());
        assertTrue(Screens.next(main) instanceof IntroductionActivity);
        // The token under its preferences key is removed too, not only the session state the
        // manager reports.
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("auth_token_v2", null));
        // The session ended on the server too: the old token is refused (status 3).
        ObjectNode again = Screens.json();
        again.set("a", auth);
        assertEquals(3, Screens.call(server, "2/logOut", again).path("s").asInt());
    }

    @Test
    public void forcedLogoutOnRefusedSession() {
        Application app = RuntimeEnvironment.getApplication();
        // Status 3: the session the app holds is no longer known to the server.
        JsonNode auth = Screens.signUp(server, "expired@example.com", "expired", "MY", "Kuala Lumpur");
        NewMainActivity main = openMain(auth);
        ObjectNode logout = Screens.json();
        logout.set("a", auth);
        // Ends the session on the server directly, without the app knowing, so the next profile
        // update is refused.
        Screens.call(server, "2/logOut", logout);
        UserInfoManager.getInstance(main).requestUpdate(main);
        Screens.settle();
        assertFalse(UserInfoManager.getInstance(main).hasAuth());
        Intent intro = lastStarted();
        assertEquals(IntroductionActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Status 2 with errorCode 8: a blocked user, with the blocked message (in a new process of the app).
        Screens.freshProcess();
        auth = Screens.signUp(server, "blocked@example.com", "blockedone", "MY", "Kuala Lumpur");
        main = openMain(auth);
        // Blocks the account on the server after the main screen is open, so the refusal arrives
        // on the next update.
        server.blockUser(auth.get("userID").asText());
        UserInfoManager.getInstance(main).requestUpdate(main);
        Screens.settle();
        assertFalse(UserInfoManager.getInstance(main).hasAuth());
        // The expected message is the same string resource formatted with the debug address
        // resource.
        assertEquals(app.getString(R.string.user_is_blocked_error_message, app.getString(R.string.device_debug_address)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(IntroductionActivity.class.getName(), lastStarted().getComponent().getClassName());

        // A blocked account that opens the app: its session is refused with the blocked message at the start.
        Screens.freshProcess();
        auth = Screens.signUp(server, "blocked2@example.com", "blockedtwo", "MY", "Kuala Lumpur");
        server.blockUser(auth.get("userID").asText());
        // The session is only stored, not used on screen, so the refusal has to come from the
        // start-up check.
        Screens.signIn(auth);
        Activity splash = Screens.launch(launcher());
        assertTrue(Screens.next(splash) instanceof IntroductionActivity);
        assertFalse(UserInfoManager.getInstance(splash).hasAuth());
        assertEquals(app.getString(R.string.user_is_blocked_error_message, app.getString(R.string.device_debug_address)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void registerPushAndPhoneAtMainStart() {
        grantPhone();
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("+6591230011");
        JsonNode auth = Screens.signUp(server, "pushy@example.com", "pushy", "SG", "Tampines");
        openMain(auth);

        String userId = auth.get("userID").asText();
        JsonNode device = null;
        // Keeps the last device recorded for this user, since other tests' sign-ups record devices
        // on the same shared server.
        for (JsonNode d : server.recorded("pushDevice")) {
            if (d.path("userID").asText().equals(userId)) {
                device = d;
            }
        }
        assertNotNull(device);
        assertTrue(device.path("registered").asBoolean());
        assertEquals("GCM", device.path("type").asText());
        // Any device identifier is accepted as long as it is not empty.
        assertFalse(device.path("deviceIdentifier").asText().isEmpty());
        assertEquals("+6591230011", profileOf(auth).path("profile").path("mobilePhone").asText());
    }

    @Test
    public void signInWithTwitterFromTheHandOver() {
        grantPhone();
        IntroductionActivity intro = Screens.next(Screens.launch(launcher()));
        intro.findViewById(R.id.login_twitter_text).performClick();
        // The Twitter button starts the social connect screen, which in turn starts the Twitter
        // sign-in for a result.
        Intent connect = started(intro);
        Activity social = Screens.next(intro);
        Intent twitterIntent = started(social);
        assertEquals(TwitterLoginActivity.class.getName(), twitterIntent.getComponent().getClassName());

        // What the Twitter sign-in hands the app: the OAuth token and secret of the Twitter user.
        Intent handOver = new Intent();
        handOver.putExtra("user_id", 4242L);
        handOver.putExtra("username", "tweeter");
        handOver.putExtra("token", "tw-token-1");
        handOver.putExtra("secret", "tw-secret-1");
        // Returns OK with these extras to the social screen before that screen hands its own
        // result back to the introduction.
        shadowOf(social).receiveResult(twitterIntent, Activity.RESULT_OK, handOver);
        Screens.settle();
        back(social, intro, connect);

        // A new account: the onboarding (sign-up tab) follows.
        LoginActivity login = Screens.next(intro);
        finishSignUp(login, "tweeter");
        NewMainActivity main = Screens.next(login);
        assertNotNull(main);
        JsonNode profile = profileOf(auth());
        assertEquals("tweeter", profile.path("profile").path("user").path("username").asText());
        assertEquals("tweeter@example.com", profile.path("profile").path("email").asText());
        assertEquals("Tampines", profile.path("profile").path("city").asText());
        ObjectNode networks = Screens.json();
        networks.set("a", auth());
        // Only the first connected network is checked, which for this new account is the one it
        // signed in with.
        assertEquals("TW", Screens.call(server, "3/connectedSocialNetworks", networks).path("networks").path(0).path("network").asText());
    }

    @Test
    @Config(shadows = FacebookAnswers.class)
    public void signInWithFacebookFromTheHandOver() throws Exception {
        // Makes the server require user_friends, a scope the first token below does not carry.
        server.requireFacebookScopes("user_friends");
        IntroductionActivity intro = Screens.next(Screens.launch(launcher()));
        intro.findViewById(R.id.fb_login_button).performClick();
        Intent connect = started(intro);
        Activity social = Screens.next(intro);
        Intent facebookLogin = started(social);
        assertEquals(FacebookActivity.class.getName(), facebookLogin.getComponent().getClassName());

        // What Facebook hands the app: the access token of the Facebook user, and the Graph "me" of that user.
        FacebookAnswers.me = new JSONObject().put("id", "fb-user-77").put("email", "fbnew@example.com");
        // The first token holds only public_profile and email.
        AccessToken token = new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-77",
                Arrays.asList("public_profile", "email"), null, null, null, null);
        shadowOf(social).receiveResult(facebookLogin, Activity.RESULT_OK, FacebookAnswers.loginResult(facebookLogin, token));
        Screens.settle();

        // The server asks for a missing scope (status 5): the app asks Facebook for it and tries again.
        Intent scopeLogin = started(social);
        assertEquals(FacebookActivity.class.getName(), scopeLogin.getComponent().getClassName());
        // The wider token adds user_friends; once it is handed back, the retry goes through and
        // the social screen finishes.
        AccessToken wider = new AccessToken("fb-token-2", FacebookSdk.getApplicationId(), "fb-user-77",
                Arrays.asList("public_profile", "email", "user_friends"), null, null, null, null);
        shadowOf(social).receiveResult(scopeLogin, Activity.RESULT_OK, FacebookAnswers.loginResult(scopeLogin, wider));
        Screens.settle();
        back(social, intro, connect);

        // A new account: the onboarding (sign-up tab) follows.
        LoginActivity login = Screens.next(intro);
        finishSignUp(login, "facebooker");
        assertNotNull(Screens.next(login));
        JsonNode profile = profileOf(auth());
        assertEquals("facebooker", profile.path("profile").path("user").path("username").asText());
        assertEquals("facebooker@example.com", profile.path("profile").path("email").asText());
        ObjectNode networks = Screens.json();
        networks.set("a", auth());
        assertEquals("FB", Screens.call(server, "3/connectedSocialNetworks", networks).path("networks").path(0).path("network").asText());
    }

    @Test
    public void firstRunFriendSuggestions() {
        // Two sellers with listings on the server: the users the server recommends.
        for (String name : new String[] {"suggested1", "suggested2"}) {
            JsonNode seller = Screens.signUp(server, name + "@example.com", name, "SG", "Tampines");
            ObjectNode item = Screens.json();
            item.set("a", seller);
            item.put("name", "Lamp of " + name);
            item.putObject("price").put("currency", "SGD").put("amount", "20");
            assertEquals(0, Screens.call(server, "5/newItem", item).path("s").asInt());
        }
        ObjectNode body = Screens.json();
        body.putObject("p").put("type", "EM").put("email", "firstrun@example.com").put("password", "secret1");
        JsonNode auth = Screens.call(server, "2/register", body).get("a");
        UserInfoManager users = UserInfoManager.getInstance(RuntimeEnvironment.getApplication());
        users.setAuth(auth.get("userID").asText(), auth.get("accessToken").asText());
        users.setOboardingNetwork("EM");
        IntroductionActivity intro = Screens.next(Screens.launch(launcher()));
        LoginActivity login = Screens.next(intro);
        finishSignUp(login, "firstrun");
        NewMainActivity main = Screens.next(login);
        // At least two, so both sellers can be among them; other users on the shared server may
        // raise the count.
        assertTrue(main.getIntent().getIntExtra("recommendedUsersCount", 0) >= 2);

        // The new user sees the recommended users next, and follows one of them.
        Intent recommendedIntent = null;
        // Drains the main screen's starts and keeps the last one aimed at
        // RecommendedUsersActivity; starts without a component are skipped.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(RecommendedUsersActivity.class.getName())) {
                recommendedIntent = i;
            }
        }
        // The screen is launched from the captured intent, since the main screen's start was only
        // recorded.
        Activity recommended = Screens.launch(recommendedIntent);
        List<String> texts = Screens.texts(recommended);
        assertTrue(texts.toString(), texts.contains("suggested1"));
        assertTrue(texts.toString(), texts.contains("suggested2"));
        ListView list = (ListView) recommended.findViewById(R.id.recommend_users_listView);
        // Unlike pick, this walks the list's laid-out children, so only rows that exist on screen
        // can be followed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (textsOf(row).contains("suggested2")) {
                row.findViewById(R.id.follow).performClick();
            }
        }
        Screens.settle();
        ObjectNode following = Screens.json();
        following.set("a", auth);
        following.putObject("q").put("userID", auth.get("userID").asText());
        JsonNode followed = Screens.call(server, "2/following", following).path("following");
        // Exactly one followed user shows that the click reached the server and that nothing else
        // was followed.
        assertEquals(1, followed.size());
        assertEquals("suggested2", followed.path(0).path("username").asText());
    }
}
