// Part of the replacement backend (stubs/server): a stand-in for the marketplace's server, which can't be had here.
// It answers the calls of shared docs/API.md on loopback from in-memory state; see ReplacementServer.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The in-memory state of the replacement server and the JSON shapes the client reads from it.
 * Reference data (categories, countries, marketplaces ...) is the read-only data file.
 */
final class Store {

    static final int ITEM_AVAILABLE = 0;
    static final int ITEM_SOLD = 1;

    static final class User {
        String id, email, password, username, firstName, lastName, bio, profilePic, coverPic;
        String country, city, mobilePhone, language;
        JsonNode location;
        boolean temporaryUsername, usernameRegistered, countryChosen, emailConfirmed, newUser, blocked;
        boolean newsletter = true, emailNotifications = true;
        final List<String> mobilePhones = new ArrayList<>();
        final List<String> friendPhones = new ArrayList<>();
        final Map<String, String> networks = new LinkedHashMap<>();
        final Map<String, String> networkNames = new LinkedHashMap<>();
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> marketplaces = new LinkedHashSet<>();
        final Set<String> pendingMarketplaces = new LinkedHashSet<>();
        final Map<String, Set<String>> notificationSettings = new LinkedHashMap<>();
        final Map<String, ObjectNode> addresses = new LinkedHashMap<>();
        final List<ObjectNode> payouts = new ArrayList<>();
        final List<String> pushDevices = new ArrayList<>();
        final Map<String, String> overlayAnswers = new HashMap<>();
        final Map<String, String> servedOverlayChannels = new HashMap<>();
        ObjectNode paypalProfile, bankProfile;
        /** Saved searches the user is alerted about: {searchAlertID, itemsFilter}. */
        final List<ObjectNode> searchAlerts = new ArrayList<>();
        /** The phone, SMS number and email a merchant seller is reached at outside the app; set by the marketplace, null for others. */
        ObjectNode merchantContacts;
        /** Why the newest payout account save was refused, null when it was taken. */
        String payoutProfileError;
        long createdAt, lastSeenAt;
    }

    static final class Item {
        String id, sellerId, name, description, category, subcategory, style, condition, brand, parentId;
        ObjectNode price, retailPrice;
        JsonNode location;
        List<String> images = new ArrayList<>();
        List<String> sizeIds = new ArrayList<>();
        List<String> colors = new ArrayList<>();
        List<String> hashtags = new ArrayList<>();
        BigDecimal shippingCost = BigDecimal.ZERO;
        boolean withShipping, shippingDecided, publiclyVisible = true;
        int state = ITEM_AVAILABLE;
        long createdAt;
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> wishers = new LinkedHashSet<>();
        final Set<String> reporters = new LinkedHashSet<>();
        final List<Msg> comments = new ArrayList<>();
    }

    static final class Msg {
        String id, type, authorId;
        JsonNode payload;
        long at;
        final Set<String> readBy = new HashSet<>();
    }

    static final class Flow {
        String id, itemId, buyerId, sellerId, state = "open", orderId;
        ObjectNode offer;
        long updatedAt;
        final List<Msg> messages = new ArrayList<>();
    }

    static final class Order {
        String id, number, flowId, itemId, buyerId, sellerId, currency, deliveryMethod, state = "new";
        String paymentStatus = "unpaid", courierName, trackingCode, shippingAddressId, gateway, transactionId;
        BigDecimal netAmount, shippingCost, total;
        long createdAt, shippedAt;
    }

    static final class Rating {
        String id, raterId, ratedId, itemId, perspective, comment;
        double rating;
        long at;
    }

    static final class Alert {
        String id, userId, type, authorId, message;
        ObjectNode properties;
        long at;
        boolean read, dismissed;
    }

    static final class Upload {
        byte[] bytes;
        String contentType;
    }

    final JsonNode data;
    private long lastId = 1000;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Flow> flows = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Rating> ratings = new ArrayList<>();
    final List<Alert> alerts = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final List<String> brands = new ArrayList<>();
    final Map<String, List<JsonNode>> records = new LinkedHashMap<>();
    final Map<String, String> refusedFacebookTokens = new HashMap<>();
    final List<String> requiredFacebookScopes = new ArrayList<>();
    /** What a network (FB, TW) would tell the server about one of its accounts: "network:id" to friends and pages, id to name. */
    final Map<String, Map<String, String>> networkFriends = new HashMap<>();
    final Map<String, Map<String, String>> facebookPages = new HashMap<>();
    boolean maintenance;
    String minimumVersion;

    Store(JsonNode data) {
        this.data = data;
        for (JsonNode b : data.path("brands")) {
            brands.add(b.asText());
        }
        minimumVersion = data.path("version").path("minimumVersion").asText("1.0.0");
    }

