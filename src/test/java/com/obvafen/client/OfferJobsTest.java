/*
 * Robolectric tests cover the offer conversation between a buyer and a seller, from listing to
 * order. The static helpers are shared with another test class. They list items straight on the
 * server, sign an account in, open screens the way the app does, and find views and texts across
 * list rows, including rows that are not attached. Each test switches accounts with as(), acts on
 * the screens, then checks server state through 2/biddingFlow and 3/item. server() lets a caller
 * swap the server through use() without changing the helpers.
 */
package com.obvafen.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.ItemDetailActivity;
import com.obvafen.client.activity.NewMainActivity;
import com.obvafen.client.activity.ProfileActivity;
import com.obvafen.client.activity.overlays.RateUsOverlayActivity;
import com.obvafen.client.activity.overlays.SellerOfferStateOverlayActivity;
import com.obvafen.client.tool.PreferencesHelper;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.activity.bidding.MyOrdersActivity;
import com.obvafen.client.activity.payments.CheckoutActivity;
import com.obvafen.client.tool.UserInfoManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C1–C6 and C11: offers and their chat, accept and decline, shipping cost, sold and available. */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest {

    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        // Started once for the class; each test signs up its own c1…c13 accounts so they don't
        // collide on it.
        server = Screens.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newProcess() {
        // Clears state left by the previous test, such as the signed-in account.
        Screens.freshProcess();
    }

    // ---- shared steps (also used by OrderJobsTest) ----

    static <T extends Activity> T launch(Intent intent) {
        T activity = Screens.launch(intent);
        // Settling after launch lets the screen's server calls finish before callers read texts or
        // click.
        Screens.settle();
        return activity;
    }

    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Returns null when nothing was started, so callers get null instead of an exception from
        // launch.
        return intent == null ? null : OfferJobsTest.<T>launch(intent);
    }

    /** Lists an item as the app's sell flow does: 5/newItem, then the details through 3/updateItem. */
    static String listItem(ReplacementServer server, JsonNode seller, String name, String amount, String currency, Boolean withShipping, String shippingCost) {
        ObjectNode body = Screens.json();
        body.set("a", seller);
        body.put("name", name);
        body.putObject("price").put("amount", amount).put("currency", currency);
        // The image URL is built from the item name, for example "Green lamp" gives baseUrl +
        // "/resources/Green-lamp.jpg".
        body.putArray("images").add(server.baseUrl() + "/resources/" + name.replace(' ', '-') + ".jpg");
        // path and asText give an empty string, not an exception, if the reply has no itemID.
        String itemId = Screens.call(server, "5/newItem", body).path("itemID").asText();
        ObjectNode details = Screens.json();
        details.set("a", seller);
        ObjectNode i = details.putObject("i").put("itemID", itemId).put("description", "In good shape")
                .put("category", "home").put("condition", "used");
        // Passing null leaves shipping unset on the item; c6 relies on this so the seller must add
        // or decline a shipping cost inside the offer.
        if (withShipping != null) {
            i.put("withShipping", withShipping);
            i.put("shippingCost", shippingCost);
        }
        Screens.call(server, "3/updateItem", details);
        return itemId;
    }

    /** Logs the account in as a finished login does, with the profile the launcher then fetches. */
    static void as(JsonNode auth) {
        Screens.signIn(auth);
        // Fetches the profile after sign-in, then settles so screens opened next see the logged-in
        // user.
        UserInfoManager.getInstance(RuntimeEnvironment.getApplication()).requestUpdate(RuntimeEnvironment.getApplication());
        Screens.settle();
    }

    static ItemDetailActivity openItem(String itemId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class);
        intent.putExtra(ItemDetailActivity.BUNDLE_ITEM_ID, itemId);
        return launch(intent);
    }

    /** The buyer's way in: the item screen's negotiate button opens the bidding flow. */
    static BiddingFlowActivity negotiate(String itemId) {
        ItemDetailActivity detail = openItem(itemId);
        // On a buyer's view of the item, second_button is the negotiate button.
        detail.findViewById(R.id.second_button).performClick();
        return next(detail);
    }

    /** The drawer's my purchases (1100) or my sales (1101) screen, as the drawer opens it. */
    static MyOrdersActivity myOrders(int state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrdersActivity.class);
        intent.putExtra(MyOrdersActivity.BUNDLE_KEY_STATE, state);
        return launch(intent);
    }

    /** Opens the bidding flow of the row of the orders list that shows the text (the other side's @name). */
    static BiddingFlowActivity openOrder(MyOrdersActivity orders, String text) {
        ListView list = visibleList(orders);
        // Each row is built from the adapter, so rows scrolled out of view are also searched. The
        // first row whose texts contain the text is clicked, with the adapter's own item id.
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            View row = list.getAdapter().getView(k, null, list);
            if (textsOf(row).toString().contains(text)) {
                list.performItemClick(row, k, list.getAdapter().getItemId(k));
                return next(orders);
            }
        }
        // The error lists the whole screen's texts, to show what rows were there.
        throw new AssertionError("no row for " + text + " in " + Screens.texts(orders));
    }

    /** Swipes the orders screen to its history tab, which lists the finished offers and orders. */
    static MyOrdersActivity history(MyOrdersActivity orders) {
        ((android.support.v4.view.ViewPager) orders.findViewById(R.id.pager)).setCurrentItem(1, false);
        // setCurrentItem without animation, then the main looper is advanced 100 ms so the page
        // switch and its posted work run before settling.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Screens.settle();
        return orders;
    }

    /** The seller's way in: my sales, then the conversation with the buyer. */
    static BiddingFlowActivity sellerFlow(JsonNode seller, String buyerName) {
        as(seller);
        // 1101 is my sales, and the row is found by the buyer's @name.
        return openOrder(myOrders(1101), "@" + buyerName);
    }

    static ListView visibleList(Activity activity) {
        List<View> lists = new ArrayList<>();
        find(activity.getWindow().getDecorView(), R.id.list, lists);
        for (View v : lists) {
            // Several views can carry R.id.list, one per pager page; the first that is shown and
            // has an on-screen rectangle wins.
            if (v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) {
                return (ListView) v;
            }
        }
        throw new AssertionError("no list shown");
    }

    static void find(View view, int id, List<View> found) {
        // Depth-first with the parent before its children, collecting every match, not just the
        // first.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                find(((ViewGroup) view).getChildAt(k), id, found);
            }
        }
    }

    static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that isn't VISIBLE hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped. Texts are added in tree order, and c3 relies on this to
        // find the question before the answer.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                collect(((ViewGroup) view).getChildAt(k), texts);
            }
        }
    }

    /** The screen's window and every row of its lists, those scrolled out of sight and the list footers included. */
    static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        roots.add(decor);
        List<View> lists = new ArrayList<>();
        findLists(decor, lists);
        for (View v : lists) {
            ListView list = (ListView) v;
            // Lists with no adapter, or with a hidden ancestor, add no rows.
            if (list.getAdapter() != null && visible(list)) {
                for (int k = 0; k < list.getAdapter().getCount(); k++) {
                    View row = list.getAdapter().getView(k, null, list);
                    // Rows that already have a parent are skipped because the decor walk reaches
                    // them, so their texts aren't counted twice.
                    if (row.getParent() == null) {
                        roots.add(row);
                    }
                }
            }
        }
        return roots;
    }

    private static void findLists(View view, List<View> found) {
        if (view instanceof ListView) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                findLists(((ViewGroup) view).getChildAt(k), found);
            }
        }
    }

    static boolean visible(View view) {
        // Climbs parents while they are Views; any non-VISIBLE view on the way makes the result
        // false. A detached row is checked only by itself.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The visible texts of the screen, its list rows and footers included. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View root : roots(activity)) {
            collect(root, texts);
        }
        return texts;
    }

    /** The last visible view with the id in the screen, list rows and footers included. */
    static View shown(Activity activity, int id) {
        View last = null;
        for (View root : roots(activity)) {
            List<View> views = new ArrayList<>();
            find(root, id, views);
            for (View v : views) {
                // The last visible match wins across roots and within each root, and null means
                // none, which tests use with assertEquals(null, …) to check that a button is
                // hidden.
                if (visible(v)) {
                    last = v;
                }
            }
        }
        return last;
    }

    static void click(Activity activity, int id) {
        View v = shown(activity, id);
        // The failure message names the id's resource entry and lists the screen's texts.
        assertNotNull("nothing shown with id " + activity.getResources().getResourceEntryName(id) + " in " + texts(activity), v);
        v.performClick();
        Screens.settle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) shown(activity, id)).setText(text);
    }

    /** Presses the positive button of the latest dialog (a confirmation). */
    static void confirm() {
        // The latest dialog must exist and be an AlertDialog, whose positive button is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
    }

    static JsonNode flowOnServer(JsonNode auth, String collectionId) {
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.putObject("q").put("collectionID", collectionId);
        // Goes through server(), so a swapped server is queried too.
        return Screens.call(server(), "2/biddingFlow", body);
    }

    static JsonNode itemOnServer(JsonNode auth, String itemId) {
        ObjectNode body = Screens.json();
        body.set("a", auth);
        body.put("itemID", itemId);
        // path keeps a missing item as a missing node, so later path calls give defaults instead
        // of failing.
        return Screens.call(server(), "3/item", body).path("item");
    }

    static List<String> messageTypes(JsonNode flow) {
        List<String> types = new ArrayList<>();
        // Message types in the server's stored order; c3 compares this order exactly.
        for (JsonNode m : flow.path("collection").path("messages")) {
            types.add(m.path("type").asText());
        }
        return types;
    }

    static String collectionOf(BiddingFlowActivity flow) {
        // The conversation id comes from the intent that started the flow screen.
        return flow.getIntent().getStringExtra(BiddingFlowActivity.BUNDLE_KEY_COLLECTION_ID);
    }

    private static ReplacementServer current;

    static ReplacementServer server() {
        // A server set through use() takes precedence; while current is null, the class's own
        // server is used.
        return current != null ? current : server;
    }

    static void use(ReplacementServer s) {
        current = s;
    }

    /** The buyer makes an offer from the item screen; answers the bidding flow screen after it. */
    static BiddingFlowActivity makeOffer(JsonNode buyer, String itemId, String amount) {
        // Signs the buyer in first, so the offer is made as that account even if another was
        // signed in.
        as(buyer);
        BiddingFlowActivity flow = negotiate(itemId);
        type(flow, R.id.offer_amount, amount);
        click(flow, R.id.make_offer_button);
        return flow;
    }

    // ---- the jobs ----

    @Test
    public void c1MakeChangeAndWithdrawAnOffer() {
        JsonNode seller = Screens.signUp(server, "c1s@example.com", "c1seller", "SG");
        JsonNode buyer = Screens.signUp(server, "c1b@example.com", "c1buyer", "SG");
        String itemId = listItem(server, seller, "Green lamp", "40", "SGD", true, "5");

        as(buyer);
        // An empty amount must give the empty-offer toast before any real offer is made.
        BiddingFlowActivity empty = negotiate(itemId);
        type(empty, R.id.offer_amount, "");
        click(empty, R.id.make_offer_button);
        assertEquals(empty.getString(R.string.bidding_activity_empty_offer), ShadowToast.getTextOfLatestToast());
        // makeOffer signs in and opens the item again, giving a new flow screen for the real
        // offer.
        BiddingFlowActivity flow = makeOffer(buyer, itemId, "35");
        String collectionId = collectionOf(flow);
        assertTrue(texts(flow).contains("You offered S$35"));
        // The server's summary holds the current offer amount, checked here and again after the
        // edit to 38.
        assertEquals(35, flowOnServer(buyer, collectionId).path("summary").path("offer").path("amount").asDouble(), 0.001);

        BiddingFlowActivity sellerView = sellerFlow(seller, "c1buyer");
        assertTrue(texts(sellerView).toString(), texts(sellerView).toString().contains("S$35"));
        // The seller sees the amount and can accept it.
        assertNotNull(shown(sellerView, R.id.accept_offer_button));

        as(buyer);
        // The buyer reopens the same conversation from my purchases (1100) by the seller's @name.
        flow = openOrder(myOrders(1100), "@c1seller");
        click(flow, R.id.edit_button);
        type(flow, R.id.new_offer_amount, "38");
        click(flow, R.id.make_new_offer_button);
        assertEquals(38, flowOnServer(buyer, collectionId).path("summary").path("offer").path("amount").asDouble(), 0.001);
        assertTrue(texts(flow).toString(), texts(flow).toString().contains("S$38"));

        // Withdrawing closes the flow and records an offercancelled message; the buyer can then
        // make a new offer.
        click(flow, R.id.cancel_button);
        JsonNode onServer = flowOnServer(buyer, collectionId);
        assertEquals("closed", onServer.path("summary").path("biddingFlowState").asText());
        assertTrue(messageTypes(onServer).contains("offercancelled"));
        assertNotNull(texts(flow).toString(), shown(flow, R.id.make_new_offer_button));
    }
    @Test
    public void c2InstantBuyOpensCheckoutWithTheOrder() {
        JsonNode seller = Screens.signUp(server, "c2s@example.com", "c2seller", "MY");
        JsonNode buyer = Screens.signUp(server, "c2b@example.com", "c2buyer", "MY");
        String itemId = listItem(server, seller, "Rattan chair", "120", "MYR", true, "10");

        as(buyer);
        ItemDetailActivity detail = openItem(itemId);
        // Instant buy goes through the bidding flow, which starts checkout at once, so the flow
        // screen's next intent is the checkout.
        click(detail, R.id.insta_buy_layout);
        BiddingFlowActivity flow = next(detail);
        Intent checkout = shadowOf(flow).getNextStartedActivity();
        assertNotNull(checkout);
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        String collectionId = checkout.getStringExtra("collection_id");
        JsonNode order = flowOnServer(buyer, collectionId).path("summary").path("order");
        assertEquals("new", order.path("state").asText());
        // The total is price plus shipping: 120 + 10 = 130, shown as RM130.00 for MYR.
        assertEquals(130, order.path("total").asDouble(), 0.001);

        CheckoutActivity screen = launch(checkout);
        assertTrue(texts(screen).toString(), texts(screen).contains("RM130.00"));
    }

    @Test
    public void c3ChatMessagesShowToTheOtherSideInOrder() {
        JsonNode seller = Screens.signUp(server, "c3s@example.com", "c3seller", "SG");
        JsonNode buyer = Screens.signUp(server, "c3b@example.com", "c3buyer", "SG");
        String itemId = listItem(server, seller, "Desk fan", "25", "SGD", true, "4");

        BiddingFlowActivity flow = makeOffer(buyer, itemId, "20");
        String collectionId = collectionOf(flow);
        type(flow, R.id.send_message_text, "Is it still available?");
        click(flow, R.id.send_message_button);
        assertTrue(texts(flow).contains("Is it still available?"));

        BiddingFlowActivity sellerView = sellerFlow(seller, "c3buyer");
        assertTrue(texts(sellerView).contains("Is it still available?"));
        type(sellerView, R.id.send_message_text, "Yes, pick it up any day");
        click(sellerView, R.id.send_message_button);

        as(buyer);
        List<String> shown = texts(openOrder(myOrders(1100), "@c3seller"));
        // Both messages must show, with the buyer's question above the seller's answer.
        int question = shown.indexOf("Is it still available?");
        int answer = shown.indexOf("Yes, pick it up any day");
        assertTrue(shown.toString(), question >= 0 && answer > question);
        List<String> types = messageTypes(flowOnServer(seller, collectionId));
        // Exactly three messages: the offer, then the two texts.
        assertEquals(List.of("offermade", "text", "text"), types);
    }

    @Test
    public void c4AcceptCreatesAnOrderWithShippingInTheTotal() {
        JsonNode seller = Screens.signUp(server, "c4s@example.com", "c4seller", "SG");
        JsonNode buyer = Screens.signUp(server, "c4b@example.com", "c4buyer", "SG");
        String itemId = listItem(server, seller, "Bookshelf", "80", "SGD", true, "12");
        String collectionId = collectionOf(makeOffer(buyer, itemId, "70"));

        BiddingFlowActivity sellerView = sellerFlow(seller, "c4buyer");
        click(sellerView, R.id.accept_offer_button);
        // The accept button asks for confirmation before it acts.
        confirm();
        JsonNode summary = flowOnServer(seller, collectionId).path("summary");
        assertEquals("accepted", summary.path("biddingFlowState").asText());
        assertEquals("new", summary.path("order").path("state").asText());
        assertEquals(70, summary.path("order").path("netAmount").asDouble(), 0.001);
        assertEquals(12, summary.path("order").path("shippingCost").asDouble(), 0.001);
        // The order nets the offer, not the list price: 70 + 12 shipping = 82, where the list
        // price 80 would have given 92.
        assertEquals(82, summary.path("order").path("total").asDouble(), 0.001);
        assertEquals(null, shown(sellerView, R.id.accept_offer_button));

        as(buyer);
        BiddingFlowActivity buyerView = openOrder(myOrders(1100), "@c4seller");
        // Once accepted, the buyer is offered both payment ways.
        assertNotNull(shown(buyerView, R.id.pay_online_button));
        assertNotNull(shown(buyerView, R.id.pay_handle_button));
    }

    @Test
    public void c5DeclineShowsDeclinedToTheBuyer() {
        JsonNode seller = Screens.signUp(server, "c5s@example.com", "c5seller", "SG");
        JsonNode buyer = Screens.signUp(server, "c5b@example.com", "c5buyer", "SG");
        // The shipping cost is "0", so the order would not change the total by shipping.
        String itemId = listItem(server, seller, "Guitar", "150", "SGD", true, "0");
        String collectionId = collectionOf(makeOffer(buyer, itemId, "60"));

        BiddingFlowActivity sellerView = sellerFlow(seller, "c5buyer");
        // the header names the buyer to the seller, and a tap opens the buyer's profile
        click(sellerView, R.id.item_owner_name);
        // Tapping the owner name in the header starts the profile screen for the buyer's userID.
        assertEquals(buyer.get("userID").asText(), shadowOf(sellerView).getNextStartedActivity().getStringExtra(ProfileActivity.BUNDLE_KEY_USER_ID));
        click(sellerView, R.id.decline_offer_button);
        assertEquals("declined", flowOnServer(seller, collectionId).path("summary").path("biddingFlowState").asText());
        assertEquals(null, shown(sellerView, R.id.accept_offer_button));

        as(buyer);
        // A declined offer is listed in the history tab, not the current list.
        BiddingFlowActivity buyerView = openOrder(history(myOrders(1100)), "@c5seller");
        assertTrue(texts(buyerView).toString(), texts(buyerView).toString().contains("declined"));
        assertNotNull(shown(buyerView, R.id.make_new_offer_button));
    }

    @Test
    public void c6SellerAddsOrDeclinesAShippingCostInsideTheOffer() {
        JsonNode seller = Screens.signUp(server, "c6s@example.com", "c6seller", "SG");
        JsonNode buyer = Screens.signUp(server, "c6b@example.com", "c6buyer", "SG");
        // Both items have no shipping setting, so each offer asks the seller to decide it.
        String vase = listItem(server, seller, "Glass vase", "30", "SGD", null, null);
        String rug = listItem(server, seller, "Wool rug", "90", "SGD", null, null);
        String vaseFlow = collectionOf(makeOffer(buyer, vase, "28"));
        String rugFlow = collectionOf(makeOffer(buyer, rug, "85"));

        as(seller);
        // The same buyer appears on both rows, so rows are matched by offer amount instead of
        // @name.
        BiddingFlowActivity sellerView = openOrder(myOrders(1101), "S$28");
        // Accept stays hidden until the shipping question is answered.
        assertEquals(null, shown(sellerView, R.id.accept_offer_button));
        type(sellerView, R.id.shipping_cost_input, "6");
        click(sellerView, R.id.shipping_cost_add_button);
        JsonNode item = itemOnServer(seller, vase);
        assertTrue(item.path("withShipping").asBoolean());
        assertEquals(6, item.path("shippingCost").asDouble(), 0.001);
        assertTrue(messageTypes(flowOnServer(seller, vaseFlow)).contains("shippingcostupdated"));
        click(sellerView, R.id.accept_offer_button);
        confirm();
        // 28 offered + 6 shipping = 34.
        assertEquals(34, flowOnServer(seller, vaseFlow).path("summary").path("order").path("total").asDouble(), 0.001);

        sellerView = openOrder(myOrders(1101), "S$85");
        click(sellerView, R.id.shipping_cost_cancel_button);
        confirm();
        item = itemOnServer(seller, rug);
        // The default of true makes a missing withShipping field fail this check as well.
        assertFalse(item.path("withShipping").asBoolean(true));
        assertEquals(0, item.path("shippingCost").asDouble(), 0.001);
        click(sellerView, R.id.accept_offer_button);
        confirm();
        JsonNode order = flowOnServer(seller, rugFlow).path("summary").path("order");
        // Declining shipping leaves the total at the offer, 85, with a shipping cost of 0.
        assertEquals(85, order.path("total").asDouble(), 0.001);
        assertEquals(0, order.path("shippingCost").asDouble(), 0.001);
    }

    @Test
    public void c11SellerMarksTheItemSoldThenAvailable() {
        JsonNode seller = Screens.signUp(server, "c11s@example.com", "c11seller", "SG");
        JsonNode buyer = Screens.signUp(server, "c11b@example.com", "c11buyer", "SG");
        String itemId = listItem(server, seller, "Road bike", "300", "SGD", true, "20");

        as(seller);
        ItemDetailActivity own = openItem(itemId);
        click(own, R.id.txt_mark_as_sold);
        confirm();
        // Marking sold sets the server state to 1, and the same label then reads make available.
        assertEquals(1, itemOnServer(seller, itemId).path("state").asInt());
        assertTrue(texts(own).contains(own.getString(R.string.detail_make_available)));

        as(buyer);
        ItemDetailActivity seen = openItem(itemId);
        // Other users no longer get the offer bar on a sold item.
        assertEquals(null, shown(seen, R.id.make_offer_bar));

        as(seller);
        own = openItem(itemId);
        click(own, R.id.txt_mark_as_sold);
        confirm();
        // The same control toggles the state back to 0 and the label back to mark sold.
        assertEquals(0, itemOnServer(seller, itemId).path("state").asInt());
        assertTrue(texts(own).contains(own.getString(R.string.detail_mark_sold)));

        as(buyer);
        assertNotNull(shown(openItem(itemId), R.id.make_offer_bar));
    }
    @Test
    public void c13SellerOverlayAnswersTheOfferAndRateUsRecordsTheAnswer() {
        // The seller is signed up with a city as well as a country.
        JsonNode seller = Screens.signUp(server, "c13s@example.com", "c13seller", "MY", "Kuala Lumpur");
        JsonNode buyer = Screens.signUp(server, "c13b@example.com", "c13buyer", "MY");
        String itemId = listItem(server, seller, "Table tennis set", "50", "MYR", true, "5");
        ObjectNode offer = Screens.json();
        offer.set("a", buyer);
        offer.putObject("q").put("itemID", itemId).putObject("offer").put("amount", "42").put("currency", "MYR");
        // The offer is made directly on the server, so the seller first learns of it from the
        // overlay at launch.
        String collectionId = Screens.call(server, "2/newOffer", offer).path("collectionID").asText();

        // signIn without the profile fetch of as(); the launcher is left to load the rest.
        Screens.signIn(seller);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Opens the app's launch intent as a user would; the launcher then starts the main screen.
        Activity main = next(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        assertEquals(NewMainActivity.class, main.getClass());
        // Moves the main looper ahead 11 seconds, so delayed tasks posted by the main screen run,
        // and one of them starts the seller overlay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        Screens.settle();
        Activity overlay = next(main);
        assertEquals(SellerOfferStateOverlayActivity.class, overlay.getClass());
        assertTrue(texts(overlay).toString(), texts(overlay).contains("Table tennis set"));
        assertTrue(texts(overlay).toString(), texts(overlay).toString().contains("c13buyer"));
        click(overlay, R.id.accept_offer_label);
        JsonNode summary = flowOnServer(seller, collectionId).path("summary");
        assertEquals("accepted", summary.path("biddingFlowState").asText());
        // Accepting from the overlay makes the order: 42 offered + 5 shipping = 47.
        assertEquals(47, summary.path("order").path("total").asDouble(), 0.001);
        JsonNode answer = server.recorded("overlayAnswer").get(0);
        assertEquals("sellerofferstate", answer.path("type").asText());
        assertEquals("acceptoffer", answer.path("properties").path("action").asText());

        // Two days after the app was first opened, the rate-us overlay comes with the next screen.
        PreferencesHelper.setAppLastOpenTime(app, new java.util.Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000));
        ItemDetailActivity detail = openItem(itemId);
        // The rate-us overlay is started from the next screen opened, here the item detail.
        Activity rateUs = next(detail);
        assertEquals(RateUsOverlayActivity.class, rateUs.getClass());
        click(rateUs, R.id.rate_not_now);
        JsonNode rated = server.recorded("overlayAnswer").get(1);
        assertEquals("rateus", rated.path("type").asText());
        assertEquals("notNow", rated.path("properties").path("action").asText());
    }
}
