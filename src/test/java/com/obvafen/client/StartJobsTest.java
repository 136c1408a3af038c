/*
 * Drives the app's start through the launcher intent against one ReplacementServer, started once
 * before the tests and stopped after them. Before each test the installed version name is set to
 * 1.0.0, the server goes back to no maintenance with a minimum version of 1.0.0, and stored user
 * info is cleared, so a test has no session unless it signs in itself. Each test launches the
 * splash activity from the launcher intent and checks which screen follows: the main screen with a
 * session, the introduction carousel without one, or the maintenance, update and network-error
 * paths chosen by server settings and connectivity. A test that changes server settings, system
 * properties or connectivity sets them back later in the same test.
 */
package com.obvafen.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;

import com.obvafen.client.activity.NetworkErrorActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.SocialNetworkConnectActivity;
import com.obvafen.client.activity.SplashActivity;
import com.obvafen.client.activity.login.AppMaintenanceActivity;
import com.obvafen.client.activity.login.IntroductionActivity;
import com.obvafen.client.activity.login.LoginActivity;
import com.obvafen.client.fragment.dialog.AppUpdateDialog;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.tool.CategoryManager;
import com.obvafen.client.tool.UserInfoManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A1 and A2: the start from the launcher, as Android opens the app. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Shared by all tests, so its maintenance flag and minimum version carry over from one test to
     * the next; installedVersion resets both before each test.
     */
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = Screens.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void installedVersion() {
        // The installed app is version 1.0.0 (what the server announces as its minimum by default).
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow exposes the installed package info for writing. Against the default
        // minimum of 1.0.0 this version passes, and the version test raises the minimum to 9.0.0
        // to get the update dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        server.setMaintenance(false);
        server.setMinimumVersion("1.0.0");
        Screens.freshProcess();
        // With no stored user, a launch in a test that does not sign in lands on the introduction
        // screen.
        UserInfoManager.getInstance(app).clear();
    }

    private static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void startWithStoredSessionOpensMainScreenWithServerCategories() {
        // The account is created on the replacement server first, because the start then loads
        // that profile from the server, as the checks on username and city below show.
        Screens.signIn(Screens.signUp(server, "start1@example.com", "startone", "MY", "Kuala Lumpur"));

        SplashActivity splash = Screens.launch(launcher());
        Activity main = Screens.next(splash);

        assertTrue(main instanceof NewMainActivity);
        // The splash finishes itself once it has routed to the main screen.
        assertTrue(splash.isFinishing());
        List<String> texts = Screens.texts(main);
        assertTrue(texts.toString(), texts.contains("Women's Fashion"));
        assertTrue(texts.toString(), texts.contains("Men's Fashion"));
        // 1/myProfile was loaded on the way: the profile the server holds is stored in the app.
        UserInfoManager users = UserInfoManager.getInstance(main);
        assertEquals("startone", users.getUserProfile().getUser().getUsername());
        assertEquals("Kuala Lumpur", users.getUserProfile().getCity());
        assertTrue(users.isUsernameRegistered());
    }

    @Test
    public void categoriesLoadAgainAfterAFailedLoad() {
        // The first load finds no categories call at the address; the retry two seconds later reaches the server.
        System.setProperty(BuildConstants.SERVER_URL_PROPERTY, server.baseUrl() + "/nowhere");
        CategoryManager categories = CategoryManager.getInstance(RuntimeEnvironment.getApplication());
        categories.initLoading();
        Screens.settle();
        // The address is restored before the main looper is idled, so the retry scheduled by the
        // failed load reaches the server. Idling for 3 seconds covers its 2-second delay.
        System.setProperty(BuildConstants.SERVER_URL_PROPERTY, server.baseUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Screens.settle();
        List<String> titles = new java.util.ArrayList<>();
        for (Category category : categories.getCategories()) {
            titles.add(category.getLocalizedTitle());
        }
        assertTrue(titles.toString(), titles.contains("Women's Fashion"));
    }

    @Test
    public void startWithoutAccountShowsIntroductionCarouselAndItsEntries() {
        SplashActivity splash = Screens.launch(launcher());
        IntroductionActivity intro = Screens.next(splash);
        assertNotNull(intro);

        List<String> texts = Screens.texts(intro);
        assertTrue(texts.toString(), texts.contains("Snap and list"));
        assertTrue(texts.toString(), texts.contains("Continue with Facebook"));
        assertTrue(texts.toString(), texts.contains("Continue with email"));
        assertTrue(texts.toString(), texts.contains("Continue with Twitter"));

        // Four pages that turn by themselves every four seconds, and wrap round after the last.
        ViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Each 4000 ms turns one page. After 4 s the pager is on page 1, 8 s later it is on page 3
        // ("Follow your friends"), and 4 s after that it wraps to page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(Screens.texts(intro).contains("Discover great deals"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertTrue(Screens.texts(intro).contains("Follow your friends"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(0, pager.getCurrentItem());

        intro.findViewById(R.id.fb_login_button).performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each later call
        // returns only the intent started by the following click.
        Intent facebook = shadowOf(intro).getNextStartedActivity();
        assertEquals(SocialNetworkConnectActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals("FB", facebook.getStringExtra(SocialNetworkConnectActivity.BUNDLE_KEY_SOCIAL_NETWORK));

        intro.findViewById(R.id.login_twitter_text).performClick();
        Intent twitter = shadowOf(intro).getNextStartedActivity();
        assertEquals("TW", twitter.getStringExtra(SocialNetworkConnectActivity.BUNDLE_KEY_SOCIAL_NETWORK));

        intro.findViewById(R.id.login_email_text).performClick();
        LoginActivity login = Screens.next(intro);
        // This only checks that the login screen shows more than two texts, not which texts they
        // are.
        assertTrue(Screens.texts(login).toString(), Screens.texts(login).size() > 2);
    }

    @Test
    public void startFollowsServerVersionMaintenanceAndNetwork() {
        // Maintenance: the maintenance screen.
        server.setMaintenance(true);
        SplashActivity splash = Screens.launch(launcher());
        Activity maintenance = Screens.next(splash);
        assertTrue(maintenance instanceof AppMaintenanceActivity);
        // The maintenance screen has no retry_button view, unlike the network-error screen further
        // down.
        assertNull(maintenance.findViewById(R.id.retry_button));
        // Reset here, because the server keeps the flag for the following launches in this test.
        server.setMaintenance(false);

        // A newer minimum version: the update dialog, and no next screen.
        server.setMinimumVersion("9.0.0");
        splash = Screens.launch(launcher());
        // The dialog is looked up by AppUpdateDialog.TAG in the splash's support fragment manager.
        // While it shows, the splash starts no activity.
        DialogFragment update = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(AppUpdateDialog.TAG);
        assertNotNull(update);
        AlertDialog dialog = (AlertDialog) update.getDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The positive button starts a VIEW intent whose data string ends with the app's package
        // name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith(splash.getPackageName()));
        server.setMinimumVersion("1.0.0");

        // Offline: the network-error screen; its retry, once online again, goes back to the start.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the online state can be restored before the retry that should succeed.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A Wi-Fi network in the DISCONNECTED state makes the splash start NetworkErrorActivity
        // for a result.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        splash = Screens.launch(launcher());
        Intent errorIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(NetworkErrorActivity.class.getName(), errorIntent.getComponent().getClassName());
        // Robolectric does not run a started activity by itself, so the error screen is launched
        // from the captured intent.
        NetworkErrorActivity error = Screens.launch(errorIntent);
        error.findViewById(R.id.error_retry_button).performClick();
        // Idling 1000 ms runs any main-looper work the click posted within that time. While
        // offline, the screen stays open with its error text visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(error.isFinishing());
        assertEquals(android.view.View.VISIBLE, error.findViewById(R.id.error_text_container).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        error.findViewById(R.id.error_retry_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(error.isFinishing());
        // Robolectric does not pass results between activities, so the error screen's result code
        // is handed to the splash under the same request intent. With no stored session, the
        // splash then moves on to the introduction.
        shadowOf(splash).receiveResult(errorIntent, shadowOf(error).getResultCode(), null);
        Screens.settle();
        assertTrue(Screens.next(splash) instanceof IntroductionActivity);
    }
}
