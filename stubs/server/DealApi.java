// Part of the replacement backend (stubs/server): a stand-in for the marketplace's server, which can't be had here.
// It answers the calls of shared docs/API.md on loopback from in-memory state; see ReplacementServer.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import server.ReplacementServer.ApiError;
import server.ReplacementServer.Handler;
import server.ReplacementServer.Request;
import server.Store.Flow;
import server.Store.Item;
import server.Store.Order;
import server.Store.Rating;
import server.Store.User;

/**
 * Offers and their chat, orders and payment, addresses, balance and payouts, ratings, overlays.
 * An order turns paid only through 1/orderPaid with what the payment SDK returned.
 */
final class DealApi {

    private static final List<String> RATEABLE = List.of("meetup_confirmed", "received", "completed");

    void register(Map<String, Handler> routes) {
        routes.put("2/newOffer", this::newOffer);
        routes.put("2/updateOffer", this::updateOffer);
        routes.put("3/cancelOffer", this::cancelOffer);
        routes.put("2/declineOffer", this::declineOffer);
        routes.put("1/instantOffer", this::instantOffer);
        routes.put("2/biddingFlow", this::biddingFlow);
        routes.put("2/newChatMessage", this::chat);
        routes.put("1/myOffers", this::myOffers);
        routes.put("1/createOrder", this::createOrder);
        routes.put("1/updateOrder", this::updateOrder);
        routes.put("1/orderShipped", this::shipped);
        routes.put("1/orderReceived", this::received);
        routes.put("1/orderMeetupConfirmed", this::meetup);
        routes.put("1/orderPaid", this::paid);
        routes.put("1/orderConvertedTotal", this::convertedTotal);
        routes.put("1/addresses", this::addresses);
        routes.put("1/createAddress", r -> saveAddress(r, true));
        routes.put("1/updateAddress", r -> saveAddress(r, false));
        routes.put("1/paypalAccountDetails", this::paypalDetails);
        routes.put("1/molpayAccountDetails", this::molpayDetails);
        routes.put("1/accountBalance", this::balance);
        routes.put("1/paypalPaymentProfile", r -> profile(r, r.user().paypalProfile));
        routes.put("1/bankPaymentProfile", r -> profile(r, r.user().bankProfile));
        routes.put("1/createPaypalPaymentProfile", this::createPaypalProfile);
        routes.put("1/createBankPaymentProfile", this::createBankProfile);
        routes.put("1/createPayout", this::createPayout);
        routes.put("3/itemsRequiringRating", this::itemsRequiringRating);
        routes.put("3/leaveRating", this::leaveRating);
        routes.put("2/ratings", this::ratings);
        routes.put("1/overlays", this::overlays);
        routes.put("1/overlay", this::overlay);
        routes.put("1/updateOverlay", this::updateOverlay);
    }

    // ---- offers ----

    private static ObjectNode dealProps(Store s, Flow f) {
        ObjectNode props = Json.obj();
        props.put("collectionID", f.id);
        props.put("itemID", f.itemId);
        props.put("buyerID", f.buyerId);
        props.set("itemMeta", s.itemMeta(s.items.get(f.itemId), null));
        if (f.offer != null) {
            props.put("amount", Json.amount(f.offer));
            props.put("currency", f.offer.path("currency").asText());
        }
        return props;
    }

    private static void tell(Store s, Flow f, User from, String type, String text) {
        User to = s.users.get(from.id.equals(f.buyerId) ? f.sellerId : f.buyerId);
        s.alert(to, type, from, text, dealProps(s, f));
    }

    private Flow flow(Request r, String collectionId) throws ApiError {
        User u = r.user();
        Flow f = collectionId == null ? null : r.store.flows.get(collectionId);
        if (f == null || !(u.id.equals(f.buyerId) || u.id.equals(f.sellerId))) {
            throw ApiError.bad("Unknown offer");
        }
        return f;
    }

    private static ObjectNode offerPrice(Item i, JsonNode offer) throws ApiError {
        ObjectNode price = Json.price(offer);
        if (price == null || Json.amount(price).signum() <= 0) {
            throw ApiError.bad("Enter an offer above zero");
        }
        if (!price.path("currency").asText().equals(i.price.path("currency").asText())) {
            throw ApiError.bad("Offers are made in " + i.price.path("currency").asText());
        }
        return price;
    }

