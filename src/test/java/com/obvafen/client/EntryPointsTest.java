/*
 * Robolectric tests of how the app is entered: notification taps, deep links, a push-click
 * broadcast, the connectivity and install-referrer broadcasts, cloud file sync and the sunset
 * gate. One ReplacementServer serves the whole class, and each test begins with
 * Screens.freshProcess and its own signed-up users. Push intents are built from GCM-style extras
 * through NotificationProcessManager. Pushes and links are handed to a live NewMainActivity
 * through ActivityController.newIntent. The shadow's queue of started activities is then drained,
 * with permission requests left out, to check which single screen opened and with which extras.
 */
package com.obvafen.client;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.AlertsActivity;
import com.obvafen.client.activity.CarousellActivity;
import com.obvafen.client.activity.HelpScreenActivity;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.ManageNetworksActivity;
import com.obvafen.client.activity.NetworkErrorActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.NewSearchActivity;
import com.obvafen.client.activity.NotificationsSettingsActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.activity.feedback.FeedbackActivity;
import com.obvafen.client.activity.login.IntroductionActivity;
import com.obvafen.client.activity.sell.QuickSellActivity;
import com.obvafen.client.activity.social.FindFriendsActivity;
import com.obvafen.client.model.v2.Push;
import com.obvafen.client.tool.NotificationProcessManager;
import com.obvafen.client.tool.cloudbox.FileSyncManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the app's Android code on the JVM, so the started activities, toasts and
 * dialogs can be read back from shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    /**
     * Shared by every test in the class and never restarted between them, so accounts pile up on
     * it; each test therefore signs up under its own email and username.
     */
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        // Started once before any test, because starting a server per test would only add cost;
        // stopped in stopServer after the last one.
        server = Screens.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test is a new process of the app: the singletons an earlier test's process left behind are dropped. */
    @Before
    public void newProcess() {
        Screens.freshProcess();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The intent the home screen would fire, resolved from the package manager; tests use it to
     * enter through the app's first screen rather than straight into NewMainActivity.
     */
    private static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * Lists an item for the seller by posting 5/newItem, with the seller's auth under "a", a 12
     * MYR price and one image served by the test server. Because path().asText() is used, an
     * answer with no itemID gives "" rather than an exception.
     */
    private static String listItem(JsonNode seller, String name) {
        ObjectNode body = Screens.json();
        body.set("a", seller);
        body.put("name", name);
        body.putObject("price").put("amount", "12").put("currency", "MYR");
        body.putArray("images").add(server.baseUrl() + "/resources/x.jpg");
        return Screens.call(server, "5/newItem", body).path("itemID").asText();
    }

    /** The Push a notification tap carries, built from the GCM extras as the push receiver does. */
    private static Push push(String payload) {
        Bundle extras = new Bundle();
        // obtainMessage reads the payload from the "p" extra: an unknown type there yields a Push
        // with a null payload, and an empty bundle yields no Push at all (see
        // pushPayloadsRouteByType).
        extras.putString("p", payload);
        extras.putString("alert", "You have news");
        return NotificationProcessManager.getInstance().obtainMessage(extras);
    }

    /** The main screen, kept under the test's control so that new intents can be handed to it. */
    private static ActivityController<NewMainActivity> main() {
        // setup() takes the activity through create, start and resume, as a real launch would.
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class,
                new Intent(app(), NewMainActivity.class)).setup();
        Screens.settle();
        // Drains whatever the main screen started by itself on launch, so that each later opened()
        // call sees only the intents caused by the intent it hands over.
        started(main.get());
        return main;
    }

    /**
     * Pops the shadow's queue until getNextStartedActivity returns null, so the queue is empty
     * afterwards. Runtime permission requests also arrive as started activities with that action;
     * they are dropped so that they never count as the screen a push or link opened.
     */
    private static List<Intent> started(Activity activity) {
        List<Intent> intents = new java.util.ArrayList<>();
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                intents.add(i);
            }
        }
        return intents;
    }

    /** The one activity the main screen opened for the intent (a push or a link) handed to it. */
    private static Intent opened(ActivityController<NewMainActivity> main, Intent intent) {
        // newIntent calls onNewIntent on the running activity, which is what a tap does when the
        // main screen is already on top.
        main.newIntent(intent);
        Screens.settle();
        List<Intent> intents = started(main.get());
        // Exactly one screen must open. The message is the list itself, so a failure shows, for
        // example, a second screen that opened alongside the expected one.
        assertEquals(String.valueOf(intents), 1, intents.size());
        return intents.get(0);
    }

    private static Intent pushIntent(String payload) {
        return new Intent(app(), NewMainActivity.class).putExtra("push", push(payload));
    }

    private static Intent link(String url) {
        // setClass makes the ACTION_VIEW intent explicit, so NewMainActivity receives the link
        // without any intent resolution.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app(), NewMainActivity.class);
    }

    private static String target(Intent intent) {
        // Works only on explicit intents; an intent with no component would throw here.
        return intent.getComponent().getClassName();
    }

    @Test
    public void openingAPushMarksItReadAndOpensItsScreen() {
        ObjectNode seller = Screens.signUp(server, "h2s@entry.example", "htwoseller", "MY", "Kuala Lumpur");
        String itemId = listItem(seller, "Wooden crate");
        ObjectNode user = Screens.signUp(server, "h2@entry.example", "htwouser", "MY", "Kuala Lumpur");
        Screens.signIn(user);
        // The status count is taken before the tap so that the check further down proves the tap
        // added exactly one report.
        int before = server.recorded("notificationStatus").size();

        Intent tap = launcher().putExtra("push", push("[2,\"c\",\"" + itemId + "\"]"));
        // The tap goes through the launcher's first screen, and Screens.next is expected to lead
        // from there to the main screen.
        Activity splash = Screens.launch(tap);
        Activity main = Screens.next(splash);
        assertTrue(String.valueOf(main), main instanceof NewMainActivity);
        Intent item = null;
        List<Intent> all = started(main);
        // Keeps the last intent aimed at ItemDetailActivity; any other screens the main screen
        // started on the way are ignored.
        for (Intent i : all) {
            if (target(i).equals(ItemDetailActivity.class.getName())) {
                item = i;
            }
        }
        assertTrue(String.valueOf(all), item != null);
        assertEquals(itemId, item.getStringExtra(ItemDetailActivity.BUNDLE_ITEM_ID));
        Activity detail = Screens.launch(item);
        assertTrue(Screens.texts(detail).toString(), Screens.texts(detail).contains("Wooden crate"));

        List<JsonNode> statuses = server.recorded("notificationStatus");
        assertEquals(before + 1, statuses.size());
        // The newest recorded status is this tap's report: it names the signed-in user, the state
        // "read" and the delivery type "push".
        JsonNode status = statuses.get(statuses.size() - 1);
        assertEquals(user.get("userID").asText(), status.path("userID").asText());
        assertEquals("read", status.path("state").asText());
        assertEquals("push", status.path("deliveryType").asText());
    }

    @Test
    public void pushPayloadsRouteByType() {
        Screens.signIn(Screens.signUp(server, "h2r@entry.example", "htworoutes", "MY", "Kuala Lumpur"));
        // One main screen serves every payload below; opened() drains after each intent, so each
        // check sees only its own screen.
        ActivityController<NewMainActivity> main = main();

        // For "b" the fourth array element ("777") becomes the collection id; the third element is
        // not checked.
        Intent flow = opened(main, pushIntent("[1,\"b\",\"501\",\"777\"]"));
        assertEquals(BiddingFlowActivity.class.getName(), target(flow));
        assertEquals("777", flow.getStringExtra(BiddingFlowActivity.BUNDLE_KEY_COLLECTION_ID));
        for (String type : new String[]{"c", "sc"}) {
            // For "c" and "sc" the third element is the item id.
            Intent item = opened(main, pushIntent("[1,\"" + type + "\",\"502\"]"));
            assertEquals(ItemDetailActivity.class.getName(), target(item));
            assertEquals("502", item.getStringExtra(ItemDetailActivity.BUNDLE_ITEM_ID));
        }
        for (String type : new String[]{"m", "l"}) {
            // For "m" and "l" the fourth element is the item id, not the third: "503" is expected
            // where "9" sits third.
            Intent item = opened(main, pushIntent("[1,\"" + type + "\",\"9\",\"503\"]"));
            assertEquals("503", item.getStringExtra(ItemDetailActivity.BUNDLE_ITEM_ID));
        }
        for (String type : new String[]{"fo", "fj"}) {
            Intent profile = opened(main, pushIntent("[1,\"" + type + "\",\"504\"]"));
            assertEquals(ProfileActivity.class.getName(), target(profile));
            assertEquals("504", profile.getStringExtra(ProfileActivity.BUNDLE_KEY_USER_ID));
        }
        assertEquals(FeedbackActivity.class.getName(), target(opened(main, pushIntent("[1,\"r\",\"505\"]"))));
        assertEquals(AlertsActivity.class.getName(), target(opened(main, pushIntent("[1,\"wl\"]"))));
        Intent help = opened(main, pushIntent("[1,\"wc\"]"));
        assertEquals("prohibited_items", help.getStringExtra(HelpScreenActivity.BUNDLE_KEY_HELP_SCREEN));
        // A "dl" payload carries a link that is routed like a deep link: the item link with id=506
        // opens the item 506.
        Intent linked = opened(main, pushIntent("[1,\"dl\",\"obvafen://item?id=506\"]"));
        assertEquals("506", linked.getStringExtra(ItemDetailActivity.BUNDLE_ITEM_ID));

        // These types must open nothing at all, not even a fallback screen.
        for (String type : new String[]{"p", "no", "ar"}) {
            main.newIntent(pushIntent("[1,\"" + type + "\",\"507\"]"));
            Screens.settle();
            assertTrue(type, started(main.get()).isEmpty());
        }
        // An unknown type still yields a Push, but with a null payload; an empty bundle yields no
        // Push at all.
        assertNull(push("[1,\"zz\",\"508\"]").getPayload());
        assertNull(NotificationProcessManager.getInstance().obtainMessage(new Bundle()));
    }

    @Test
    public void kahunaDeepLinkIsHandledBeforeThePush() {
        Screens.signIn(Screens.signUp(server, "h1k@entry.example", "honekahuna", "MY", "Kuala Lumpur"));
        // setPackage limits the broadcast to this app's receiver. The receiver is expected to
        // bring the launcher's screen to the front.
        app().sendBroadcast(new Intent(KahunaPushReceiver.ACTION_PUSH_CLICKED).setPackage(app().getPackageName())
                .putExtra(KahunaPushReceiver.EXTRA_DEEP_LINK, "obvafen://find_friends?network=FB"));
        Screens.settle();
        Intent front = shadowOf(app()).getNextStartedActivity();
        assertEquals(launcher().getComponent(), front.getComponent());

        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class,
                new Intent(app(), NewMainActivity.class).putExtra("push", push("[1,\"wl\"]"))).setup();
        Screens.settle();
        List<Intent> intents = started(main.get());
        // The pending deep link wins: FindFriendsActivity opens with network FB. The pending field
        // is cleared to null, and only that one screen opens.
        assertEquals(FindFriendsActivity.class.getName(), target(intents.get(0)));
        assertEquals("FB", intents.get(0).getStringExtra(FindFriendsActivity.BUNDLE_KEY_NETWORK));
        assertNull(KahunaPushReceiver.PENDING_KAHUNA_DEEP_LINK);
        assertEquals(String.valueOf(intents), 1, intents.size());
        // The held push is handled on the next resume, opening AlertsActivity.
        main.pause().resume();
        Screens.settle();
        assertEquals(AlertsActivity.class.getName(), target(started(main.get()).get(0)));
    }

    @Test
    public void deepLinkOpensItsScreen() {
        ObjectNode seller = Screens.signUp(server, "h5s@entry.example", "hfiveseller", "MY", "Kuala Lumpur");
        String itemId = listItem(seller, "Brass bell");
        Screens.signIn(Screens.signUp(server, "h5@entry.example", "hfiveuser", "MY", "Kuala Lumpur"));
        Activity main = Screens.launch(link("obvafen://item?id=" + itemId + "&view=comments"));
        // The first screen started is the item with the view extra taken from the link's view
        // parameter.
        Intent item = shadowOf(main).getNextStartedActivity();
        assertEquals(itemId, item.getStringExtra(ItemDetailActivity.BUNDLE_ITEM_ID));
        assertEquals("comments", item.getStringExtra("bundle_view_to_open"));
        // Once the link has been routed, the main screen's intent no longer has an action.
        assertNull(main.getIntent().getAction());
        Activity detail = Screens.launch(item);
        assertTrue(Screens.texts(detail).toString(), Screens.texts(detail).contains("Brass bell"));
    }

    @Test
    public void deepLinkHostsAndErrors() {
        Screens.signIn(Screens.signUp(server, "h5h@entry.example", "hfivehosts", "MY", "Kuala Lumpur"));
        ActivityController<NewMainActivity> main = main();

        // Each host maps to one screen. For example, user?view=settings opens the notification
        // settings, while user?id=601 opens profile 601.
        assertEquals(NotificationsSettingsActivity.class.getName(), target(opened(main, link("obvafen://user?view=settings"))));
        Intent profile = opened(main, link("obvafen://user?id=601"));
        assertEquals("601", profile.getStringExtra(ProfileActivity.BUNDLE_KEY_USER_ID));
        Intent flow = opened(main, link("obvafen://bidding?id=602&view=leave_review"));
        assertEquals("602", flow.getStringExtra(BiddingFlowActivity.BUNDLE_KEY_COLLECTION_ID));
        assertEquals("leave_review", flow.getStringExtra("bundle_key_view"));
        // A human id such as "red-dress-603" gives the item id 603, its trailing number; the https
        // web path ending in "-604" gives 604 the same way.
        assertEquals("603", opened(main, link("obvafen://item?humanId=red-dress-603")).getStringExtra(ItemDetailActivity.BUNDLE_ITEM_ID));
        assertEquals("604", opened(main, link("https://www.marketplace.example/p/items/blue-shoes-604")).getStringExtra(ItemDetailActivity.BUNDLE_ITEM_ID));
        Intent users = opened(main, link("obvafen://search?type=user&search=ann"));
        assertEquals(NewSearchActivity.class.getName(), target(users));
        // A search of type "user" opens the search screen on tab 2. An empty type opens tab 1,
        // with shoppingList passed on as "list_name".
        assertEquals(2, users.getBundleExtra(NewSearchActivity.BUNDLE_KEY).getInt("target_tab"));
        Intent items = opened(main, link("obvafen://search?type=&brand=acme&shoppingList=Summer"));
        assertEquals(1, items.getBundleExtra(NewSearchActivity.BUNDLE_KEY).getInt("target_tab"));
        assertEquals("Summer", items.getBundleExtra(NewSearchActivity.BUNDLE_KEY).getString("list_name"));
        Intent friends = opened(main, link("obvafen://find_friends?network=TW"));
        assertEquals("TW", friends.getStringExtra(FindFriendsActivity.BUNDLE_KEY_NETWORK));
        Intent networks = opened(main, link("obvafen://manage_networks?network=FB"));
        assertEquals(ManageNetworksActivity.class.getName(), target(networks));
        assertEquals("FB", networks.getStringExtra("network"));
        assertEquals(QuickSellActivity.class.getName(), target(opened(main, link("obvafen://list_item"))));
        // A mailto link starts a chooser; the mail intent inside it carries the address as the
        // data's scheme-specific part and the subject as EXTRA_SUBJECT.
        Intent mail = opened(main, link("obvafen://mailto?to=team@marketplace.example&subject=Hi")).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("team@marketplace.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A search link with only a search term opens nothing; no toast is checked for this case.
        main.newIntent(link("obvafen://search?search=shoes"));
        Screens.settle();
        assertTrue(started(main.get()).isEmpty());
        // An unknown host opens nothing and shows the wrong-URL toast.
        main.newIntent(link("obvafen://nowhere?id=1"));
        Screens.settle();
        assertTrue(started(main.get()).isEmpty());
        assertEquals(app().getString(R.string.deeplinking_wrong_url), ShadowToast.getTextOfLatestToast());
        // Reset so the next check cannot pass on the toast left by the unknown host.
        ShadowToast.reset();
        // An item link without an id shows the same toast.
        main.newIntent(link("obvafen://item"));
        Screens.settle();
        assertEquals(app().getString(R.string.deeplinking_wrong_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinkWhenLoggedOutOpensTheIntroduction() {
        // Clears the stored user so the app sees no one signed in before the link arrives.
        com.obvafen.client.tool.UserInfoManager.getInstance(app()).clear();
        Activity main = Robolectric.buildActivity(NewMainActivity.class, link("obvafen://item?id=700")).setup().get();
        Screens.settle();
        List<Intent> intents = started(main);
        // Without a user the introduction opens first, no intent reaches the item screen, and the
        // main screen finishes.
        assertEquals(String.valueOf(intents), IntroductionActivity.class.getName(), target(intents.get(0)));
        for (Intent i : intents) {
            assertFalse(target(i).equals(ItemDetailActivity.class.getName()));
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void lostConnectionShowsTheNetworkErrorScreen() {
        Screens.signIn(Screens.signUp(server, "hc@entry.example", "hconnection", "MY", "Kuala Lumpur"));
        ActivityController<NewMainActivity> main = main();
        // The old connectivity broadcast with noConnectivity set to true. It is sent without a
        // package, so any receiver registered for that action gets it.
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("noConnectivity", true));
        Screens.settle();
        // The network error screen is started for a result, so it sits in the for-result queue
        // rather than the plain one.
        Intent error = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(NetworkErrorActivity.class.getName(), target(error));
    }

    @Test
    public void installReferrerUtmIsSentOnce() {
        JsonNode user = Screens.signUp(server, "hu@entry.example", "hutmuser", "MY", "Kuala Lumpur");
        Screens.signIn(user);
        // a finished sign-up leaves the profile stored, as 1/myProfile gives it
        com.obvafen.client.tool.UserInfoManager.getInstance(app()).requestUpdate(app());
        Screens.settle();
        assertTrue(com.obvafen.client.tool.UserInfoManager.getInstance(app()).hasUserInfo());
        app().sendBroadcast(new Intent(InstallReferrerReceiver.ACTION_INSTALL_REFERRER).setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale&utm_content=banner&other=x"));
        Screens.settle();
        assertEquals("spring sale", InstallReferrerReceiver.retrieveReferralParams(app()).get("utm_campaign"));
        int before = server.recorded("utm").size();

        Intent newUser = new Intent(app(), NewMainActivity.class).putExtra(NewMainActivity.BUNDLE_KEY_NEW_USER, true);
        Robolectric.buildActivity(NewMainActivity.class, newUser).setup();
        Screens.settle();
        List<JsonNode> utm = server.recorded("utm");
        // A new-user launch sends exactly one utm call with source, medium, campaign and content,
        // plus the user's country and email.
        assertEquals(before + 1, utm.size());
        String sent = utm.get(utm.size() - 1).toString();
        assertTrue(sent, sent.contains("google") && sent.contains("cpc") && sent.contains("spring sale") && sent.contains("banner"));
        assertTrue(sent, sent.contains("MY") && sent.contains("hu@entry.example"));
        // The stored params are emptied once sent; with them gone, the second new-user launch
        // below sends nothing and the count stays at before + 1.
        assertTrue(InstallReferrerReceiver.retrieveReferralParams(app()).isEmpty());

        Robolectric.buildActivity(NewMainActivity.class, newUser).setup();
        Screens.settle();
        assertEquals(before + 1, server.recorded("utm").size());
    }

    @Test
    public void cloudboxKeepsNewerVersionsOnly() throws Exception {
        // The synced file lives at <dataDir>/files/<name>.json, and its version is kept in default
        // preferences under the same name.
        File file = new File(app().getApplicationInfo().dataDir + "/files/Options_obvafen.json");
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        awaitVersion(prefs, "Options_obvafen", 1);
        assertTrue(read(file).contains("options_obvafen"));

        // A local edit at the same version survives a download: the file keeps the local content.
        Files.write(file.toPath(), "{\"local\":true}".getBytes(StandardCharsets.UTF_8));
        FileSyncManager.downloadFile(app(), "Options_obvafen", ".json");
        Screens.settle();
        assertEquals("{\"local\":true}", read(file));

        // Version 2 published on the server replaces the file and raises the stored version to 2.
        server.publishCloudboxFile("Options_obvafen", 2, Screens.json().put("published", 2));
        FileSyncManager.downloadFile(app(), "Options_obvafen", ".json");
        awaitVersion(prefs, "Options_obvafen", 2);
        assertEquals("{\"published\":2}", read(file));

        // Version 3 is older than the stored 5, so the download leaves both the file and the
        // stored 5 untouched.
        prefs.edit().putInt("Options_obvafen", 5).commit();
        server.publishCloudboxFile("Options_obvafen", 3, Screens.json().put("published", 3));
        FileSyncManager.downloadFile(app(), "Options_obvafen", ".json");
        Screens.settle();
        assertEquals("{\"published\":2}", read(file));
        assertEquals(5, prefs.getInt("Options_obvafen", 0));
    }

    private static void awaitVersion(android.content.SharedPreferences prefs, String name, int version) throws InterruptedException {
        // Polls up to 100 times, sleeping 50 ms each, so it waits about five seconds plus settle
        // time. The real sleeps give work outside the main looper time to finish. A missing key
        // reads as 0.
        for (int i = 0; i < 100 && prefs.getInt(name, 0) != version; i++) {
            Screens.settle();
            Thread.sleep(50);
        }
        // On timeout the assert reports the last stored version.
        assertEquals(version, prefs.getInt(name, 0));
    }

    private static String read(File file) throws java.io.IOException {
        // Reads the whole file as UTF-8, so the compared strings match what was written.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The sunset gate reads System.currentTimeMillis(); instrumenting its class makes that Robolectric's clock,
     * which the test moves past the gate's own moment.
     */
    @Test
    @Config(instrumentedPackages = "com.obvafen.client.MoveToCarousellManager")
    public void pastTheSunsetMomentTheMainScreenGivesWayToCarousell() {
        Screens.signIn(Screens.signUp(server, "h6@entry.example", "hsixsunset", "MY", "Kuala Lumpur"));
        // Before the moment, the gate is closed and the main screen stays open.
        assertFalse(MoveToCarousellManager.isItTimeToGoToCarousell());
        ActivityController<NewMainActivity> main = main();
        assertFalse(main.get().isFinishing());

        // Advances by the gap between the moment and the current uptime, plus one second. For
        // example, uptime 100 and moment 5000 give a step of 5900, ending at 6000, one second past
        // the moment.
        ShadowSystemClock.advanceBy(Duration.ofMillis(MoveToCarousellManager.MOVE_TO_CAROUSELL_TIME - SystemClock.uptimeMillis() + 1000));
        assertTrue(MoveToCarousellManager.isItTimeToGoToCarousell());
        // The gate is checked again on resume. The main screen then starts CarousellActivity and
        // finishes itself.
        main.pause().resume();
        Screens.settle();
        Intent sunset = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CarousellActivity.class.getName(), target(sunset));
        assertTrue(main.get().isFinishing());
        CarousellActivity notice = Screens.launch(sunset);
        assertFalse(Screens.texts(notice).isEmpty());
        // The notice's close button finishes the notice.
        notice.findViewById(R.id.carousell_close_button).performClick();
        assertTrue(notice.isFinishing());
    }
}
