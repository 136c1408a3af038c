/*
 * Drives the server's offer and order endpoints through direct JSON calls, with no screen, and
 * checks which caller each step accepts or refuses. The helpers build request bodies, and post
 * puts the caller's sign-in node under "a" before handing the body to Screens.call against one
 * server started for the whole class. Each test signs up its own seller and buyer, so the tests
 * share the server but no accounts. Within a test the order of calls matters, because each
 * accepted call moves the offer or order into the state the next assertion expects.
 */
package com.obvafen.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

import static com.obvafen.client.OfferJobsTest.listItem;
import static org.junit.Assert.assertEquals;

/**
 * The rules the offer and order jobs rest on, as the server keeps them: which side may take which action in
 * each offer and order state (status 2 with a reason otherwise), and the shipping cost added to the total.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferRulesTest {

    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = Screens.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Sets "a" on the body it is given, so the body is changed in place; tests that post one
     * template more than once pass a deep copy each time so the template itself never carries a
     * caller.
     */
    private static JsonNode post(String path, JsonNode auth, ObjectNode body) {
        body.set("a", auth);
        return Screens.call(server, path, body);
    }

    private static JsonNode offer(JsonNode buyer, String itemId, String amount, String currency) {
        ObjectNode body = Screens.json();
        body.putObject("q").put("itemID", itemId).putObject("offer").put("amount", amount).put("currency", currency);
        return post("2/newOffer", buyer, body);
    }

    private static JsonNode onFlow(String path, JsonNode auth, String collectionId) {
        ObjectNode body = Screens.json();
        body.putObject("q").put("collectionID", collectionId);
        return post(path, auth, body);
    }

    private static JsonNode createOrder(JsonNode auth, String collectionId) {
        ObjectNode body = Screens.json();
        body.putObject("order").put("biddingChannelID", collectionId).put("deliveryMethod", "shipping");
        return post("1/createOrder", auth, body);
    }

    /**
     * Every order call carries a tracking code and courier name, so one body shape serves the
     * ship, receive and meet-up endpoints alike.
     */
    private static JsonNode onOrder(String path, JsonNode auth, String orderId) {
        ObjectNode body = Screens.json();
        body.put("orderID", orderId).put("trackingCode", "TN1").put("courierName", "Ninja Van");
        return post(path, auth, body);
    }

    /**
     * Passes only when the status is 2 and the error text matches exactly; the whole reply is the
     * failure message, so an unexpected answer shows what came back.
     */
    private static void refused(JsonNode reply, String reason) {
        assertEquals(reply.toString(), 2, reply.path("s").asInt());
        assertEquals(reason, reply.path("errorDescription").asText());
    }

    private static void ok(JsonNode reply) {
        assertEquals(reply.toString(), 0, reply.path("s").asInt());
    }

    @Test
    public void whoMayOfferAnswerAndWithdrawInEachOfferState() {
        JsonNode seller = Screens.signUp(server, "r1s@example.com", "r1seller", "SG");
        JsonNode buyer = Screens.signUp(server, "r1b@example.com", "r1buyer", "SG");
        String itemId = listItem(server, seller, "Piano stool", "70", "SGD", true, "9");

        // The seller lists the item in SGD, so the first three offers fail on who makes them, a
        // zero amount and a currency other than the listing's; only then does a valid 60 SGD offer
        // open the collection.
        refused(offer(seller, itemId, "60", "SGD"), "You can't make an offer on your own item");
        refused(offer(buyer, itemId, "0", "SGD"), "Enter an offer above zero");
        refused(offer(buyer, itemId, "60", "MYR"), "Offers are made in SGD");
        String collectionId = offer(buyer, itemId, "60", "SGD").path("collectionID").asText();

        // While the offer is open, the buyer can neither accept nor decline it and the seller can
        // neither withdraw nor change it; the seller's change is refused with the own-item reason.
        refused(createOrder(buyer, collectionId), "This offer can't be accepted");
        refused(onFlow("2/declineOffer", buyer, collectionId), "This offer can't be declined");
        ObjectNode update = Screens.json();
        update.putObject("q").put("collectionID", collectionId).putObject("offer").put("amount", "65").put("currency", "SGD");
        refused(post("2/updateOffer", seller, update.deepCopy()), "You can't make an offer on your own item");
        refused(onFlow("3/cancelOffer", seller, collectionId), "This offer can't be withdrawn any more");

        // Once the seller declines, accepting is refused until the buyer offers again at 65, after
        // which the seller's createOrder succeeds and the amount can no longer change.
        ok(onFlow("2/declineOffer", seller, collectionId));
        refused(createOrder(seller, collectionId), "This offer can't be accepted");
        ok(post("2/updateOffer", buyer, update.deepCopy()));
        ok(createOrder(seller, collectionId));
        refused(post("2/updateOffer", buyer, update.deepCopy()), "This offer can't be changed any more");
        refused(offer(buyer, itemId, "66", "SGD"), "Your offer was already accepted");
        // The buyer may still withdraw an accepted offer whose order is unpaid, but only once.
        ok(onFlow("3/cancelOffer", buyer, collectionId));
        refused(onFlow("3/cancelOffer", buyer, collectionId), "This offer can't be withdrawn any more");
        // A text made only of spaces counts as no message.
        ObjectNode empty = Screens.json();
        empty.putObject("q").put("collectionID", collectionId).put("text", "  ");
        refused(post("2/newChatMessage", buyer, empty), "Write a message first");
    }

    @Test
    public void whoMayPayShipAndReceiveInEachOrderState() {
        JsonNode seller = Screens.signUp(server, "r2s@example.com", "r2seller", "SG");
        JsonNode buyer = Screens.signUp(server, "r2b@example.com", "r2buyer", "SG");
        String itemId = listItem(server, seller, "Rice cooker", "40", "SGD", true, "5");
        String collectionId = offer(buyer, itemId, "35", "SGD").path("collectionID").asText();
        // The order id is taken from the createOrder reply, and the order starts unpaid.
        String orderId = createOrder(seller, collectionId).path("order").path("orderID").asText();

        // Before payment, the seller's ship and the buyer's receive are refused by state, while
        // shipping as the buyer or confirming a meet-up as the seller answers "Unknown order".
        refused(onOrder("1/orderShipped", seller, orderId), "Only a paid order can be shipped");
        refused(onOrder("1/orderShipped", buyer, orderId), "Unknown order");
        refused(onOrder("1/orderReceived", buyer, orderId), "This order has not been shipped");
        refused(onOrder("1/orderMeetupConfirmed", seller, orderId), "Unknown order");

        ObjectNode paid = Screens.json();
        paid.put("orderID", orderId).put("gateway", "paypalMSDK").put("gatewayRawResponse", "{\"response\":{\"state\":\"created\",\"id\":\"P1\"}}");
        // Payment needs both a shipping address id and a gateway response in the approved state;
        // the first call lacks the address, the second has one but a created state.
        refused(post("1/orderPaid", buyer, paid.deepCopy()), "Choose a shipping address");
        ObjectNode address = Screens.json();
        address.putObject("address").put("firstName", "Wei").put("lastName", "Tan").put("address1", "8 Marina View")
                .put("city", "Singapore").put("zipCode", "018960").put("country", "SG");
        paid.put("shippingAddressID", post("1/createAddress", buyer, address).path("addressID").asText());
        refused(post("1/orderPaid", buyer, paid.deepCopy()), "The PayPal payment was not approved");
        paid.put("gatewayRawResponse", "{\"response\":{\"state\":\"approved\",\"id\":\"P1\"}}");
        ok(post("1/orderPaid", buyer, paid.deepCopy()));
        // After payment the order can't be paid again, switched to meet-up or withdrawn; it is
        // then shipped and received once each, and a second receive is refused because the order
        // is no longer shipped.
        refused(post("1/orderPaid", buyer, paid.deepCopy()), "This order is not waiting for a payment");
        refused(onOrder("1/orderMeetupConfirmed", buyer, orderId), "This order can't be changed any more");
        refused(onFlow("3/cancelOffer", buyer, collectionId), "This offer can't be withdrawn any more");

        ok(onOrder("1/orderShipped", seller, orderId));
        ok(onOrder("1/orderReceived", buyer, orderId));
        refused(onOrder("1/orderReceived", buyer, orderId), "This order has not been shipped");
    }

    @Test
    public void theShippingCostIsAddedToTheTotalOnlyWhenTheItemShips() {
        JsonNode seller = Screens.signUp(server, "r3s@example.com", "r3seller", "MY");
        JsonNode buyer = Screens.signUp(server, "r3b@example.com", "r3buyer", "MY");
        String shipped = listItem(server, seller, "Shoe rack", "50", "MYR", true, "7.50");
        String pickUp = listItem(server, seller, "Sofa", "300", "MYR", false, "40");

        // The shipped item costs 7.50 to ship, so the 45 MYR offer gives a total of 45 + 7.5 =
        // 52.5.
        JsonNode order = createOrder(seller, offer(buyer, shipped, "45", "MYR").path("collectionID").asText()).path("order");
        assertEquals(45, order.path("netAmount").asDouble(), 0.001);
        assertEquals(7.5, order.path("shippingCost").asDouble(), 0.001);
        assertEquals(52.5, order.path("total").asDouble(), 0.001);

        // The pick-up item carries 40 as its shipping figure, yet its order has no shipping cost
        // and the total stays at the offer of 280.
        order = createOrder(seller, offer(buyer, pickUp, "280", "MYR").path("collectionID").asText()).path("order");
        assertEquals(0, order.path("shippingCost").asDouble(), 0.001);
        assertEquals(280, order.path("total").asDouble(), 0.001);

        String lamp = listItem(server, seller, "Floor lamp", "60", "MYR", true, "12");
        ObjectNode instant = Screens.json();
        instant.put("itemID", lamp);
        // The instant offer's total is the listed 60 plus the shipping cost of 12, that is 72.
        JsonNode summary = post("1/instantOffer", buyer, instant).path("biddingSummary");
        assertEquals(72, summary.path("order").path("total").asDouble(), 0.001);
        ObjectNode instantOnPickUp = Screens.json();
        // An item listed without shipping can't be bought instantly.
        instantOnPickUp.put("itemID", listItem(server, seller, "Armchair", "90", "MYR", false, "0"));
        refused(post("1/instantOffer", buyer, instantOnPickUp), "This item can't be bought instantly");
    }
}