    private Flow startFlow(Store s, Item i, User buyer, ObjectNode offer) {
        Flow f = new Flow();
        f.id = s.newId();
        f.itemId = i.id;
        f.buyerId = buyer.id;
        f.sellerId = i.sellerId;
        f.offer = offer;
        s.flows.put(f.id, f);
        s.addMessage(f, "offermade", buyer, offer);
        return f;
    }

    private Item dealItem(Request r, String itemId, User buyer) throws ApiError {
        Item i = r.item(itemId);
        if (i.sellerId.equals(buyer.id)) {
            throw ApiError.bad("You can't make an offer on your own item");
        }
        if (i.state != Store.ITEM_AVAILABLE) {
            throw ApiError.bad("This item is sold");
        }
        return i;
    }

    private ObjectNode newOffer(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        Item i = dealItem(r, Json.str(r.q(), "itemID"), u);
        ObjectNode offer = offerPrice(i, r.q().get("offer"));
        Flow f = s.openFlowOf(i.id, u.id);
        if (f != null && "accepted".equals(f.state)) {
            throw ApiError.bad("Your offer was already accepted");
        }
        if (f == null) {
            f = startFlow(s, i, u, offer);
        } else {
            f.offer = offer;
            f.state = "open";
            s.addMessage(f, "offerupdated", u, offer);
        }
        tell(s, f, u, "offermade", u.username + " offered " + offer.path("currency").asText() + " " + offer.path("amount").asText() + " for " + i.name);
        ObjectNode reply = Json.obj();
        reply.put("collectionID", f.id);
        return reply;
    }

    private ObjectNode updateOffer(Request r) throws ApiError {
        User u = r.user();
        Flow f = flow(r, Json.str(r.q(), "collectionID"));
        Item i = dealItem(r, f.itemId, u);
        if (!u.id.equals(f.buyerId) || !("open".equals(f.state) || "declined".equals(f.state))) {
            throw ApiError.bad("This offer can't be changed any more");
        }
        f.offer = offerPrice(i, r.q().get("offer"));
        f.state = "open";
        r.store.addMessage(f, "offerupdated", u, f.offer);
        tell(r.store, f, u, "offerupdated", u.username + " changed the offer for " + i.name);
        return null;
    }

    private ObjectNode cancelOffer(Request r) throws ApiError {
        User u = r.user();
        Flow f = flow(r, Json.str(r.q(), "collectionID"));
        Order o = f.orderId == null ? null : r.store.orders.get(f.orderId);
        if (!u.id.equals(f.buyerId) || "closed".equals(f.state) || (o != null && !"new".equals(o.state))) {
            throw ApiError.bad("This offer can't be withdrawn any more");
        }
        if (o != null) {
            o.state = "canceled";
            r.store.addMessage(f, "ordercancelled", u, null);
        }
        f.state = "closed";
        r.store.addMessage(f, "offercancelled", u, null);
        tell(r.store, f, u, "offercancelled", u.username + " withdrew the offer for " + r.store.items.get(f.itemId).name);
        return null;
    }

    private void decline(Store s, Flow f, User seller) throws ApiError {
        if (!seller.id.equals(f.sellerId) || !"open".equals(f.state)) {
            throw ApiError.bad("This offer can't be declined");
        }
        f.state = "declined";
        s.addMessage(f, "offerdeclined", seller, null);
        tell(s, f, seller, "offerdeclined", seller.username + " declined your offer for " + s.items.get(f.itemId).name);
    }

    private ObjectNode declineOffer(Request r) throws ApiError {
        decline(r.store, flow(r, Json.str(r.q(), "collectionID")), r.user());
        return null;
    }

    private Order accept(Store s, Flow f, User seller, String deliveryMethod) throws ApiError {
        Item i = s.items.get(f.itemId);
        if (!seller.id.equals(f.sellerId) || !"open".equals(f.state) || i.state != Store.ITEM_AVAILABLE) {
            throw ApiError.bad("This offer can't be accepted");
        }
        Order o = new Order();
        o.id = s.newId();
        o.number = "OB" + o.id;
        o.flowId = f.id;
        o.itemId = i.id;
        o.buyerId = f.buyerId;
        o.sellerId = f.sellerId;
        o.currency = f.offer.path("currency").asText();
        o.netAmount = Json.amount(f.offer);
        o.shippingCost = i.withShipping ? i.shippingCost : BigDecimal.ZERO;
        o.total = o.netAmount.add(o.shippingCost);
        o.deliveryMethod = deliveryMethod == null ? "shipping" : deliveryMethod;
        o.createdAt = System.currentTimeMillis();
        s.orders.put(o.id, o);
        f.orderId = o.id;
        f.state = "accepted";
        s.addMessage(f, "offeraccepted", seller, null);
        tell(s, f, seller, "offeraccepted", seller.username + " accepted your offer for " + i.name);
        return o;
    }

