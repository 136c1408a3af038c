/*
 * Runs the buyer's and seller's order screens under Robolectric against a server started once for
 * the class, creating offers and orders through direct server calls and then driving the
 * activities with clicks and typed text. Each test starts a fresh process, signs up its own pair
 * of accounts and signs one in with as before opening My purchases (1100) or My sales (1101).
 * Activities started for a result are answered with returnResult or a shadow's receiveResult, and
 * Screens.settle runs pending work before flowOnServer reads the server's view of the order.
 */
package com.obvafen.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvafen.client.activity.bidding.BiddingFlowActivity;
import com.obvafen.client.activity.bidding.MyOrdersActivity;
import com.obvafen.client.activity.payments.AddShippingAddressActivity;
import com.obvafen.client.activity.payments.CheckoutActivity;
import com.obvafen.client.tool.payments.PaymentProcessingManager;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.List;

import server.ReplacementServer;

import static com.obvafen.client.OfferJobsTest.as;
import static com.obvafen.client.OfferJobsTest.click;
import static com.obvafen.client.OfferJobsTest.flowOnServer;
import static com.obvafen.client.OfferJobsTest.listItem;
import static com.obvafen.client.OfferJobsTest.messageTypes;
import static com.obvafen.client.OfferJobsTest.myOrders;
import static com.obvafen.client.OfferJobsTest.openOrder;
import static com.obvafen.client.OfferJobsTest.shown;
import static com.obvafen.client.OfferJobsTest.texts;
import static com.obvafen.client.OfferJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C7–C10 and C12: checkout, meet-up, shipped and received, my purchases and my sales. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = Screens.startServer();
        // The server is handed to OfferJobsTest.use before any test and cleared before it stops,
        // because the helpers imported from that class are called here without a server argument.
        OfferJobsTest.use(server);
    }

    @AfterClass
    public static void stopServer() {
        OfferJobsTest.use(null);
        server.stop();
    }

    @Before
    public void newProcess() {
        Screens.freshProcess();
    }

    /** An offer and the order its acceptance made, through the server's calls; answers the collection id. */
    static String acceptedOffer(ReplacementServer server, JsonNode seller, JsonNode buyer, String itemId, String amount, String currency) {
        // Creates the order with shipping as its delivery method and asserts only that this call
        // succeeded; the returned collection id is what flowOnServer and pay take later.
        ObjectNode offer = Screens.json();
        offer.set("a", buyer);
        offer.putObject("q").put("itemID", itemId).putObject("offer").put("amount", amount).put("currency", currency);
        String collectionId = Screens.call(server, "2/newOffer", offer).path("collectionID").asText();
        ObjectNode order = Screens.json();
        order.set("a", seller);
        order.putObject("order").put("biddingChannelID", collectionId).put("deliveryMethod", "shipping");
        JsonNode reply = Screens.call(server, "1/createOrder", order);
        assertEquals(reply.toString(), 0, reply.path("s").asInt());
        return collectionId;
    }

    /** Finishes the started activity and hands what it set back to the one that started it, as Android does. */
    static void returnResult(Activity from, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // The started activity must already be finishing, having set its result; its own intent
        // goes back as the request so the caller sees the reply to what it started.
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        Screens.settle();
    }

    /** What the PayPal SDK's PaymentActivity hands back after a payment in the given state. */
    static Intent paypalResult(String state, String paymentId) throws Exception {
        // The constructors are reached with getDeclaredConstructor and setAccessible, so they are
        // called whatever their visibility. Only the state and payment id vary: the payment is
        // always 100 MYR, and the transaction id is "TX" plus the payment id, for example
        // "TXPAY-1".
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        PayPalPayment payment = new PayPalPayment(new BigDecimal("100"), "MYR", "item", PayPalPayment.PAYMENT_INTENT_SALE);
        PaymentConfirmation confirm = confirmation.newInstance("mock", payment,
                proof.newInstance(state, paymentId, "2016-03-01T10:20:30Z", "sale", "TX" + paymentId));
        Intent data = new Intent();
        // The cast selects the Parcelable overload of putExtra.
        data.putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, (Parcelable) confirm);
        return data;
    }

    @Test
    public void c7CheckoutWithAShippingAddressAndAPayment() throws Exception {
        JsonNode seller = Screens.signUp(server, "c7s@example.com", "c7seller", "MY");
        JsonNode buyer = Screens.signUp(server, "c7b@example.com", "c7buyer", "MY");
        String itemId = listItem(server, seller, "Study lamp", "100", "MYR", true, "10");
        // A 90 MYR offer on an item listed at 100 MYR with 10 MYR shipping.
        String collectionId = acceptedOffer(server, seller, buyer, itemId, "90", "MYR");

        as(buyer);
        BiddingFlowActivity flow = openOrder(myOrders(1100), "@c7seller");
        click(flow, R.id.pay_online_button);
        CheckoutActivity checkout = OfferJobsTest.next(flow);
        // The checkout shows the offer, the shipping cost and their sum: RM90.00 + RM10.00 =
        // RM100.00.
        assertTrue(texts(checkout).toString(), texts(checkout).containsAll(List.of("RM90.00", "RM10.00", "RM100.00")));

        ListView addresses = (ListView) checkout.findViewById(R.id.shipping_address_list);
        // For this buyer the first row of the address list opens the add-address form.
        addresses.performItemClick(addresses.getAdapter().getView(0, null, addresses), 0, 0);
        AddShippingAddressActivity form = OfferJobsTest.next(checkout);
        type(form, R.id.first_name_edit, "Siti");
        type(form, R.id.last_name_edit, "Aminah");
        type(form, R.id.house_edit, "12 Jalan Ampang");
        type(form, R.id.street_edit, "Block B");
        type(form, R.id.postcode_edit, "50450");
        type(form, R.id.city_edit, "Kuala Lumpur");
        type(form, R.id.mobile_phone_edit, "+60123456789");
        click(form, R.id.done_button);
        // Once the form's result reaches checkout, the server's order holds the new address and
        // checkout displays it.
        returnResult(checkout, form);
        JsonNode order = flowOnServer(buyer, collectionId).path("summary").path("order");
        assertEquals("Kuala Lumpur", order.path("shippingAddress").path("city").asText());
        assertTrue(texts(checkout).toString(), texts(checkout).toString().contains("Jalan Ampang"));

        // MOLPay: its stand-in takes no payment, so no orderPaid is sent and the order stays unpaid.
        pick(checkout, "Online banking");
        click(checkout, R.id.btn_next);
        Activity molpay = OfferJobsTest.next(checkout);
        returnResult(checkout, molpay);
        // Checkout stays open after this return, unlike after the PayPal answer below, and the
        // server order is still new.
        assertFalse(checkout.isFinishing());
        assertEquals("new", flowOnServer(buyer, collectionId).path("summary").path("order").path("state").asText());

        // PayPal answering a payment that is not approved: orderPaid is refused and queued for a retry.
        pick(checkout, "PayPal");
        click(checkout, R.id.btn_next);
        ShadowActivity.IntentForResult paypal = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), paypal.intent.getComponent().getClassName());
        shadowOf(checkout).receiveResult(paypal.intent, Activity.RESULT_OK, paypalResult("created", "PAY-1"));
        Screens.settle();
        // The id comes from the order read after the address was saved; it is the id the payment
        // manager keeps for a later retry.
        String orderId = order.path("orderID").asText();
        assertTrue(PaymentProcessingManager.getInstance(checkout).hasOrderForPostProcess(orderId));
        assertEquals("new", flowOnServer(buyer, collectionId).path("summary").path("order").path("state").asText());
        assertTrue(checkout.isFinishing());

        // A second purchase, which the test pays: the order turns paid.
        String desk = listItem(server, seller, "Writing desk", "200", "MYR", true, "15");
        String deskFlow = acceptedOffer(server, seller, buyer, desk, "180", "MYR");
        // Both orders have the same seller, so this row is picked by its amount rather than the
        // seller's handle.
        flow = openOrder(myOrders(1100), "RM180");
        click(flow, R.id.pay_online_button);
        checkout = OfferJobsTest.next(flow);
        // The address saved during the first purchase is offered again.
        assertTrue(texts(checkout).toString(), texts(checkout).toString().contains("Jalan Ampang"));
        pick(checkout, "PayPal");
        click(checkout, R.id.btn_next);
        paypal = shadowOf(checkout).getNextStartedActivityForResult();
        shadowOf(checkout).receiveResult(paypal.intent, Activity.RESULT_OK, paypalResult("approved", "PAY-2"));
        Screens.settle();
        // Checkout's result goes back to the order screen, which then hides its pay button; the
        // server reports the order paid, for 195, with a paymentpaid message.
        returnResult(flow, checkout);
        JsonNode paid = flowOnServer(buyer, deskFlow);
        assertEquals("paid", paid.path("summary").path("order").path("state").asText());
        assertEquals(195, paid.path("summary").path("order").path("total").asDouble(), 0.001);
        assertTrue(messageTypes(paid).contains("paymentpaid"));
        assertNull(shown(flow, R.id.pay_online_button));
    }

    /** Pays an order as the payment SDK's approval and the client's 1/orderPaid would: only tests do this. */
    static void pay(ReplacementServer server, JsonNode buyer, String collectionId) {
        // Reads the order id from the server's flow, creates a new address for the buyer on each
        // call and posts an approved PayPal response against that order.
        JsonNode order = flowOnServer(buyer, collectionId).path("summary").path("order");
        ObjectNode address = Screens.json();
        address.set("a", buyer);
        address.putObject("address").put("firstName", "Ana").put("lastName", "Lim").put("address1", "3 Orchard Road")
                .put("city", "Singapore").put("zipCode", "238823").put("country", "SG");
        String addressId = Screens.call(server, "1/createAddress", address).path("addressID").asText();
        ObjectNode paid = Screens.json();
        paid.set("a", buyer);
        paid.put("orderID", order.path("orderID").asText()).put("shippingAddressID", addressId).put("gateway", "paypalMSDK")
                .put("gatewayRawResponse", "{\"response\":{\"state\":\"approved\",\"id\":\"PAY-T\"}}");
        assertEquals(0, Screens.call(server, "1/orderPaid", paid).path("s").asInt());
    }

    @Test
    public void c8BuyerChoosesMeetUp() {
        JsonNode seller = Screens.signUp(server, "c8s@example.com", "c8seller", "SG");
        JsonNode buyer = Screens.signUp(server, "c8b@example.com", "c8buyer", "SG");
        String itemId = listItem(server, seller, "Camping tent", "60", "SGD", true, "8");
        String collectionId = acceptedOffer(server, seller, buyer, itemId, "55", "SGD");

        as(buyer);
        BiddingFlowActivity flow = openOrder(myOrders(1100), "@c8seller");
        // For this SGD order the pay-online button only shows a coming-soon dialog and starts no
        // activity; the other button confirms a meet-up instead.
        click(flow, R.id.pay_online_button);
        assertEquals("Online payment is coming soon!", shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        assertNull(shadowOf(flow).getNextStartedActivity());
        click(flow, R.id.pay_handle_button);
        JsonNode onServer = flowOnServer(buyer, collectionId);
        // Confirming the meet-up changes the delivery method from shipping to meetup, adds a
        // meetupconfirmed message and swaps the button for rating.
        assertEquals("meetup_confirmed", onServer.path("summary").path("order").path("state").asText());
        assertEquals("meetup", onServer.path("summary").path("order").path("deliveryMethod").asText());
        assertTrue(messageTypes(onServer).contains("meetupconfirmed"));
        assertNull(shown(flow, R.id.pay_handle_button));
        assertNotNull(shown(flow, R.id.rate_button));
    }

    @Test
    public void c9c10SellerShipsAndBuyerReceives() {
        JsonNode seller = Screens.signUp(server, "c9s@example.com", "c9seller", "SG");
        JsonNode buyer = Screens.signUp(server, "c9b@example.com", "c9buyer", "SG");
        String itemId = listItem(server, seller, "Coffee grinder", "45", "SGD", true, "6");
        String collectionId = acceptedOffer(server, seller, buyer, itemId, "40", "SGD");
        // The order is paid first, because shipping is refused on an unpaid order.
        pay(server, buyer, collectionId);

        as(seller);
        BiddingFlowActivity sellerView = openOrder(myOrders(1101), "@c9buyer");
        // With both fields empty the confirm button only shows the empty-tracking toast.
        click(sellerView, R.id.courier_details_confirm_button);
        assertEquals(sellerView.getString(R.string.bidding_activity_error_empty_tracking), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(sellerView, R.id.courier_name_inpput, "SingPost");
        type(sellerView, R.id.tracking_number_inpput, "RR123456789SG");
        click(sellerView, R.id.courier_details_confirm_button);
        // The typed courier and tracking number reach the server as courierName and trackingCode.
        JsonNode order = flowOnServer(seller, collectionId).path("summary").path("order");
        assertEquals("shipped", order.path("state").asText());
        assertEquals("SingPost", order.path("courierName").asText());
        assertEquals("RR123456789SG", order.path("trackingCode").asText());
        assertTrue(texts(sellerView).toString(), texts(sellerView).contains("RR123456789SG"));
        assertNull(shown(sellerView, R.id.courier_details_confirm_button));

        as(buyer);
        // The buyer sees the courier, marks the item received, and rating then replaces the
        // receive button.
        BiddingFlowActivity buyerView = openOrder(myOrders(1100), "@c9seller");
        assertTrue(texts(buyerView).contains("SingPost"));
        click(buyerView, R.id.receive_item_button);
        assertEquals("received", flowOnServer(buyer, collectionId).path("summary").path("order").path("state").asText());
        assertNull(shown(buyerView, R.id.receive_item_button));
        assertNotNull(shown(buyerView, R.id.rate_button));

        as(seller);
        // After receipt the order is found under the seller's history tab.
        sellerView = openOrder(OfferJobsTest.history(myOrders(1101)), "@c9buyer");
        assertTrue(messageTypes(flowOnServer(seller, collectionId)).contains("received"));
        assertNull(shown(sellerView, R.id.receive_item_button));
    }

    @Test
    public void c12MyPurchasesAndMySalesListActiveAndPastOffersByPages() {
        JsonNode seller = Screens.signUp(server, "c12s@example.com", "c12seller", "SG");
        JsonNode buyer = Screens.signUp(server, "c12b@example.com", "c12buyer", "SG");
        // Thirty-two items priced 10 + k receive offers of 5 + k, so amounts run from S$6 to S$37;
        // only the first offer, S$6, is declined, leaving 31 active.
        for (int k = 1; k <= 32; k++) {
            String itemId = listItem(server, seller, "Poster " + k, String.valueOf(10 + k), "SGD", true, "1");
            ObjectNode offer = Screens.json();
            offer.set("a", buyer);
            offer.putObject("q").put("itemID", itemId).putObject("offer").put("amount", String.valueOf(5 + k)).put("currency", "SGD");
            String collectionId = Screens.call(server, "2/newOffer", offer).path("collectionID").asText();
            if (k == 1) {
                ObjectNode decline = Screens.json();
                decline.set("a", seller);
                decline.putObject("q").put("collectionID", collectionId);
                Screens.call(server, "2/declineOffer", decline);
            }
        }

        as(buyer);
        MyOrdersActivity purchases = myOrders(1100);
        ListView active = OfferJobsTest.visibleList(purchases);
        // The first page holds 30 of the 31 active offers: S$37 (k = 32) is shown but S$7 (k = 2)
        // is not.
        assertEquals(30, active.getAdapter().getCount());
        assertTrue(texts(purchases).toString(), texts(purchases).toString().contains("S$37"));
        assertFalse(texts(purchases).toString().contains("S$7"));
        // Selecting the last loaded row and letting the looper run 100 ms loads the next page,
        // which adds the one remaining offer for a count of 31.
        active.setSelection(29);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Screens.settle();
        assertEquals(31, active.getAdapter().getCount());
        assertTrue(texts(purchases).toString().contains("S$7"));
        // The declined S$6 offer is the only row in the history tab.
        OfferJobsTest.history(purchases);
        ListView history = OfferJobsTest.visibleList(purchases);
        assertEquals(1, history.getAdapter().getCount());
        assertTrue(OfferJobsTest.textsOf(history.getAdapter().getView(0, null, history)).toString().contains("S$6"));

        as(seller);
        // The seller's list is titled with the My sales string and shows the first 30 offers with
        // the buyer's handle.
        MyOrdersActivity sales = myOrders(1101);
        assertEquals(sales.getString(R.string.left_menu_item_my_sales), sales.getTitle().toString());
        assertEquals(30, OfferJobsTest.visibleList(sales).getAdapter().getCount());
        assertTrue(texts(sales).toString().contains("S$37"));
        assertTrue(texts(sales).toString().contains("@c12buyer"));
    }

    /** Picks the payment option row that shows the label. */
    static void pick(CheckoutActivity checkout, String label) {
        // Collects every view with the payment_option id under the window and clicks the first
        // whose texts contain the label, then settles; if none matches, the failure lists all the
        // screen's texts.
        List<android.view.View> rows = new java.util.ArrayList<>();
        OfferJobsTest.find(checkout.getWindow().getDecorView(), R.id.payment_option, rows);
        for (android.view.View row : rows) {
            if (OfferJobsTest.textsOf(row).contains(label)) {
                row.performClick();
                Screens.settle();
                return;
            }
        }
        throw new AssertionError("no payment option " + label + " in " + texts(checkout));
    }
}
