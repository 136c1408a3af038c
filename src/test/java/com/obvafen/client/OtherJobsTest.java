/*
 * Covers the remaining screens: alerts, notification settings, withdrawals to a bank or PayPal,
 * help pages, the rate-us overlay and screens, the support mail, QA tools and search alerts,
 * against a server started once for the class. Test data is made through direct JSON calls, with
 * the account's node under "a" and any query under "q". The test then signs in and reaches a
 * screen through the launcher and the main screen's drawer, or starts it directly. Screens.settle
 * and idling the main looper let queued work finish before the screen or the server is read.
 */
package com.obvafen.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.AlertsActivity;
import com.obvafen.client.activity.BaseActivity;
import com.obvafen.client.activity.HelpScreenActivity;
import com.obvafen.client.activity.QATools;
import com.obvafen.client.activity.RateUsActivity;
import com.obvafen.client.activity.overlays.RateUsOverlayActivity;
import com.obvafen.client.activity.overlays.SellerOfferStateOverlayActivity;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.NotificationsSettingsActivity;
import com.obvafen.client.activity.payments.withdraw.AddBankActivity;
import com.obvafen.client.activity.payments.withdraw.AddPaypalActivity;
import com.obvafen.client.activity.payments.withdraw.WithdrawActivity;
import com.obvafen.client.tool.UserInfoManager;
import com.obvafen.client.view.EnhancedListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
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

    /**
     * The package manager's launch intent, so Screens.launch starts the app as the home screen
     * would and the launcher activity routes on from there.
     */
    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Sends only a name, a price and one image URL on the test server, and returns the new itemID.
     */
    private static String listItem(JsonNode seller, String name, String amount, String currency) {
        ObjectNode body = Screens.json();
        body.set("a", seller);
        body.put("name", name);
        body.putObject("price").put("amount", amount).put("currency", currency);
        body.putArray("images").add(server.baseUrl() + "/resources/x.jpg");
        return Screens.call(server, "5/newItem", body).path("itemID").asText();
    }

    /**
     * Wraps the given query under "q" beside the caller's node under "a".
     */
    private static JsonNode q(JsonNode auth, String path, ObjectNode q) {
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.set("q", q);
        return Screens.call(server, path, body);
    }

    /** The main screen the launcher routes a signed-in account to, with the overlays it opened set aside. */
    private static Activity main() {
        // Screens.next takes the activity the launcher started, which for a signed-in account must
        // be the main screen.
        Activity main = Screens.next(Screens.launch(launcher()));
        assertTrue(String.valueOf(main), main instanceof NewMainActivity);
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // later checks see only what is started afterwards.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // overlays the offers of the account open
        }
        return main;
    }

    /** A sale of the seller's item to the buyer, accepted and paid (paid set by the test, as only tests may). */
    private static void paidSale(JsonNode seller, JsonNode buyer, String name, String amount, String currency) {
        // The buyer offers the full listed price and the seller accepts with meet-up delivery, so
        // the payment is accepted without a shipping address. The payment id includes the order
        // id, so each sale's payment differs. Each paid sale adds its amount to the seller's
        // balance, which the withdraw tests read: 40 + 25.50 gives RM65.50.
        String itemId = listItem(seller, name, amount, currency);
        ObjectNode offer = Screens.json().put("itemID", itemId);
        offer.putObject("offer").put("amount", amount).put("currency", currency);
        String collectionId = q(buyer, "2/newOffer", offer).path("collectionID").asText();
        ObjectNode order = Screens.json();
        order.set("a", seller);
        order.putObject("order").put("biddingChannelID", collectionId).put("deliveryMethod", "meetup");
        String orderId = Screens.call(server, "1/createOrder", order).path("order").path("orderID").asText();
        ObjectNode paid = Screens.json();
        paid.set("a", buyer);
        paid.put("orderID", orderId).put("gateway", "paypalMSDK")
                .put("gatewayRawResponse", "{\"response\":{\"state\":\"approved\",\"id\":\"PAY-" + orderId + "\"}}");
        JsonNode reply = Screens.call(server, "1/orderPaid", paid);
        assertEquals(reply.toString(), 0, reply.path("s").asInt());
    }

    /** The seller's balance on the server. */
    private static java.math.BigDecimal balance(JsonNode auth) {
        // decimalValue keeps the exact amount; callers compare with compareTo, since
        // BigDecimal.equals also compares scale and would call 15.5 and 15.50 different.
        return Screens.call(server, "1/accountBalance", Screens.json().set("a", auth)).path("accountBalance").path("balance").decimalValue();
    }

    /** The classes of the activities the given one started so far, taken off its list. */
    private static List<String> started(Activity activity) {
        List<String> names = new java.util.ArrayList<>();
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            // An intent with no component is recorded by its string form.
            names.add(i.getComponent() == null ? String.valueOf(i) : i.getComponent().getClassName());
        }
        return names;
    }

    /** Signs in and loads the account's profile (1/myProfile) as the launcher does, for screens opened directly. */
    private static void signInWithProfile(JsonNode auth) {
        Screens.signIn(auth);
        UserInfoManager.getInstance(RuntimeEnvironment.getApplication()).requestUpdate(RuntimeEnvironment.getApplication());
        Screens.settle();
        // The assertion stops the test here if the profile never arrived, before any screen
        // depends on it.
        assertTrue(UserInfoManager.getInstance(RuntimeEnvironment.getApplication()).hasUserInfo());
    }

    @Test
    public void alertsListInTabsCountDismissAndOpen() {
        // The seller receives four alerts from the buyer: a follow, a like, a comment whose text
        // goes under "m" as payload, and an offer of 25 SGD.
        ObjectNode seller = Screens.signUp(server, "f1s@other.example", "fonealerts", "SG", "Singapore");
        ObjectNode buyer = Screens.signUp(server, "f1b@other.example", "fonebuyer", "SG");
        String itemId = listItem(seller, "Red kettle", "30", "SGD");
        q(buyer, "2/setUserFollowingState", Screens.json().put("userID", seller.get("userID").asText()).put("followingState", true));
        q(buyer, "2/setItemLikeState", Screens.json().put("itemID", itemId).put("likeState", true));
        ObjectNode comment = Screens.json();
        comment.set("a", buyer);
        comment.set("q", Screens.json().put("itemID", itemId));
        comment.set("m", Screens.json().put("payload", "Still there?"));
        Screens.call(server, "2/newComment", comment);
        ObjectNode offer = Screens.json().put("itemID", itemId);
        offer.putObject("offer").put("amount", "25").put("currency", "SGD");
        q(buyer, "2/newOffer", offer);

        Screens.signIn(seller);
        Activity main = Screens.next(Screens.launch(launcher()));
        assertTrue(main.getClass().getName(), main instanceof NewMainActivity);
        // Idling 200 ms lets the unread count load; it counts the four alerts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        TextView badge = main.getWindow().getDecorView().findViewById(R.id.alerts_unread_count);
        assertEquals("4", badge.getText().toString());
        assertEquals(android.view.View.VISIBLE, badge.getVisibility());
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the offer overlay the seller's new offer opened
        }
        main.getWindow().getDecorView().findViewById(R.id.alerts_image).performClick();
        AlertsActivity alerts = Screens.next(main);
        EnhancedListView news = (EnhancedListView) alerts.findViewById(R.id.list);
        List<String> texts = Screens.texts(alerts);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("fonebuyer offered SGD 25.00 for Red kettle",
                "fonebuyer commented on Red kettle: Still there?", "fonebuyer liked Red kettle", "fonebuyer started following you")));
        // The list holds one row more than the four alerts, so alert positions are written as 1
        // plus their index; opening the screen also brings the server's unread count to 0.
        assertEquals(1 + 4, news.getCount());
        assertEquals(0, q(seller, "2/alertsCount", Screens.json()).path("alertsCount").asInt());

        // Swiping the row at 1 + 3 removes the follow alert, leaving three rows on screen and
        // three alerts in the server's first category.
        swipe(news, 1 + 3);
        assertEquals(1 + 3, news.getCount());
        JsonNode left = Screens.call(server, "4/alerts", Screens.json().set("a", seller));
        assertEquals(3, left.path("alertCategories").get(0).path("alerts").size());
        assertTrue(left.toString(), !left.toString().contains("started following you"));

        // After the removal the row at 1 + 2 is an alert about the kettle, and clicking it opens
        // the item's detail screen with its id.
        news.performItemClick(news.getChildAt(1 + 2), 1 + 2, 0);
        Intent opened = shadowOf(alerts).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(itemId, opened.getStringExtra(ItemDetailActivity.BUNDLE_ITEM_ID));

        android.widget.TabHost tabs = (android.widget.TabHost) alerts.findViewById(android.R.id.tabhost);
        // The second tab's list lives in the pager's second child; it holds 2 + 1 rows, among them
        // the offer alert.
        tabs.setCurrentTab(1);
        Screens.settle();
        ListView buySell = (ListView) ((android.view.ViewGroup) alerts.findViewById(R.id.pager)).getChildAt(1).findViewById(R.id.list);
        assertEquals(2 + 1, buySell.getCount());
        assertTrue(Screens.texts(alerts).contains("fonebuyer offered SGD 25.00 for Red kettle"));
    }

    @Test
    public void notificationSettingsShowAndSwitch() {
        // Comment and mention emails are switched off on the server before sign-in, so the screen
        // opens with comments by email unchecked and both phone boxes checked.
        ObjectNode user = Screens.signUp(server, "f2@other.example", "ftwosettings", "MY", "Kuala Lumpur");
        ObjectNode off = Screens.json();
        off.set("a", user);
        off.putArray("notifications").add("comment").add("mention");
        off.put("deliveryType", "email").put("state", false);
        Screens.call(server, "1/setNotificationState", off);
        Screens.signIn(user);
        Activity main = main();
        Screens.drawer(main, R.string.left_menu_item_notifications);
        NotificationsSettingsActivity settings = Screens.next(main);
        android.widget.CheckBox commentsEmail = (android.widget.CheckBox) settings.findViewById(R.id.comments_email_notifications);
        android.widget.CheckBox commentsPhone = (android.widget.CheckBox) settings.findViewById(R.id.comments_phone_notifications);
        android.widget.CheckBox offersPhone = (android.widget.CheckBox) settings.findViewById(R.id.offers_phone_notifications);
        assertTrue(!commentsEmail.isChecked() && commentsPhone.isChecked() && offersPhone.isChecked());

        // Unchecking offers by phone removes push from offermade, and checking comments by email
        // adds email to both comment and mention, so that one box drives both types.
        offersPhone.performClick();
        commentsEmail.performClick();
        Screens.settle();
        JsonNode stored = Screens.call(server, "3/settings", Screens.json().set("a", user)).path("settings").path("notificationSettings");
        assertTrue(stored.toString(), !stored.path("offermade").toString().contains("push"));
        assertTrue(stored.toString(), stored.path("comment").toString().contains("email"));
        assertTrue(stored.toString(), stored.path("mention").toString().contains("email"));

        // a switch the server never gets goes back to what the server holds
        System.setProperty(BuildConstants.SERVER_URL_PROPERTY, server.baseUrl() + "/nowhere");
        commentsPhone.performClick();
        Screens.settle();
        // The property is restored before the retry, so the reload reaches the server and the box
        // shows its stored state.
        System.setProperty(BuildConstants.SERVER_URL_PROPERTY, server.baseUrl());
        settings.findViewById(R.id.error_retry_button).performClick();
        Screens.settle();
        assertTrue(commentsPhone.isChecked());
    }

    @Test
    public void withdrawToBank() {
        ObjectNode seller = Screens.signUp(server, "f3s@other.example", "fthreeseller", "MY", "Kuala Lumpur");
        ObjectNode buyer = Screens.signUp(server, "f3b@other.example", "fthreebuyer", "MY");
        paidSale(seller, buyer, "Desk lamp", "40", "MYR");
        paidSale(seller, buyer, "Camp chair", "25.50", "MYR");
        Screens.signIn(seller);
        Activity main = main();
        Screens.drawer(main, R.string.left_menu_item_my_earnings);
        WithdrawActivity withdraw = Screens.next(main);
        // Typing 50 updates the shown remainder to 65.50 - 50 = RM15.50.
        assertTrue(Screens.texts(withdraw).toString(), Screens.texts(withdraw).contains("RM65.50"));
        ((EditText) withdraw.findViewById(R.id.withdraw_amount_input)).setText("50");
        assertTrue(Screens.texts(withdraw).toString(), Screens.texts(withdraw).contains("RM15.50"));
        withdraw.findViewById(R.id.btn_next).performClick();
        // The bank form was started for a result; it is launched from that same intent so the
        // intent can be handed back to the withdraw screen.
        Intent toBank = shadowOf(withdraw).getNextStartedActivityForResult().intent;
        AddBankActivity bank = Screens.launch(toBank);
        assertTrue(Screens.texts(bank).toString(), Screens.texts(bank).contains("RM50.00"));
        android.widget.Spinner banks = (android.widget.Spinner) bank.findViewById(R.id.bank_selector);
        // The bank chosen at position 1 is the one whose name the saved profile must carry.
        banks.setSelection(1);
        ((EditText) bank.findViewById(R.id.account_name_input)).setText("Fthree Seller");
        ((EditText) bank.findViewById(R.id.account_number_input)).setText("1234 5678 90");
        ((EditText) bank.findViewById(R.id.account_ic_number)).setText("900101 14 5678");
        bank.findViewById(R.id.withdraw_button).performClick();
        Screens.settle();
        // Saving shows the toast, sets RESULT_OK and finishes the form; handing RESULT_OK back to
        // the withdraw screen finishes it too.
        assertEquals("Your payout account has been saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(bank.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bank).getResultCode());
        shadowOf(withdraw).receiveResult(toBank, Activity.RESULT_OK, null);
        assertTrue(withdraw.isFinishing());

        // The server balance is 65.50 - 50 = 15.50, and the saved account number keeps its spaces.
        assertEquals(0, new java.math.BigDecimal("15.50").compareTo(balance(seller)));
        JsonNode profile = Screens.call(server, "1/bankPaymentProfile", Screens.json().set("a", seller)).path("profile");
        assertEquals("1234 5678 90", profile.path("accountNumber").asText());
        assertEquals("Fthree Seller", profile.path("beneficiaryName").asText());
        assertEquals(((com.obvafen.client.model.payment.Bank) banks.getItemAtPosition(1)).getName(), profile.path("bankName").asText());
    }

    @Test
    public void withdrawRefusesInvalidAccountNumberOrIc() {
        ObjectNode seller = Screens.signUp(server, "f3e@other.example", "fthreeerrors", "MY", "Kuala Lumpur");
        // One paid sale of 30 MYR; the form is then launched directly with 20 MYR to withdraw.
        paidSale(seller, Screens.signUp(server, "f3eb@other.example", "fthreeebuyer", "MY"), "Old radio", "30", "MYR");
        signInWithProfile(seller);
        Intent toBank = new Intent(RuntimeEnvironment.getApplication(), AddBankActivity.class)
                .putExtra(AddBankActivity.BUNDLE_KEY_AMOUNT, "20").putExtra(AddBankActivity.BUNDLE_KEY_CURRENCY, "MYR");
        String refused = RuntimeEnvironment.getApplication().getString(R.string.remoting_ws_request);

        AddBankActivity bank = Screens.launch(toBank);
        ((EditText) bank.findViewById(R.id.account_name_input)).setText("Fthree Errors");
        ((EditText) bank.findViewById(R.id.account_number_input)).setText("12-AB");
        ((EditText) bank.findViewById(R.id.account_ic_number)).setText("900101145678");
        bank.findViewById(R.id.withdraw_button).performClick();
        Screens.settle();
        // An account number containing letters and a dash is refused with the request-error
        // string, and no profile is saved.
        assertTrue(Screens.texts(bank).toString(), Screens.texts(bank).contains(refused));
        assertEquals(0, Screens.call(server, "1/bankPaymentProfile", Screens.json().set("a", seller)).path("profile").size());

        bank = Screens.launch(toBank);
        ((EditText) bank.findViewById(R.id.account_name_input)).setText("Fthree Errors");
        ((EditText) bank.findViewById(R.id.account_number_input)).setText("5550001234");
        EditText ic = (EditText) bank.findViewById(R.id.account_ic_number);
        // A blank IC keeps the withdraw button disabled; a five-digit IC enables it but is
        // refused, and the balance stays at the 30 from the sale.
        ic.setText("   ");
        assertTrue(!bank.findViewById(R.id.withdraw_button).isEnabled());
        ic.setText("12345");
        bank.findViewById(R.id.withdraw_button).performClick();
        Screens.settle();
        assertTrue(Screens.texts(bank).toString(), Screens.texts(bank).contains(refused));
        assertEquals(0, new java.math.BigDecimal("30").compareTo(balance(seller)));

        bank = Screens.launch(toBank);
        // A new form starts with the last account number typed, although saving it failed.
        assertEquals("5550001234", ((EditText) bank.findViewById(R.id.account_number_input)).getText().toString());
    }

    @Test
    public void withdrawToPaypalOutsideBankCountries() {
        // Signed up with no country, the seller is sent to the PayPal form rather than the bank
        // form.
        ObjectNode seller = Screens.signUp(server, "f3p@other.example", "fthreepaypal", null);
        paidSale(seller, Screens.signUp(server, "f3pb@other.example", "fthreepbuyer", "MY"), "Tea set", "18", "MYR");
        signInWithProfile(seller);
        WithdrawActivity withdraw = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), WithdrawActivity.class));
        ((EditText) withdraw.findViewById(R.id.withdraw_amount_input)).setText("18");
        withdraw.findViewById(R.id.btn_next).performClick();
        Intent toPaypal = shadowOf(withdraw).getNextStartedActivityForResult().intent;
        assertEquals(AddPaypalActivity.class.getName(), toPaypal.getComponent().getClassName());
        AddPaypalActivity paypal = Screens.launch(toPaypal);
        EditText email = (EditText) paypal.findViewById(R.id.email_input);
        email.setText("not-an-email");
        // The withdraw button stays disabled until the text is an email address.
        assertTrue(!paypal.findViewById(R.id.withdraw_button).isEnabled());
        email.setText("f3p@paypal.example");
        paypal.findViewById(R.id.withdraw_button).performClick();
        Screens.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(paypal).getResultCode());
        assertEquals(0, balance(seller).signum());
        assertEquals("f3p@paypal.example", Screens.call(server, "1/paypalPaymentProfile", Screens.json().set("a", seller))
                .path("profile").path("email").asText());
    }

    @Test
    public void helpPagesOpenTheirAddresses() {
        Screens.signIn(Screens.signUp(server, "f4@other.example", "ffourhelp", "MY", "Kuala Lumpur"));
        Activity main = main();
        Screens.drawer(main, R.string.left_menu_item_help_center);
        HelpScreenActivity help = Screens.next(main);
        android.webkit.WebView web = (android.webkit.WebView) help.findViewById(R.id.webview);
        assertEquals("https://help.example/hc/en-us", shadowOf(web).getLastLoadedUrl());

        // Each of these pages loads from the mobile path with its name and .html added; the title
        // asserted after the loop belongs to the last of them.
        String[] pages = {HelpScreenActivity.Screen.TERMS_OF_SERVICE, HelpScreenActivity.Screen.PAYMENTS_FAQ,
                HelpScreenActivity.Screen.SELL_SCREEN_PROHIBITED_ITEMS, HelpScreenActivity.Screen.SELL_SCREEN_ITEM_DETAILS};
        for (String page : pages) {
            HelpScreenActivity.showHelpScreen(main, page);
            help = Screens.next(main);
            web = (android.webkit.WebView) help.findViewById(R.id.webview);
            assertEquals("https://www.marketplace.example/mobile/" + page + ".html", shadowOf(web).getLastLoadedUrl());
        }
        assertEquals(help.getString(R.string.help_screen_title), help.getTitle().toString());
        // The photo tips constant is loaded as the URL itself, with nothing added around it.
        HelpScreenActivity.showHelpScreen(main, HelpScreenActivity.Screen.SELL_SCREEN_PHOTO_TIPS);
        help = Screens.next(main);
        web = (android.webkit.WebView) help.findViewById(R.id.webview);
        assertEquals(HelpScreenActivity.Screen.SELL_SCREEN_PHOTO_TIPS, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void helpPageLinksAndTitles() {
        // A bare Activity, so the help screen opens without the app's own screens or a signed-in
        // account.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HelpScreenActivity.showHelpScreen(from, HelpScreenActivity.Screen.SELL_SCREEN_PROHIBITED_ITEMS);
        HelpScreenActivity help = Screens.next(from);
        assertEquals(help.getString(R.string.prohibited_items_help_screen_title), help.getTitle().toString());
        android.webkit.WebView web = (android.webkit.WebView) help.findViewById(R.id.webview);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The client handles an inapp link by loading the page it names (payments_faq loads
        // bidding.html) and a mailto link by starting a chooser around a mail intent, returning
        // true for both; an ordinary https link returns false, so the web view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "inapp://payments_faq"));
        assertEquals("https://www.marketplace.example/mobile/bidding.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@marketplace.example"));
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@marketplace.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(!client.shouldOverrideUrlLoading(web, "https://www.marketplace.example/mobile/selling.html"));

        HelpScreenActivity.showExternalPage(from, "https://blog.example/any");
        help = Screens.next(from);
        assertEquals("https://blog.example/any", shadowOf((android.webkit.WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        // An empty page name starts no activity.
        HelpScreenActivity.showHelpScreen(from, "");
        assertEquals(null, shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void rateTheAppFromTheOverlay() {
        ObjectNode seller = Screens.signUp(server, "f5s@other.example", "ffiveseller", "MY", "Kuala Lumpur");
        String itemId = listItem(seller, "Piano stool", "70", "MYR");
        ObjectNode user = Screens.signUp(server, "f5@other.example", "ffiverater", "MY", "Kuala Lumpur");
        Screens.signIn(user);
        Activity main = main();
        // the app was opened five minutes ago (the time the application keeps at its start)
        PreferencesHelper.setAppLastOpenTime(main, new java.util.Date(System.currentTimeMillis() - 5 * 60 * 1000L));
        // With the app opened that long ago, the item's detail screen starts the rate-us overlay.
        ItemDetailActivity.openItemDetails(main, itemId);
        ItemDetailActivity detail = Screens.next(main);
        Activity overlay = Screens.next(detail);
        assertTrue(String.valueOf(overlay), overlay instanceof RateUsOverlayActivity);
        // The happy choice finishes the overlay and starts the rate screen, whose action opens
        // this package's store listing and records the time the app was left for review.
        overlay.findViewById(R.id.rate_happy).performClick();
        assertTrue(overlay.isFinishing());
        Intent happy = shadowOf(overlay).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<RateUsActivity> rate =
                Robolectric.buildActivity(RateUsActivity.class, happy).setup();
        assertTrue(Screens.texts(rate.get()).contains(rate.get().getString(R.string.rate_us_action_write_review)));
        rate.get().findViewById(R.id.layout_action).performClick();
        Intent store = shadowOf(rate.get()).getNextStartedActivity();
        assertEquals("market://details?id=" + rate.get().getPackageName(), store.getDataString());
        assertTrue(PreferencesHelper.getAppGoneForReviewTime(rate.get()) != null);

        // Coming back through the full lifecycle clears that time and records an overlayAnswer
        // with action rate for this user; the server then no longer asks to show the rate-us
        // overlay.
        rate.pause().stop().restart().start().resume();
        Screens.settle();
        assertEquals(null, PreferencesHelper.getAppGoneForReviewTime(rate.get()));
        List<JsonNode> answers = server.recorded("overlayAnswer");
        JsonNode last = answers.get(answers.size() - 1);
        assertEquals(user.get("userID").asText(), last.path("userID").asText());
        assertEquals("rate", last.path("properties").path("action").asText());
        ObjectNode ask = Screens.json().put("type", "rateus");
        ask.set("a", user);
        assertTrue(!Screens.call(server, "1/overlay", ask).path("show").asBoolean());
    }

    @Test
    public void rateUsChoicesForUnhappyAndConfused() {
        ObjectNode user = Screens.signUp(server, "f5c@other.example", "ffivechoices", "MY");
        Screens.signIn(user);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RateUsOverlayActivity.openRateUsOverlayActivity(from, "Category");
        Activity overlay = Screens.next(from);
        overlay.findViewById(R.id.rate_unhappy).performClick();
        Screens.settle();
        RateUsActivity unhappy = Screens.next(overlay);
        // After an unhappy answer the feedback row is hidden, and the action row starts a chooser
        // around a mail to the feedback address with a fixed subject.
        assertEquals(View.GONE, unhappy.findViewById(R.id.layout_feedback).getVisibility());
        unhappy.findViewById(R.id.layout_action).performClick();
        Intent mail = shadowOf(unhappy).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@marketplace.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback about the Obvafen app", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        RateUsOverlayActivity.openRateUsOverlayActivity(from, "Category");
        overlay = Screens.next(from);
        overlay.findViewById(R.id.rate_confused).performClick();
        Screens.settle();
        RateUsActivity confused = Screens.next(overlay);
        // After a confused answer the action row opens the help center and the feedback row opens
        // a chooser.
        confused.findViewById(R.id.layout_action).performClick();
        HelpScreenActivity guide = Screens.next(confused);
        assertEquals("https://help.example/hc/en-us", shadowOf((android.webkit.WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl());
        confused.findViewById(R.id.layout_feedback).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(confused).getNextStartedActivity().getAction());

        RateUsOverlayActivity.openRateUsOverlayActivity(from, "Category");
        overlay = Screens.next(from);
        overlay.findViewById(R.id.rate_not_now).performClick();
        Screens.settle();
        assertEquals(null, shadowOf(overlay).getNextStartedActivity());
        // The server is shared by the class, so only this user's recorded answers are kept; the
        // three arrive in the order they were given.
        List<String> actions = new java.util.ArrayList<>();
        for (JsonNode answer : server.recorded("overlayAnswer")) {
            if (answer.path("userID").asText().equals(user.get("userID").asText())) {
                actions.add(answer.path("properties").path("action").asText());
            }
        }
        assertEquals(java.util.Arrays.asList("unhappy", "confused", "notNow"), actions);
    }

    @Test
    public void contactSupportMailsDeviceInformation() {
        ObjectNode user = Screens.signUp(server, "f6@other.example", "fsixsupport", "MY", "Kuala Lumpur");
        Screens.signIn(user);
        Activity main = main();
        Screens.drawer(main, R.string.left_menu_item_support);
        // The support entry starts an activity that finishes at once after starting a chooser
        // around a SENDTO mail.
        Activity feedback = Screens.next(main);
        assertTrue(feedback.isFinishing());
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@marketplace.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Obvafen Android feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body carries the account's email and id, device and Android details, and the country
        // from sign-up.
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("E-mail: f6@other.example"));
        assertTrue(body, body.contains("User ID: " + user.get("userID").asText()));
        assertTrue(body, body.contains("Device: ") && body.contains("Android: ") && body.contains("Country: MY"));
    }

    @Test
    public void qaToolsTurnOverlaysOff() {
        ObjectNode seller = Screens.signUp(server, "f7@other.example", "fsevenqa", "MY", "Kuala Lumpur");
        ObjectNode buyer = Screens.signUp(server, "f7b@other.example", "fsevenbuyer", "MY");
        String itemId = listItem(seller, "Fan", "20", "MYR");
        Screens.signIn(seller);
        Activity main = main();
        Screens.drawer(main, R.string.left_menu_item_qa_tools);
        QATools tools = Screens.next(main);
        // The switch starts on, and flipping it changes the flag QATools.isOverlaysEnabled reads
        // statically.
        android.widget.Switch overlays = (android.widget.Switch) tools.findViewById(R.id.overlay_switch);
        assertTrue(overlays.isChecked());
        overlays.performClick();
        assertTrue(!QATools.isOverlaysEnabled());
        ObjectNode offer = Screens.json().put("itemID", itemId);
        offer.putObject("offer").put("amount", "15").put("currency", "MYR");
        q(buyer, "2/newOffer", offer);
        // The manager taken from the first main screen is asked again after each relaunch.
        com.obvafen.client.tool.OverlayManager overlayManager = com.obvafen.client.tool.OverlayManager.getInstance(main);
        try {
            main = Screens.next(Screens.launch(launcher()));
            // Idling 11 seconds gives a delayed overlay time to appear; with overlays off none is
            // started or held, and a newly opened QATools screen shows the switch off.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
            assertTrue(!started(main).contains(SellerOfferStateOverlayActivity.class.getName()));
            assertNull(overlayManager.hasOverlay("sellerofferstate"));
            assertTrue(!((android.widget.Switch) Screens.<QATools>launch(new Intent(main, QATools.class))
                    .findViewById(R.id.overlay_switch)).isChecked());
        } finally {
            // Turning the switch back on in finally restores overlays whether or not an assertion
            // failed; the relaunch after it holds the seller's offer overlay again.
            overlays.performClick();
        }
        assertTrue(QATools.isOverlaysEnabled());
        main = Screens.next(Screens.launch(launcher()));
        assertTrue(overlayManager.hasOverlay("sellerofferstate") != null);
    }

    /** A search saved as an alert on the server, as another of the user's devices saves it. */
    private static void savedSearch(JsonNode auth, String text) throws Exception {
        // Builds the client's own search filter and turns its JSON text into a Jackson tree sent
        // under "f", saving the alert on the server without going through any screen.
        com.obvafen.client.model.ItemsFilter filter = new com.obvafen.client.model.ItemsFilter("itemsearch");
        com.obvafen.client.model.v2.Search search = new com.obvafen.client.model.v2.Search();
        search.setString(text);
        search.addCountry("MY");
        filter.addModifier("search", search);
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.set("f", new com.fasterxml.jackson.databind.ObjectMapper().readTree(filter.getCompleteJSON().toString()));
        assertEquals(0, Screens.call(server, "2/createSearchAlert", body).path("s").asInt());
    }

    private static List<String> serverSearches(JsonNode auth) {
        List<String> texts = new java.util.ArrayList<>();
        for (JsonNode alert : Screens.call(server, "2/searchAlerts", Screens.json().set("a", auth)).path("searchAlerts")) {
            // Reads each alert's search string in the order the server lists them.
            texts.add(alert.path("itemsFilter").path("modifiers").path("search").path("string").asText());
        }
        return texts;
    }

    @Test
    public void searchAlertsListSaveAndDelete() throws Exception {
        ObjectNode user = Screens.signUp(server, "j1@other.example", "jonealerts", "MY", "Kuala Lumpur");
        savedSearch(user, "road bike");
        savedSearch(user, "desk lamp");
        Screens.signIn(user);
        NewMainActivity main = (NewMainActivity) main();
        // Switches the main screen to its search fragment, where the manage button opens the list
        // of saved alerts.
        main.changeFragment(BaseActivity.SEARCH_TAG, null);
        Screens.settle();
        main.findViewById(R.id.manage_search_alerts).performClick();
        Screens.settle();
        ListView list = (ListView) main.findViewById(R.id.search_alerts_view).findViewById(R.id.list);
        assertTrue(Screens.texts(main).containsAll(java.util.Arrays.asList("road bike", "desk lamp")));
        android.widget.CheckBox bike = (android.widget.CheckBox) row(list, "road bike").findViewById(R.id.checkbox);
        assertTrue(bike.isChecked());

        // Unchecking a row deletes that alert on the server; checking it again saves it anew after
        // the other one, and one local record is expected afterwards.
        bike.performClick();
        Screens.settle();
        assertEquals(java.util.Arrays.asList("desk lamp"), serverSearches(user));
        ((android.widget.CheckBox) row(list, "road bike").findViewById(R.id.checkbox)).performClick();
        Screens.settle();
        assertEquals(java.util.Arrays.asList("desk lamp", "road bike"), serverSearches(user));
        assertEquals(1, com.obvafen.client.data.sugar.SearchAlertCompact.listAll(com.obvafen.client.data.sugar.SearchAlertCompact.class).size());

        // The row's image deletes its alert on the server and removes the row from the screen.
        row(list, "desk lamp").findViewById(R.id.image).performClick();
        Screens.settle();
        assertEquals(java.util.Arrays.asList("road bike"), serverSearches(user));
        assertTrue(!Screens.texts(main).contains("desk lamp"));
    }

    /** The row of the list that shows the text. */
    private static View row(ListView list, String text) {
        // Only rows currently laid out as children are searched; contentEquals compares the
        // label's text with the given string.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = (TextView) row.findViewById(R.id.text);
            if (label != null && text.contentEquals(label.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Drags a row of the list sideways past half the list's width, as a finger does, and lets it slide out. */
    private static void swipe(ListView list, int position) {
        // The position counts from the adapter's start, so the first visible position is
        // subtracted to find the child view; the touch runs across the row's vertical middle.
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves go every 40 pixels from 30 up to the width less 10, each stamped t + x ms; for a
        // width of 480 they run at 30, 70, … 470, and the up event lands at 470.
        for (int x = 30; x <= list.getWidth() - 10; x += 40) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + x, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        // Idling 2 seconds lets the slide-out finish before settling, so the list and the server
        // reflect the removal.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Screens.settle();
    }
}