    private ObjectNode instantOffer(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        Item i = dealItem(r, r.str("itemID"), u);
        if (!s.instaBuy(i)) {
            throw ApiError.bad("This item can't be bought instantly");
        }
        Flow f = s.openFlowOf(i.id, u.id);
        if (f == null) {
            f = startFlow(s, i, u, i.price.deepCopy());
        } else if (f.orderId == null) {
            f.offer = i.price.deepCopy();
            f.state = "open";
            s.addMessage(f, "offerupdated", u, f.offer);
        }
        if (f.orderId == null) {
            accept(s, f, s.users.get(i.sellerId), "shipping");
        }
        ObjectNode reply = Json.obj();
        reply.set("biddingSummary", s.biddingSummary(f, u));
        return reply;
    }

    private ObjectNode biddingFlow(Request r) throws ApiError {
        User u = r.user();
        Flow f = flow(r, Json.str(r.q(), "collectionID"));
        ObjectNode reply = Json.obj();
        reply.set("summary", r.store.biddingSummary(f, u));
        reply.set("collection", r.store.collection(f, u));
        for (Store.Msg m : f.messages) {
            m.readBy.add(u.id);
        }
        return reply;
    }

    private ObjectNode chat(Request r) throws ApiError {
        User u = r.user();
        Flow f = flow(r, Json.str(r.q(), "collectionID"));
        String text = Json.str(r.q(), "text");
        if (text == null || text.trim().isEmpty()) {
            throw ApiError.bad("Write a message first");
        }
        Store.Msg m = r.store.addMessage(f, "text", u, Json.MAPPER.getNodeFactory().textNode(text.trim()));
        tell(r.store, f, u, "text", u.username + ": " + text.trim());
        ObjectNode reply = Json.obj();
        reply.put("messageID", m.id);
        return reply;
    }

    private static boolean finished(Store s, Flow f) {
        if ("declined".equals(f.state) || "closed".equals(f.state)) {
            return true;
        }
        Order o = f.orderId == null ? null : s.orders.get(f.orderId);
        return o != null && (o.state.equals("received") || o.state.equals("completed") || o.state.equals("canceled"));
    }

    private ObjectNode myOffers(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        JsonNode q = r.q();
        String perspective = r.need(q, "perspective");
        boolean history = "history".equals(Json.str(q, "offerState"));
        List<String> items = Json.strings(q, "items");
        List<Flow> list = new ArrayList<>();
        for (Flow f : s.flows.values()) {
            boolean mine = "seller".equals(perspective) ? u.id.equals(f.sellerId) : u.id.equals(f.buyerId);
            if (mine && finished(s, f) == history && (items.isEmpty() || items.contains(f.itemId))) {
                list.add(f);
            }
        }
        list.sort(Comparator.comparingLong((Flow f) -> f.updatedAt).thenComparing(f -> Long.parseLong(f.id)).reversed());
        ObjectNode reply = Json.obj();
        ArrayNode bids = reply.putArray("bids");
        for (Flow f : Store.page(list, r.body.path("r"), 30)) {
            bids.add(s.biddingSummary(f, u));
        }
        return reply;
    }

    // ---- orders ----

    private ObjectNode createOrder(Request r) throws ApiError {
        User u = r.user();
        JsonNode order = r.body.path("order");
        Flow f = flow(r, Json.str(order, "biddingChannelID"));
        Order o = accept(r.store, f, u, Json.str(order, "deliveryMethod"));
        ObjectNode reply = Json.obj();
        reply.set("order", r.store.order(o, u));
        return reply;
    }

    private Order order(Request r, String orderId, boolean buyer) throws ApiError {
        User u = r.user();
        Order o = orderId == null ? null : r.store.orders.get(orderId);
        if (o == null || !(buyer ? o.buyerId : o.sellerId).equals(u.id)) {
            throw ApiError.bad("Unknown order");
        }
        return o;
    }

    private ObjectNode orderReply(Request r, Order o) throws ApiError {
        ObjectNode reply = Json.obj();
        reply.set("order", r.store.order(o, r.user()));
        return reply;
    }

    private ObjectNode updateOrder(Request r) throws ApiError {
        JsonNode order = r.body.path("order");
        Order o = order(r, Json.str(order, "orderID"), true);
        String addressId = r.need(order, "shippingAddressID");
        if (!r.user().addresses.containsKey(addressId)) {
            throw ApiError.bad("Unknown address");
        }
        if (!"new".equals(o.state)) {
            throw ApiError.bad("This order can't be changed any more");
        }
        o.shippingAddressId = addressId;
        return null;
    }