    String newId() {
        return String.valueOf(++lastId);
    }

    String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        return token;
    }

    void record(String kind, JsonNode entry) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    User userByName(String username) {
        for (User u : users.values()) {
            if (u.username != null && u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    User userByNetwork(String network, String networkUserId) {
        for (User u : users.values()) {
            if (networkUserId.equals(u.networks.get(network))) {
                return u;
            }
        }
        return null;
    }

    String currencyOf(String country) {
        String c = country == null ? null : data.path("currencies").path(country).asText(null);
        return c != null ? c : data.path("currencies").path(data.path("defaultCountry").asText("MY")).asText("MYR");
    }

    boolean visibleTo(Item item, User viewer) {
        return item.publiclyVisible || (viewer != null && viewer.id.equals(item.sellerId));
    }

    List<Flow> flowsOfItem(String itemId) {
        List<Flow> list = new ArrayList<>();
        for (Flow f : flows.values()) {
            if (f.itemId.equals(itemId)) {
                list.add(f);
            }
        }
        return list;
    }

    Flow openFlowOf(String itemId, String buyerId) {
        for (Flow f : flowsOfItem(itemId)) {
            if (f.buyerId.equals(buyerId) && !"closed".equals(f.state)) {
                return f;
            }
        }
        return null;
    }

    Msg addMessage(Flow flow, String type, User author, JsonNode payload) {
        Msg m = new Msg();
        m.id = newId();
        m.type = type;
        m.authorId = author == null ? null : author.id;
        m.payload = payload;
        m.at = System.currentTimeMillis();
        if (author != null) {
            m.readBy.add(author.id);
        }
        flow.messages.add(m);
        flow.updatedAt = m.at;
        return m;
    }

    void alert(User to, String type, User author, String message, ObjectNode properties) {
        if (to == null || (author != null && to.id.equals(author.id))) {
            return;
        }
        Alert a = new Alert();
        a.id = newId();
        a.userId = to.id;
        a.type = type;
        a.authorId = author == null ? null : author.id;
        a.message = message;
        a.properties = properties == null ? Json.obj() : properties;
        a.at = System.currentTimeMillis();
        alerts.add(a);
    }

    double[] ratingStats(User u) {
        double sum = 0;
        int count = 0;
        for (Rating r : ratings) {
            if (r.ratedId.equals(u.id)) {
                sum += r.rating;
                count++;
            }
        }
        return new double[]{count == 0 ? 0 : Math.round(sum / count * 10) / 10.0, count};
    }

    int listedCount(User u) {
        int n = 0;
        for (Item i : items.values()) {
            if (i.sellerId.equals(u.id) && i.state == ITEM_AVAILABLE && i.publiclyVisible) {
                n++;
            }
        }
        return n;
    }

    int followerCount(User u) {
        int n = 0;
        for (User o : users.values()) {
            if (o.following.contains(u.id)) {
                n++;
            }
        }
        return n;
    }

    // ---- JSON shapes the client reads ----

    ObjectNode basicUser(User u, User viewer) {
        ObjectNode o = Json.obj();
        o.put("userID", u.id);
        o.put("username", u.username);
        if (u.profilePic != null) {
            o.put("profilePic", u.profilePic);
        }
        o.put("following", viewer != null && viewer.following.contains(u.id));
        o.put("hasTemporaryUsername", u.temporaryUsername);
        if (u.country != null) {
            o.put("country", u.country);
        }
        o.put("itemsListed", listedCount(u));
        o.put("lastSeenAt", u.lastSeenAt);
        if (u.merchantContacts != null) {
            o.set("merchantContacts", u.merchantContacts);
        }
        double[] stats = ratingStats(u);
        ObjectNode rs = o.putObject("ratingStats");
        rs.put("average", stats[0]);
        rs.put("count", (int) stats[1]);
        return o;
    }

    ObjectNode detailedUser(User u, User viewer) {
        ObjectNode o = basicUser(u, viewer);
        if (u.bio != null) {
            o.put("bio", u.bio);
        }
        if (u.coverPic != null) {
            o.put("coverPic", u.coverPic);
        }
        if (u.city != null) {
            o.put("city", u.city);
        }
        if (u.location != null) {
            o.set("location", u.location);
        }
        o.put("followerCount", followerCount(u));
        o.put("followingCount", u.following.size());
        return o;
    }

    ObjectNode userProfile(User u) {
        ObjectNode o = Json.obj();
        o.put("canChangePassword", u.password != null);
        if (u.email != null) {
            o.put("email", u.email);
        }
        if (u.firstName != null) {
            o.put("firstName", u.firstName);
        }
        if (u.lastName != null) {
            o.put("lastName", u.lastName);
        }
        if (u.mobilePhone != null) {
            o.put("mobilePhone", u.mobilePhone);
        }
        o.set("mobilePhones", Json.arr(u.mobilePhones));
        if (u.city != null) {
            o.put("city", u.city);
        }
        o.set("user", detailedUser(u, u));
        return o;
    }

    ObjectNode onboarding(User u) {
        ObjectNode o = Json.obj();
        o.put("usernameRegistered", u.usernameRegistered);
        o.put("countryChosen", u.countryChosen);
        o.put("emailEMConfirmed", u.emailConfirmed);
        o.put("newUser", u.newUser);
        return o;
    }

    static String isoDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    ObjectNode basicItem(Item i) {
        ObjectNode o = Json.obj();
        o.put("itemID", i.id);
        o.put("itemHumanID", humanId(i));
        o.put("name", i.name);
        o.put("mainImage", i.images.isEmpty() ? "" : i.images.get(0));
        o.put("imageAR", 1.0);
        o.put("mainImageAR", 1.0);
        if (i.price != null) {
            o.set("price", i.price);
        }
        return o;
    }

    static String humanId(Item i) {
        String slug = i.name == null ? "item" : i.name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return (slug.isEmpty() ? "item" : slug) + "-" + i.id;
    }

    boolean instaBuy(Item i) {
        User seller = users.get(i.sellerId);
        return i.withShipping && seller != null && "MY".equals(seller.country);
    }

    ObjectNode itemMeta(Item i, User viewer) {
        ObjectNode o = basicItem(i);
        if (i.description != null) {
            o.put("description", i.description);
        }
        if (i.retailPrice != null) {
            o.set("retailPrice", i.retailPrice);
        }
        o.set("images", Json.arr(i.images));
        putOpt(o, "category", i.category);
        putOpt(o, "subcategory", i.subcategory);
        putOpt(o, "style", i.style);
        putOpt(o, "condition", i.condition);
        putOpt(o, "brand", i.brand);
        o.set("sizeIDs", Json.arr(i.sizeIds));
        o.set("sizes", sizes(i));
        o.set("colors", Json.arr(i.colors));
        o.set("hashtags", Json.arr(i.hashtags));
        if (i.location != null) {
            o.set("location", i.location);
        }
        User seller = users.get(i.sellerId);
        o.set("seller", basicUser(seller, viewer));
        o.put("likeCount", i.likes.size());
        o.put("liked", viewer != null && i.likes.contains(viewer.id));
        o.put("commentCount", i.comments.size());
        o.put("commentsCount", i.comments.size());
        boolean commented = false;
        for (Msg c : i.comments) {
            commented |= viewer != null && viewer.id.equals(c.authorId);
        }
        o.put("commented", commented);
        o.put("offerMade", viewer != null && openFlowOf(i.id, viewer.id) != null);
        o.put("publicOffersCount", flowsOfItem(i.id).size());
        o.put("wishList", viewer != null && i.wishers.contains(viewer.id));
        o.put("publiclyVisible", i.publiclyVisible);
        o.put("hiddenByAdmin", false);
        // a sold item can be listed again once, by its seller
        o.put("recreatable", i.state == ITEM_SOLD && viewer != null && viewer.id.equals(i.sellerId)
                && items.values().stream().noneMatch(other -> i.id.equals(other.parentId)));
        putOpt(o, "parentID", i.parentId);
        o.put("meetup", i.location != null);
        if (i.shippingDecided) {
            o.put("withShipping", i.withShipping);
        }
        o.put("shippingCost", i.shippingCost);
        o.put("instaBuyEnabled", instaBuy(i));
        o.put("state", i.state);
        o.put("creationDate", isoDate(i.createdAt));
        return o;
    }

    private ArrayNode sizes(Item i) {
        ArrayNode a = Json.arr();
        for (String id : i.sizeIds) {
            ObjectNode size = null;
            for (JsonNode s : data.path("sizes").path(i.subcategory == null ? "" : i.subcategory)) {
                if (id.equals(s.path("id").asText())) {
                    size = (ObjectNode) s.deepCopy();
                }
            }
            if (size == null) {
                size = Json.obj();
                size.put("id", id);
                size.put("generic", id);
            }
            a.add(size);
        }
        return a;
    }

    ObjectNode message(Msg m, User viewer) {
        ObjectNode o = Json.obj();
        o.put("type", m.type);
        o.put("messageID", m.id);
        o.put("read", viewer == null || m.readBy.contains(viewer.id));
        o.put("updatedDate", m.at);
        User author = m.authorId == null ? null : users.get(m.authorId);
        if (author != null) {
            o.set("author", basicUser(author, viewer));
            if (viewer != null && viewer.id.equals(author.id)) {
                o.put("partnerReadState", m.readBy.size() > 1 ? "read" : "sent");
            }
        }
        if (m.payload != null) {
            o.set("payload", m.payload);
        }
        return o;
    }

    ObjectNode biddingSummary(Flow f, User viewer) {
        Item item = items.get(f.itemId);
        ObjectNode o = Json.obj();
        o.put("biddingFlowID", f.id);
        o.put("biddingFlowState", f.state);
        Msg last = f.messages.isEmpty() ? null : f.messages.get(f.messages.size() - 1);
        o.put("summary", last == null ? "" : summaryText(last));
        o.put("itemState", item.state);
        int unread = 0;
        for (Msg m : f.messages) {
            if (viewer != null && !m.readBy.contains(viewer.id)) {
                unread++;
            }
        }
        o.put("unreadCount", unread);
        o.put("updatedDate", f.updatedAt);
        o.set("offer", f.offer);
        o.set("seller", basicUser(users.get(f.sellerId), viewer));
        o.set("buyer", basicUser(users.get(f.buyerId), viewer));
        o.set("itemMeta", itemMeta(item, viewer));
        if (f.orderId != null) {
            o.set("order", order(orders.get(f.orderId), viewer));
        }
        return o;
    }

    private String summaryText(Msg m) {
        User author = m.authorId == null ? null : users.get(m.authorId);
        String who = author == null ? "" : author.username + ": ";
        if (m.payload != null && m.payload.isTextual()) {
            return who + m.payload.asText();
        }
        if (m.payload != null && m.payload.has("amount") && m.payload.has("currency")) {
            return who + m.type + " " + m.payload.path("currency").asText() + " " + m.payload.path("amount").asText();
        }
        return who + m.type;
    }

    ObjectNode collection(Flow f, User viewer) {
        ObjectNode c = Json.obj();
        c.put("collectionID", f.id);
        c.put("type", "bidding");
        ArrayNode messages = c.putArray("messages");
        for (Msg m : f.messages) {
            messages.add(message(m, viewer));
        }
        ObjectNode meta = c.putObject("meta");
        meta.put("state", f.state);
        meta.put("sellerID", f.sellerId);
        meta.put("buyerID", f.buyerId);
        meta.put("itemID", f.itemId);
        return c;
    }

    ObjectNode order(Order od, User viewer) {
        ObjectNode o = Json.obj();
        o.put("orderID", od.id);
        o.put("orderNumber", od.number);
        o.put("state", od.state);
        o.put("paymentStatus", od.paymentStatus);
        putOpt(o, "courierName", od.courierName);
        putOpt(o, "trackingCode", od.trackingCode);
        o.put("buyerFee", BigDecimal.ZERO);
        o.put("sellerFee", BigDecimal.ZERO);
        User buyer = users.get(od.buyerId);
        if (od.shippingAddressId != null && buyer.addresses.containsKey(od.shippingAddressId)) {
            o.set("shippingAddress", buyer.addresses.get(od.shippingAddressId));
            o.put("shippingAddressID", od.shippingAddressId);
        }
        o.set("buyer", basicUser(buyer, viewer));
        o.set("seller", basicUser(users.get(od.sellerId), viewer));
        o.put("creationDate", od.createdAt);
        if (od.shippedAt > 0) {
            o.put("shippingDate", od.shippedAt);
        }
        o.set("item", itemMeta(items.get(od.itemId), viewer));
        o.put("currency", od.currency);
        o.put("netAmount", od.netAmount);
        o.put("shippingCost", od.shippingCost);
        o.put("total", od.total);
        o.put("deliveryMethod", od.deliveryMethod);
        o.put("itemID", od.itemId);
        o.put("buyerID", od.buyerId);
        o.put("sellerID", Integer.parseInt(od.sellerId));
        o.put("biddingChannelID", od.flowId);
        return o;
    }

    ObjectNode alertJson(Alert a) {
        ObjectNode o = Json.obj();
        o.put("ID", a.id);
        o.put("type", a.type);
        o.put("message", a.message);
        o.put("updatedDate", a.at);
        o.put("read", a.read);
        User author = a.authorId == null ? null : users.get(a.authorId);
        if (author != null) {
            o.set("author", basicUser(author, users.get(a.userId)));
        }
        o.set("properties", a.properties);
        return o;
    }

    static void putOpt(ObjectNode o, String key, String value) {
        if (value != null) {
            o.put(key, value);
        }
    }

    static <T> List<T> page(List<T> list, JsonNode range, int defaultLength) {
        int start = Math.max(0, Json.integer(range, "start", 0));
        int length = Json.integer(range, "length", defaultLength);
        if (length <= 0) {
            length = defaultLength;
        }
        if (start >= list.size()) {
            return Collections.emptyList();
        }
        return list.subList(start, Math.min(list.size(), start + length));
    }
}