    private ObjectNode shipped(Request r) throws ApiError {
        User u = r.user();
        Order o = order(r, r.str("orderID"), false);
        String tracking = r.need(r.body, "trackingCode");
        String courier = r.need(r.body, "courierName");
        if (!"paid".equals(o.state)) {
            throw ApiError.bad("Only a paid order can be shipped");
        }
        o.state = "shipped";
        o.trackingCode = tracking;
        o.courierName = courier;
        o.shippedAt = System.currentTimeMillis();
        ObjectNode payload = Json.obj();
        payload.put("courierName", courier);
        payload.put("trackingCode", tracking);
        Flow f = r.store.flows.get(o.flowId);
        r.store.addMessage(f, "shipped", u, payload);
        tell(r.store, f, u, "shipped", u.username + " shipped your order " + o.number);
        return orderReply(r, o);
    }

    private ObjectNode received(Request r) throws ApiError {
        User u = r.user();
        Order o = order(r, r.str("orderID"), true);
        if (!"shipped".equals(o.state) && !"paid".equals(o.state)) {
            throw ApiError.bad("This order has not been shipped");
        }
        o.state = "received";
        Flow f = r.store.flows.get(o.flowId);
        r.store.addMessage(f, "received", u, null);
        r.store.addMessage(f, "buyerfeedbackreminder", u, null);
        r.store.addMessage(f, "sellerfeedbackreminder", r.store.users.get(o.sellerId), null);
        tell(r.store, f, u, "received", u.username + " received the order " + o.number);
        return orderReply(r, o);
    }

    private ObjectNode meetup(Request r) throws ApiError {
        User u = r.user();
        Order o = order(r, r.str("orderID"), true);
        if (!"new".equals(o.state)) {
            throw ApiError.bad("This order can't be changed any more");
        }
        o.state = "meetup_confirmed";
        o.deliveryMethod = "meetup";
        Flow f = r.store.flows.get(o.flowId);
        r.store.addMessage(f, "meetupconfirmed", u, null);
        tell(r.store, f, u, "meetupconfirmed", u.username + " will meet up for " + r.store.items.get(o.itemId).name);
        return orderReply(r, o);
    }

    private ObjectNode paid(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        Order o = order(r, r.str("orderID"), true);
        if (!"new".equals(o.state)) {
            throw ApiError.bad("This order is not waiting for a payment");
        }
        String addressId = r.str("shippingAddressID");
        if (addressId != null && !u.addresses.containsKey(addressId)) {
            throw ApiError.bad("Unknown address");
        }
        if ("shipping".equals(o.deliveryMethod) && addressId == null && o.shippingAddressId == null) {
            throw ApiError.bad("Choose a shipping address");
        }
        String gateway = r.need(r.body, "gateway");
        JsonNode raw = Json.parse(r.need(r.body, "gatewayRawResponse"));
        if (raw == null) {
            throw ApiError.bad("The payment answer is not readable");
        }
        Flow f = s.flows.get(o.flowId);
        String transaction;
        if (gateway.equals("paypalMSDK")) {
            JsonNode response = raw.path("response");
            if (!"approved".equals(response.path("state").asText())) {
                throw ApiError.bad("The PayPal payment was not approved");
            }
            transaction = response.path("id").asText();
        } else if (gateway.equals("molpay")) {
            String status = raw.path("status_code").asText();
            transaction = raw.path("txn_ID").asText(raw.path("tranID").asText());
            if (status.equals("22")) {
                o.paymentStatus = "pending";
                o.gateway = gateway;
                o.transactionId = transaction;
                ObjectNode payload = Json.obj();
                payload.put("transactionID", transaction);
                payload.put("verificationCode", raw.path("verification_code").asText(transaction));
                s.addMessage(f, "paymentwaitingcash", u, payload);
                return null;
            }
            if (!status.equals("00")) {
                throw ApiError.bad("The MOLPay payment did not go through");
            }
        } else {
            throw ApiError.bad("Unknown payment gateway " + gateway);
        }
        if (addressId != null) {
            o.shippingAddressId = addressId;
        }
        o.state = "paid";
        o.paymentStatus = "paid";
        o.gateway = gateway;
        o.transactionId = transaction;
        ObjectNode payload = Json.obj();
        payload.put("amount", o.total);
        payload.put("currency", o.currency);
        payload.put("paymentGateway", gateway);
        payload.put("transactionID", transaction);
        if (o.shippingAddressId != null) {
            payload.set("shippingAddress", u.addresses.get(o.shippingAddressId));
        }
        s.addMessage(f, "paymentpaid", u, payload);
        ObjectNode balance = Json.obj();
        balance.put("amount", o.netAmount);
        balance.put("currency", o.currency);
        s.addMessage(f, "balanceupdated", s.users.get(o.sellerId), balance);
        tell(s, f, u, "paymentpaid", u.username + " paid " + o.currency + " " + o.total + " for order " + o.number);
        return null;
    }

    private ObjectNode convertedTotal(Request r) throws ApiError {
        User u = r.user();
        Order o = r.store.orders.get(r.str("orderID"));
        if (o == null || !(o.buyerId.equals(u.id) || o.sellerId.equals(u.id))) {
            throw ApiError.bad("Unknown order");
        }
        String target = r.need(r.body, "targetCurrency");
        JsonNode rates = r.store.data.path("exchangeRates");
        if (!rates.has(target) || !rates.has(o.currency)) {
            throw ApiError.bad("No exchange rate for " + target);
        }
        BigDecimal amount = o.total.multiply(rates.get(target).decimalValue())
                .divide(rates.get(o.currency).decimalValue(), 2, RoundingMode.HALF_UP);
        ObjectNode reply = Json.obj();
        reply.set("convertedPrice", Json.price(target, amount));
        return reply;
    }

    // ---- addresses, balance, payouts ----

    private ObjectNode addresses(Request r) throws ApiError {
        User u = r.user();
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray("addresses");
        for (ObjectNode address : Store.page(new ArrayList<>(u.addresses.values()), r.body.path("r"), 30)) {
            a.add(address);
        }
        return reply;
    }

    private ObjectNode saveAddress(Request r, boolean create) throws ApiError {
        User u = r.user();
        JsonNode in = r.body.path("address");
        String id = create ? r.store.newId() : r.need(in, "addressID");
        if (!create && !u.addresses.containsKey(id)) {
            throw ApiError.bad("Unknown address");
        }
        ObjectNode address = Json.obj();
        address.put("addressID", id);
        for (String key : new String[]{"firstName", "lastName", "address1", "address2", "city", "zipCode", "country", "phone"}) {
            String v = Json.str(in, key);
            if (v == null && !key.equals("address2") && !key.equals("phone")) {
                throw ApiError.bad("Fill in the " + key);
            }
            Store.putOpt(address, key, v);
        }
        u.addresses.put(id, address);
        ObjectNode reply = Json.obj();
        reply.put("addressID", id);
        return reply;
    }

    private ObjectNode paypalDetails(Request r) throws ApiError {
        r.user();
        ObjectNode reply = Json.obj();
        reply.put("clientID", r.store.data.path("payments").path("paypalClientID").asText());
        return reply;
    }

    private ObjectNode molpayDetails(Request r) throws ApiError {
        r.user();
        ObjectNode reply = Json.obj();
        reply.setAll((ObjectNode) r.store.data.path("payments").path("molpay").deepCopy());
        return reply;
    }

    private static BigDecimal balanceOf(Store s, User u) {
        BigDecimal balance = BigDecimal.ZERO;
        for (Order o : s.orders.values()) {
            if (o.sellerId.equals(u.id) && "paid".equals(o.paymentStatus)) {
                balance = balance.add(o.netAmount);
            }
        }
        for (ObjectNode p : u.payouts) {
            balance = balance.subtract(p.path("amount").decimalValue());
        }
        return balance;
    }

    private ObjectNode balance(Request r) throws ApiError {
        User u = r.user();
        ObjectNode balance = Json.obj();
        balance.put("balance", balanceOf(r.store, u).setScale(2, RoundingMode.HALF_UP));
        balance.put("currency", r.store.currencyOf(u.country));
        ObjectNode reply = Json.obj();
        reply.set("accountBalance", balance);
        return reply;
    }

    private ObjectNode profile(Request r, ObjectNode stored) throws ApiError {
        ObjectNode reply = Json.obj();
        reply.set("profile", stored == null ? Json.obj() : stored);
        return reply;
    }

    private ObjectNode createPaypalProfile(Request r) throws ApiError {
        User u = r.user();
        String email = r.need(r.body.path("profile"), "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw refuseProfile(r, u, "This email address is not valid");
        }
        u.paypalProfile = Json.obj();
        u.paypalProfile.put("email", email);
        u.payoutProfileError = null;
        r.server.notifyAll();
        return null;
    }

    /** Keeps why a payout account was refused, for the payout the client asks for at the same moment. */
    private static ApiError refuseProfile(Request r, User u, String message) {
        u.payoutProfileError = message;
        r.server.notifyAll();
        return ApiError.bad(message);
    }

    private ObjectNode createBankProfile(Request r) throws ApiError {
        User u = r.user();
        JsonNode in = r.body.path("profile");
        ObjectNode profile = Json.obj();
        String number = Json.str(in, "accountNumber");
        if (number == null || !number.replaceAll("[\\s-]", "").matches("\\d{6,20}")) {
            throw refuseProfile(r, u, "This account number is not valid");
        }
        profile.put("accountNumber", number);
        profile.put("beneficiaryName", r.need(in, "beneficiaryName"));
        profile.put("bankName", r.need(in, "bankName"));
        Store.putOpt(profile, "swift", Json.str(in, "swift"));
        u.bankProfile = profile;
        u.payoutProfileError = null;
        r.server.notifyAll();
        return null;
    }

    private ObjectNode createPayout(Request r) throws ApiError {
        User u = r.user();
        JsonNode in = r.body.path("payout");
        BigDecimal amount = Json.decimal(in, "amount");
        String currency = r.need(in, "currency");
        String mode = r.need(in, "mode");
        if (amount == null || amount.signum() <= 0 || amount.compareTo(balanceOf(r.store, u)) > 0) {
            throw ApiError.bad("The amount must be above zero and within your balance");
        }
        if (!currency.equals(r.store.currencyOf(u.country))) {
            throw ApiError.bad("Payouts are made in " + r.store.currencyOf(u.country));
        }
        if (mode.equals("bankTransfer")) {
            String ic = Json.str(in, "internationalNumber");
            if ("MY".equals(u.country) && (ic == null || !ic.matches("\\d{6}-?\\d{2}-?\\d{4}"))) {
                throw ApiError.bad("This IC number is not valid");
            }
            awaitProfileSave(r, u, () -> u.bankProfile);
            String refused = u.payoutProfileError;
            u.payoutProfileError = null;
            if (u.bankProfile == null) {
                throw ApiError.bad(refused != null ? refused : "Add your bank account first");
            }
        } else if (mode.equals("paypal")) {
            awaitProfileSave(r, u, () -> u.paypalProfile);
            String refused = u.payoutProfileError;
            u.payoutProfileError = null;
            if (u.paypalProfile == null) {
                throw ApiError.bad(refused != null ? refused : "Add your PayPal account first");
            }
        } else {
            throw ApiError.bad("Unknown payout mode " + mode);
        }
        ObjectNode payout = Json.obj();
        payout.put("payoutID", r.store.newId());
        payout.put("amount", amount);
        payout.put("currency", currency);
        payout.put("mode", mode);
        payout.put("state", "pending");
        payout.put("creationDate", System.currentTimeMillis());
        u.payouts.add(payout);
        ObjectNode reply = Json.obj();
        reply.set("payout", payout);
        return reply;
    }

    /**
     * The client saves the payout account and asks for the payout at the same moment, so the payout
     * may arrive first: it waits a little for that save (or its refusal) when no account is kept yet.
     */
    private static void awaitProfileSave(Request r, User u, java.util.function.Supplier<ObjectNode> profile) {
        long end = System.currentTimeMillis() + 3000;
        try {
            while (profile.get() == null && u.payoutProfileError == null && System.currentTimeMillis() < end) {
                r.server.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- ratings ----

    private static boolean rated(Store s, User rater, Order o) {
        for (Rating rt : s.ratings) {
            if (rt.raterId.equals(rater.id) && rt.itemId.equals(o.itemId)
                    && rt.ratedId.equals(rater.id.equals(o.buyerId) ? o.sellerId : o.buyerId)) {
                return true;
            }
        }
        return false;
    }

    private static List<Order> toRate(Store s, User u, String otherId) {
        List<Order> list = new ArrayList<>();
        for (Order o : s.orders.values()) {
            boolean party = u.id.equals(o.buyerId) || u.id.equals(o.sellerId);
            String other = u.id.equals(o.buyerId) ? o.sellerId : o.buyerId;
            if (party && RATEABLE.contains(o.state) && !rated(s, u, o) && (otherId == null || otherId.equals(other))) {
                list.add(o);
            }
        }
        return list;
    }

    private ObjectNode itemsRequiringRating(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray("itemsRequiringRating");
        for (Order o : toRate(s, u, Json.str(r.q(), "userID"))) {
            ObjectNode opportunity = a.addObject();
            opportunity.set("user", s.basicUser(s.users.get(u.id.equals(o.buyerId) ? o.sellerId : o.buyerId), u));
            opportunity.set("item", s.itemMeta(s.items.get(o.itemId), u));
        }
        return reply;
    }

    private void rate(Store s, User u, Order o, double stars, String comment) throws ApiError {
        if (!(stars > 0 && stars <= 5)) {
            throw ApiError.bad("Give 1 to 5 stars");
        }
        Rating rt = new Rating();
        rt.id = s.newId();
        rt.raterId = u.id;
        rt.ratedId = u.id.equals(o.buyerId) ? o.sellerId : o.buyerId;
        rt.itemId = o.itemId;
        rt.perspective = u.id.equals(o.buyerId) ? "buyer" : "seller";
        rt.rating = stars;
        rt.comment = comment == null ? "" : comment;
        rt.at = System.currentTimeMillis();
        s.ratings.add(rt);
        Flow f = s.flows.get(o.flowId);
        s.addMessage(f, "rating", u, ratingPayload(rt));
        ObjectNode props = dealProps(s, f);
        props.put("userID", u.id);
        props.put("perspective", rt.perspective);
        s.alert(s.users.get(rt.ratedId), "rating", u, u.username + " rated you " + (int) stars + " stars", props);
    }

    private static ObjectNode ratingPayload(Rating rt) {
        ObjectNode payload = Json.obj();
        payload.put("rating", rt.rating);
        payload.put("comment", rt.comment);
        payload.put("itemID", rt.itemId);
        payload.put("perspective", rt.perspective);
        return payload;
    }

    private ObjectNode leaveRating(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        String rated = r.need(r.q(), "userID");
        JsonNode payload = r.body.path("m").path("payload");
        String itemId = r.need(payload, "itemID");
        for (Order o : toRate(s, u, rated)) {
            if (o.itemId.equals(itemId)) {
                rate(s, u, o, payload.path("rating").asDouble(0), Json.str(payload, "comment"));
                return null;
            }
        }
        throw ApiError.bad("There is no deal with this user to rate");
    }

    private ObjectNode ratings(Request r) throws ApiError {
        User viewer = r.user();
        Store s = r.store;
        User u = r.otherUser(Json.str(r.q(), "userID"));
        String perspective = r.need(r.q(), "perspective");
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray("ratings");
        for (int k = s.ratings.size() - 1; k >= 0; k--) {
            Rating rt = s.ratings.get(k);
            boolean asSeller = "buyer".equals(rt.perspective);
            if (rt.ratedId.equals(u.id) && asSeller == perspective.equals("seller")) {
                ObjectNode message = Json.obj();
                message.put("type", "rating");
                message.put("messageID", rt.id);
                message.put("read", true);
                message.put("updatedDate", rt.at);
                message.set("author", s.basicUser(s.users.get(rt.raterId), viewer));
                message.set("payload", ratingPayload(rt));
                ObjectNode rating = a.addObject();
                rating.set("message", message);
                rating.set("item", s.itemMeta(s.items.get(rt.itemId), viewer));
            }
        }
        return reply;
    }

    // ---- overlays ----

    private static final long RATE_US_SNOOZE = 3L * 24 * 3600 * 1000;

    /** The deal an overlay of this type is about for the user, or null when there is none. */
    private Flow overlaySubject(Store s, User u, String type) {
        List<Flow> list = new ArrayList<>(s.flows.values());
        list.sort(Comparator.comparingLong((Flow f) -> f.updatedAt).thenComparing(f -> Long.parseLong(f.id)).reversed());
        for (Flow f : list) {
            if (u.overlayAnswers.containsKey(type + ":" + f.id)) {
                continue;
            }
            Order o = f.orderId == null ? null : s.orders.get(f.orderId);
            switch (type) {
                case "sellerofferstate":
                    if (u.id.equals(f.sellerId) && "open".equals(f.state)) {
                        return f;
                    }
                    break;
                case "buyerofferstate":
                    if (u.id.equals(f.buyerId) && o != null && "new".equals(o.state)) {
                        return f;
                    }
                    break;
                case "offerstate":
                    if (o != null && (u.id.equals(f.buyerId) || u.id.equals(f.sellerId)) && RATEABLE.contains(o.state) && !rated(s, u, o)) {
                        return f;
                    }
                    break;
                default:
            }
        }
        return null;
    }

    private static boolean rateUsDue(User u) {
        String answer = u.overlayAnswers.get("rateus");
        return answer == null || (answer.startsWith("notNow@")
                && Long.parseLong(answer.substring(7)) + RATE_US_SNOOZE < System.currentTimeMillis());
    }

    private ObjectNode overlays(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray("overlays");
        for (Map.Entry<String, JsonNode> e : AccountApi.iterable(s.data.path("overlays"))) {
            String type = e.getKey();
            boolean show = type.equals("rateus") ? rateUsDue(u) : overlaySubject(s, u, type) != null;
            if (show) {
                ObjectNode o = a.addObject();
                o.put("type", type);
                o.put("delay", e.getValue().path("delay").asInt(0));
                o.put("show", true);
            }
        }
        return reply;
    }

    private ObjectNode overlay(Request r) throws ApiError {
        Store s = r.store;
        User u = r.optUser();
        String type = r.need(r.body, "type");
        if (!s.data.path("overlays").has(type)) {
            throw ApiError.bad("Unknown overlay " + type);
        }
        ObjectNode reply = Json.obj();
        ObjectNode props = reply.putObject("properties");
        if (u == null) {
            reply.put("show", false);
            return reply;
        }
        if (type.equals("rateus")) {
            reply.put("show", rateUsDue(u));
            return reply;
        }
        Flow f = overlaySubject(s, u, type);
        reply.put("show", f != null);
        if (f != null) {
            u.servedOverlayChannels.put(type, f.id);
            Item i = s.items.get(f.itemId);
            boolean seller = u.id.equals(f.sellerId);
            User other = s.users.get(seller ? f.buyerId : f.sellerId);
            props.put("channelID", f.id);
            props.put("role", seller ? "seller" : "buyer");
            props.set("basicUser", s.basicUser(other, u));
            props.set("basicItem", s.basicItem(i));
            props.set("item", s.basicItem(i));
            props.set("buyer", s.basicUser(s.users.get(f.buyerId), u));
            props.set("seller", s.basicUser(s.users.get(f.sellerId), u));
            props.set("offeredPrice", f.offer);
        }
        return reply;
    }

    private ObjectNode updateOverlay(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        JsonNode overlay = r.body.path("overlay");
        String type = r.need(overlay, "type");
        JsonNode props = overlay.path("properties");
        String action = r.need(props, "action");
        ObjectNode entry = ((ObjectNode) overlay).deepCopy();
        entry.put("userID", u.id);
        if (type.equals("rateus")) {
            if (!List.of("confused", "unhappy", "notNow", "rate").contains(action)) {
                throw ApiError.bad("Unknown answer " + action);
            }
            u.overlayAnswers.put("rateus", action.equals("notNow") ? "notNow@" + System.currentTimeMillis() : action);
            s.record("overlayAnswer", entry);
            return null;
        }
        String channel = Json.str(props, "channelID");
        if (channel == null) {
            channel = u.servedOverlayChannels.get(type);
        }
        Flow f = flow(r, channel);
        Order o = f.orderId == null ? null : s.orders.get(f.orderId);
        switch (type + "/" + action) {
            case "sellerofferstate/acceptoffer":
                accept(s, f, u, null);
                break;
            case "sellerofferstate/declineoffer":
                decline(s, f, u);
                break;
            case "sellerofferstate/markassold":
                if (!u.id.equals(f.sellerId)) {
                    throw ApiError.bad("This is not your item");
                }
                ItemApi.markSold(s, s.items.get(f.itemId), u);
                break;
            case "buyerofferstate/checkitlater":
                break;
            case "buyerofferstate/cancelorder":
                if (o == null || !u.id.equals(f.buyerId) || !"new".equals(o.state)) {
                    throw ApiError.bad("This order can't be cancelled");
                }
                o.state = "canceled";
                f.state = "closed";
                s.addMessage(f, "ordercancelled", u, null);
                tell(s, f, u, "ordercancelled", u.username + " cancelled the order " + o.number);
                break;
            case "offerstate/rate":
                if (o == null || !RATEABLE.contains(o.state) || rated(s, u, o)) {
                    throw ApiError.bad("There is no deal to rate");
                }
                rate(s, u, o, props.path("rating").asDouble(0), null);
                break;
            case "offerstate/neverhappened":
            case "offerstate/dontknow":
                break;
            default:
                throw ApiError.bad("Unknown answer " + action + " to " + type);
        }
        u.overlayAnswers.put(type + ":" + f.id, action);
        s.record("overlayAnswer", entry);
        return null;
    }
}
