// Part of the replacement backend (stubs/server): a stand-in for the marketplace's server, which can't be had here.
// It answers the calls of shared docs/API.md on loopback from in-memory state; see ReplacementServer.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ReplacementServer.ApiError;
import server.ReplacementServer.Handler;
import server.ReplacementServer.Request;
import server.Store.Flow;
import server.Store.Item;
import server.Store.Msg;
import server.Store.User;

/**
 * Listings, feeds and search, likes and wish lists, comments, uploads, brands and sizes.
 */
final class ItemApi {

    private static final String UPLOAD_KEY = "_upload";
    private static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9\\-_]+)");

    void register(Map<String, Handler> routes) {
        routes.put("5/newItem", this::newItem);
        routes.put("3/updateItem", this::updateItem);
        routes.put("3/item", this::item);
        routes.put("2/itemMetas", this::itemMetas);
        routes.put("1/items", this::items);
        routes.put("1/similarItems", this::similarItems);
        routes.put("1/likedItems", this::likedItems);
        routes.put("2/setItemLikeState", this::setLike);
        routes.put("2/setItemWishListState", this::setWish);
        routes.put("2/wishList", this::wishList);
        routes.put("2/setItemPubliclyVisibleState", this::setVisible);
        routes.put("2/setItemSoldState", this::setSold);
        routes.put("2/reportItem", this::report);
        routes.put("2/shareItem", this::share);
        routes.put("2/uploadResource", this::upload);
        routes.put("1/brands", this::brands);
        routes.put("1/createBrand", this::createBrand);
        routes.put("1/sizes", this::sizes);
        routes.put("1/autocompleteHashtag", this::autocompleteHashtag);
        routes.put("1/comments", this::comments);
        routes.put("2/newComment", this::newComment);
    }

    static void attachUpload(ObjectNode body, byte[] data) {
        if (data != null) {
            body.put(UPLOAD_KEY, data);
        }
    }

    // ---- listing ----

    private ObjectNode newItem(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        JsonNode b = r.body;
        Item parent = null;
        if (Json.str(b, "parentID") != null) {
            parent = s.items.get(Json.str(b, "parentID"));
            if (parent == null || !parent.sellerId.equals(u.id) || parent.state != Store.ITEM_SOLD) {
                throw ApiError.bad("Only your own sold items can be listed again");
            }
            for (Item other : s.items.values()) {
                if (parent.id.equals(other.parentId)) {
                    throw ApiError.bad("This item was listed again already");
                }
            }
        }
        Item i = new Item();
        i.name = Json.str(b, "name");
        i.price = Json.price(b.get("price"));
        if (i.name == null || i.price == null) {
            throw ApiError.bad("A listing needs a title and a price");
        }
        i.id = s.newId();
        i.sellerId = u.id;
        i.createdAt = System.currentTimeMillis();
        i.parentId = parent == null ? null : parent.id;
        i.images.addAll(Json.strings(b, "images"));
        if (b.path("location").isObject()) {
            i.location = b.get("location");
        }
        // a quick listing has no details yet: it is filed under "rest", used, until the seller edits it
        i.category = "rest";
        i.condition = "used";
        i.description = "";
        applyDetails(i, b);
        s.items.put(i.id, i);
        ObjectNode props = Json.obj();
        props.put("itemID", i.id);
        props.set("itemMeta", s.itemMeta(i, null));
        for (User o : s.users.values()) {
            if (o.following.contains(u.id)) {
                s.alert(o, "listeditem", u, u.username + " listed " + i.name, props.deepCopy());
            }
        }
        ObjectNode reply = Json.obj();
        reply.put("itemID", i.id);
        return reply;
    }

    /** The detail fields shared by a relisting and an item update. */
    private void applyDetails(Item i, JsonNode b) {
        if (b.has("description")) {
            i.description = Json.str(b, "description");
        }
        for (String key : new String[]{"category", "subcategory", "style", "condition"}) {
            String v = Json.str(b, key);
            if (v != null) {
                switch (key) {
                    case "category": i.category = v; break;
                    case "subcategory": i.subcategory = v; break;
                    case "style": i.style = v; break;
                    default: i.condition = v;
                }
            }
        }
        if (b.has("brand")) {
            i.brand = Json.str(b, "brand");
        }
        if (b.has("retailPrice")) {
            i.retailPrice = Json.price(b.get("retailPrice"));
        }
        if (b.has("withShipping")) {
            i.withShipping = Json.bool(b, "withShipping", false);
            i.shippingDecided = true;
        }
        BigDecimal shipping = Json.decimal(b, "shippingCost");
        if (shipping != null && shipping.signum() >= 0) {
            i.shippingCost = shipping;
        }
        if (b.has("hashtags")) {
            i.hashtags = new ArrayList<>();
            for (String h : Json.strings(b, "hashtags")) {
                i.hashtags.add(h.replaceFirst("^#", ""));
            }
        }
        if (b.has("sizeIDs")) {
            i.sizeIds = Json.strings(b, "sizeIDs");
        }
        if (b.has("colors")) {
            i.colors = Json.strings(b, "colors");
        }
    }

    private Item ownItem(Request r, String itemId) throws ApiError {
        User u = r.user();
        Item i = r.item(itemId);
        if (!i.sellerId.equals(u.id)) {
            throw ApiError.bad("This is not your item");
        }
        return i;
    }

    private ObjectNode updateItem(Request r) throws ApiError {
        JsonNode b = r.body.path("i");
        Item i = ownItem(r, Json.str(b, "itemID"));
        String channel = Json.str(b, "biddingChannelID");
        if (channel != null) {
            Flow f = r.store.flows.get(channel);
            if (f == null || !f.itemId.equals(i.id)) {
                throw ApiError.bad("Unknown offer");
            }
            i.withShipping = Json.bool(b, "withShipping", i.withShipping);
            i.shippingDecided = true;
            BigDecimal cost = Json.decimal(b, "shippingCost");
            i.shippingCost = cost == null || !i.withShipping ? BigDecimal.ZERO : cost;
            ObjectNode payload = Json.obj();
            payload.put("amount", i.shippingCost);
            payload.put("currency", i.price.path("currency").asText());
            r.store.addMessage(f, "shippingcostupdated", r.user(), payload);
            return null;
        }
        String name = Json.str(b, "name");
        if (b.has("name") && name == null) {
            throw ApiError.bad("A listing needs a title");
        }
        if (name != null) {
            i.name = name;
        }
        if (b.has("price")) {
            ObjectNode price = Json.price(b.get("price"));
            if (price == null) {
                throw ApiError.bad("The price is not valid");
            }
            i.price = price;
        }
        if (b.path("location").isObject()) {
            i.location = b.get("location");
        }
        if (b.has("images")) {
            i.images = Json.strings(b, "images");
        }
        applyDetails(i, b);
        return null;
    }

    private ObjectNode item(Request r) throws ApiError {
        Store s = r.store;
        User viewer = r.optUser();
        Item i = r.item(r.str("itemID"));
        ObjectNode item = s.itemMeta(i, viewer);
        ArrayNode bidding = item.putArray("userBidding");
        List<Flow> itemFlows = s.flowsOfItem(i.id);
        for (Flow f : itemFlows) {
            if (viewer != null && (viewer.id.equals(i.sellerId) || viewer.id.equals(f.buyerId))) {
                bidding.add(s.biddingSummary(f, viewer));
            }
        }
        ObjectNode oc = Json.obj();
        ObjectNode comments = oc.putObject("comments");
        comments.put("collectionID", i.id);
        comments.put("type", "comments");
        ArrayNode messages = comments.putArray("messages");
        // The sample: the newest five, which the item screen expands to before it opens the paged comments screen.
        for (Msg m : i.comments.subList(Math.max(0, i.comments.size() - 5), i.comments.size())) {
            messages.add(s.message(m, viewer));
        }
        oc.put("commentsCount", i.comments.size());
        ArrayNode offers = oc.putArray("publicOffers");
        for (Flow f : itemFlows) {
            ObjectNode po = offers.addObject();
            po.set("buyer", s.basicUser(s.users.get(f.buyerId), viewer));
            po.set("offer", f.offer);
            po.put("state", f.state);
        }
        oc.put("publicOffersCount", itemFlows.size());
        ObjectNode reply = Json.obj();
        reply.set("item", item);
        reply.set("offersAndComments", oc);
        return reply;
    }

    // ---- feeds and search ----

    static double distanceKm(JsonNode a, JsonNode b) {
        double lat1 = Math.toRadians(a.path("lat").asDouble()), lat2 = Math.toRadians(b.path("lat").asDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.path("lng").asDouble() - a.path("lng").asDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static boolean inRange(double value, JsonNode range) {
        if (range == null || !range.isObject()) {
            return true;
        }
        return (!range.has("min") || value >= range.path("min").asDouble())
                && (!range.has("max") || value <= range.path("max").asDouble());
    }

    private static double discount(Item i) {
        if (i.retailPrice == null || Json.amount(i.retailPrice).signum() <= 0) {
            return 0;
        }
        double retail = Json.amount(i.retailPrice).doubleValue();
        return Math.max(0, (retail - Json.amount(i.price).doubleValue()) / retail * 100);
    }

    private static boolean anyOf(List<String> wanted, String value) {
        for (String w : wanted) {
            if (w.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    static boolean matches(Store s, Item i, JsonNode search) {
        if (search == null || !search.isObject()) {
            return true;
        }
        User seller = s.users.get(i.sellerId);
        String text = Json.str(search, "string");
        if (text != null) {
            String haystack = (i.name + " " + i.description + " " + i.brand + " " + String.join(" ", i.hashtags)).toLowerCase(Locale.US);
            for (String token : text.toLowerCase(Locale.US).trim().split("\\s+")) {
                if (!haystack.contains(token.replaceFirst("^#", ""))) {
                    return false;
                }
            }
        }
        List<String> categories = Json.strings(search, "category");
        categories.removeIf(c -> c.equals("all") || c.equals("all_items"));
        if (!categories.isEmpty() && !anyOf(categories, i.category)) {
            return false;
        }
        List<String> subcategories = Json.strings(search, "subcategories");
        subcategories.removeIf(c -> c.equals("all"));
        if (!subcategories.isEmpty() && !anyOf(subcategories, i.subcategory)) {
            return false;
        }
        List<String> hashtags = Json.strings(search, "hashtags");
        if (!hashtags.isEmpty() && hashtags.stream().noneMatch(h -> anyOf(i.hashtags, h.replaceFirst("^#", "")))) {
            return false;
        }
        List<String> conditions = Json.strings(search, "condition");
        if (!conditions.isEmpty() && !anyOf(conditions, i.condition)) {
            return false;
        }
        List<String> brands = Json.strings(search, "brands");
        if (!brands.isEmpty() && !anyOf(brands, i.brand)) {
            return false;
        }
        List<String> marketplaces = Json.strings(search, "marketplace");
        if (!marketplaces.isEmpty() && marketplaces.stream().noneMatch(seller.marketplaces::contains)) {
            return false;
        }
        List<String> countries = Json.strings(search, "countries");
        if (!countries.isEmpty() && !countries.contains(seller.country)) {
            return false;
        }
        double maxDistance = search.path("maxDistance").asDouble(0);
        if (maxDistance > 0 && search.path("location").isObject()
                && (i.location == null || distanceKm(search.get("location"), i.location) > maxDistance)) {
            return false;
        }
        JsonNode priceRange = search.path("priceRange");
        double price = Json.amount(i.price).doubleValue();
        if (priceRange.path("min").isObject() && price < Json.amount(priceRange.get("min")).doubleValue()) {
            return false;
        }
        if (priceRange.path("max").isObject() && price > Json.amount(priceRange.get("max")).doubleValue()) {
            return false;
        }
        if (search.has("rating") && s.ratingStats(seller)[0] < search.path("rating").asDouble()) {
            return false;
        }
        List<Flow> itemFlows = s.flowsOfItem(i.id);
        long accepted = itemFlows.stream().filter(f -> "accepted".equals(f.state)).count();
        if (!inRange(itemFlows.size(), search.get("offersCount")) || !inRange(i.likes.size(), search.get("likesCount"))
                || !inRange(accepted, search.get("acceptedOffersCount")) || !inRange(discount(i), search.get("discount"))) {
            return false;
        }
        long day = 24L * 3600 * 1000;
        if (search.has("createdSince") && i.createdAt < System.currentTimeMillis() - search.path("createdSince").asLong() * day) {
            return false;
        }
        if (search.has("createdBefore") && i.createdAt > System.currentTimeMillis() - search.path("createdBefore").asLong() * day) {
            return false;
        }
        return !search.has("instaBuyEnabled") || search.path("instaBuyEnabled").asBoolean() == s.instaBuy(i);
    }

    private static JsonNode objectModifier(JsonNode modifiers, String key) {
        JsonNode v = modifiers.path(key);
        return v.isTextual() ? Json.parse(v.asText()) : v.isObject() ? v : null;
    }

    private ObjectNode itemMetas(Request r) throws ApiError {
        Store s = r.store;
        User viewer = r.optUser();
        JsonNode f = r.body.path("f");
        String type = Json.str(f, "type");
        if (type == null) {
            throw ApiError.bad("Missing filter type");
        }
        JsonNode modifiers = f.path("modifiers");
        JsonNode search = objectModifier(modifiers, "search");
        String userId = Json.str(modifiers, "userID");
        User owner = userId != null ? r.otherUser(userId) : viewer;
        if ((type.equals("following") || type.equals("selling") || type.equals("likes")) && owner == null) {
            throw new ApiError(3, "Please log in again", 0, null);
        }
        List<Item> list = new ArrayList<>();
        for (Item i : s.items.values()) {
            if (!s.visibleTo(i, viewer) || !matches(s, i, search)) {
                continue;
            }
            boolean available = i.state == Store.ITEM_AVAILABLE;
            boolean keep;
            switch (type) {
                case "selling": keep = i.sellerId.equals(owner.id); break;
                case "likes": keep = i.likes.contains(owner.id); break;
                case "following": keep = available && owner.following.contains(i.sellerId); break;
                case "recommended": keep = available && (viewer == null || !i.sellerId.equals(viewer.id)); break;
                case "recent": case "popular": case "price": case "nearest": case "itemsearch": keep = available; break;
                default: throw ApiError.bad("Unknown filter type " + type);
            }
            if (keep) {
                list.add(i);
            }
        }
        JsonNode near = search != null && search.path("location").isObject() ? search.get("location")
                : viewer != null ? viewer.location : null;
        String sortBy = Json.str(modifiers, "sortBy");
        if (sortBy == null) {
            sortBy = type.equals("popular") ? "likes" : type.equals("price") ? "price" : type.equals("nearest") ? "distance" : "createdAt";
        }
        String order = Json.str(modifiers, "sortOrder");
        boolean ascending = order != null ? order.equals("ascending") : sortBy.equals("price") || sortBy.equals("distance");
        sort(list, sortBy, ascending, near);
        return itemList(s, list, r.body.path("r"), viewer);
    }

    private static void sort(List<Item> list, String sortBy, boolean ascending, JsonNode near) {
        Comparator<Item> c;
        switch (sortBy) {
            case "price": c = Comparator.comparing(i -> Json.amount(i.price)); break;
            case "discount": c = Comparator.comparingDouble(ItemApi::discount); break;
            case "likes": c = Comparator.comparingInt(i -> i.likes.size()); break;
            case "distance":
                c = Comparator.comparingDouble(i -> near == null || i.location == null ? Double.MAX_VALUE : distanceKm(near, i.location));
                break;
            default: c = Comparator.comparingLong(i -> i.createdAt);
        }
        c = c.thenComparing(i -> Long.parseLong(i.id));
        list.sort(ascending ? c : c.reversed());
    }

    private static ObjectNode itemList(Store s, List<Item> list, JsonNode range, User viewer) {
        ObjectNode reply = Json.obj();
        ArrayNode metas = reply.putArray("itemMetas");
        for (Item i : Store.page(list, range, 30)) {
            metas.add(s.itemMeta(i, viewer));
        }
        reply.put("total", list.size());
        return reply;
    }

    private ObjectNode items(Request r) throws ApiError {
        Store s = r.store;
        User viewer = r.optUser();
        JsonNode search = r.body.path("search");
        List<Item> list = new ArrayList<>();
        for (Item i : s.items.values()) {
            if (i.state == Store.ITEM_AVAILABLE && i.publiclyVisible && (viewer == null || !i.sellerId.equals(viewer.id))
                    && matches(s, i, search)) {
                list.add(i);
            }
        }
        list.sort(Comparator.comparingInt((Item i) -> -i.likes.size()).thenComparingLong(i -> -i.createdAt));
        return itemList(s, list, r.body.path("r"), viewer);
    }

    private ObjectNode similarItems(Request r) throws ApiError {
        Store s = r.store;
        Item item = r.item(r.str("itemID"));
        List<Item> list = new ArrayList<>();
        for (Item i : s.items.values()) {
            if (i != item && i.state == Store.ITEM_AVAILABLE && i.publiclyVisible && i.category != null && i.category.equals(item.category)) {
                list.add(i);
            }
        }
        list.sort(Comparator.comparingInt((Item i) -> i.subcategory != null && i.subcategory.equals(item.subcategory) ? 0 : 1)
                .thenComparingLong(i -> -i.createdAt));
        ObjectNode reply = itemList(s, list, r.body.path("r"), null);
        reply.set("items", reply.remove("itemMetas"));
        return reply;
    }

    private ObjectNode likedItems(Request r) throws ApiError {
        Store s = r.store;
        User viewer = r.optUser();
        User owner = r.otherUser(Json.str(r.q(), "userID"));
        List<String> countries = Json.strings(r.q(), "countries");
        List<Item> list = new ArrayList<>();
        for (Item i : s.items.values()) {
            if (i.likes.contains(owner.id) && s.visibleTo(i, viewer)
                    && (countries.isEmpty() || countries.contains(s.users.get(i.sellerId).country))) {
                list.add(i);
            }
        }
        sort(list, "createdAt", false, null);
        return itemList(s, list, r.body.path("r"), viewer);
    }

    private ObjectNode setLike(Request r) throws ApiError {
        User u = r.user();
        Item i = r.item(Json.str(r.q(), "itemID"));
        if (Json.bool(r.q(), "likeState", true)) {
            if (i.likes.add(u.id)) {
                ObjectNode props = Json.obj();
                props.put("itemID", i.id);
                props.put("userID", u.id);
                props.set("itemMeta", r.store.itemMeta(i, null));
                r.store.alert(r.store.users.get(i.sellerId), "like", u, u.username + " liked " + i.name, props);
            }
            if (Json.bool(r.q(), "share", false)) {
                ObjectNode entry = Json.obj();
                entry.put("itemID", i.id);
                entry.put("userID", u.id);
                entry.put("like", true);
                entry.set("networks", Json.arr(u.networks.keySet()));
                r.store.record("share", entry);
            }
        } else {
            i.likes.remove(u.id);
        }
        return null;
    }

    private ObjectNode setWish(Request r) throws ApiError {
        User u = r.user();
        Item i = r.item(Json.str(r.q(), "itemID"));
        if (Json.bool(r.q(), "wishListState", true)) {
            i.wishers.add(u.id);
        } else {
            i.wishers.remove(u.id);
        }
        return null;
    }

    private ObjectNode wishList(Request r) throws ApiError {
        User u = r.user();
        List<Item> list = new ArrayList<>();
        for (Item i : r.store.items.values()) {
            if (i.wishers.contains(u.id) && r.store.visibleTo(i, u)) {
                list.add(i);
            }
        }
        sort(list, "createdAt", false, null);
        return itemList(r.store, list, r.body.path("r"), u);
    }

    private ObjectNode setVisible(Request r) throws ApiError {
        Item i = ownItem(r, Json.str(r.q(), "itemID"));
        i.publiclyVisible = Json.bool(r.q(), "publiclyVisibleState", true);
        return null;
    }

    private ObjectNode setSold(Request r) throws ApiError {
        Item i = ownItem(r, Json.str(r.q(), "itemID"));
        if (Json.bool(r.q(), "soldState", true)) {
            markSold(r.store, i, r.user());
        } else {
            i.state = Store.ITEM_AVAILABLE;
        }
        return null;
    }

    /** Marks an item sold: deals with an order hear "sold", other open offers are closed. */
    static void markSold(Store s, Item i, User seller) {
        if (i.state == Store.ITEM_SOLD) {
            return;
        }
        i.state = Store.ITEM_SOLD;
        for (Flow f : s.flowsOfItem(i.id)) {
            if (f.orderId != null) {
                s.addMessage(f, "sold", seller, null);
            } else if ("open".equals(f.state)) {
                f.state = "closed";
                s.addMessage(f, "soldother", seller, null);
                ObjectNode props = Json.obj();
                props.put("itemID", i.id);
                props.put("collectionID", f.id);
                s.alert(s.users.get(f.buyerId), "soldother", seller, i.name + " was sold to someone else", props);
            }
        }
    }

    private ObjectNode report(Request r) throws ApiError {
        User u = r.user();
        Item i = r.item(Json.str(r.body.path("f"), "itemID"));
        if (i.sellerId.equals(u.id)) {
            throw ApiError.bad("You can't report your own item");
        }
        if (i.reporters.add(u.id)) {
            ObjectNode entry = Json.obj();
            entry.put("itemID", i.id);
            entry.put("userID", u.id);
            r.store.record("report", entry);
        }
        return null;
    }

    private ObjectNode share(Request r) throws ApiError {
        User u = r.user();
        Item i = r.item(r.str("itemID"));
        JsonNode destinations = r.body.path("destinations");
        if (!destinations.isArray() || destinations.size() == 0) {
            throw ApiError.bad("Choose where to share");
        }
        for (JsonNode d : destinations) {
            String type = Json.str(d, "type");
            if (("FB".equals(type) || "TW".equals(type)) && !u.networks.containsKey(type)) {
                throw ApiError.bad("Connect " + type + " first");
            }
        }
        ObjectNode entry = Json.obj();
        entry.put("itemID", i.id);
        entry.put("userID", u.id);
        entry.set("destinations", destinations);
        r.store.record("share", entry);
        return null;
    }

    // ---- uploads ----

    private ObjectNode upload(Request r) throws ApiError {
        r.user();
        Store s = r.store;
        byte[] bytes;
        JsonNode data = r.body.get(UPLOAD_KEY);
        if (data != null && data.isBinary()) {
            try {
                bytes = data.binaryValue();
            } catch (java.io.IOException e) {
                bytes = null;
            }
        } else {
            String url = r.need(r.body, "url");
            String prefix = r.server.baseUrl() + "/resources/";
            Store.Upload existing = url.startsWith(prefix) ? s.uploads.get(url.substring(prefix.length())) : null;
            if (existing == null) {
                throw ApiError.bad("The image could not be fetched");
            }
            bytes = existing.bytes;
        }
        if (bytes == null || bytes.length == 0) {
            throw ApiError.bad("The file is empty");
        }
        Store.Upload upload = new Store.Upload();
        upload.bytes = bytes;
        boolean png = bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        upload.contentType = png ? "image/png" : "image/jpeg";
        String name = s.newId() + (png ? ".png" : ".jpg");
        s.uploads.put(name, upload);
        ObjectNode reply = Json.obj();
        reply.put("resourceIdentifier", r.server.baseUrl() + "/resources/" + name);
        return reply;
    }

    // ---- brands, sizes, hashtags ----

    private ObjectNode brands(Request r) throws ApiError {
        String name = r.str("name");
        TreeSet<String> all = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        all.addAll(r.store.brands);
        List<String> names = new ArrayList<>();
        for (String b : all) {
            if (name == null || b.toLowerCase(Locale.US).startsWith(name.toLowerCase(Locale.US))) {
                names.add(b);
            }
        }
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray("brands");
        for (String b : r.body.has("r") ? Store.page(names, r.body.get("r"), names.size()) : names) {
            a.addObject().put("name", b);
        }
        return reply;
    }

    private ObjectNode createBrand(Request r) throws ApiError {
        r.user();
        String name = r.need(r.body.path("brand"), "name").trim();
        for (String b : r.store.brands) {
            if (b.equalsIgnoreCase(name)) {
                return null;
            }
        }
        r.store.brands.add(name);
        return null;
    }

    private ObjectNode sizes(Request r) throws ApiError {
        String subcategory = r.need(r.body, "subcategory");
        ObjectNode reply = Json.obj();
        ArrayNode sizes = reply.putArray("sizes");
        for (JsonNode size : r.store.data.path("sizes").path(subcategory)) {
            sizes.add(size);
        }
        return reply;
    }

    private ObjectNode autocompleteHashtag(Request r) throws ApiError {
        String prefix = r.need(r.body, "partialHashtag").replaceFirst("^#", "").toLowerCase(Locale.US);
        TreeSet<String> tags = new TreeSet<>();
        for (Item i : r.store.items.values()) {
            for (String h : i.hashtags) {
                if (h.toLowerCase(Locale.US).startsWith(prefix)) {
                    tags.add(h);
                }
            }
        }
        ObjectNode reply = Json.obj();
        reply.set("potentialMatches", Json.arr(tags));
        return reply;
    }

    // ---- comments ----

    private ObjectNode comments(Request r) throws ApiError {
        Item i = r.item(r.str("itemID"));
        List<Msg> newestFirst = new ArrayList<>(i.comments);
        java.util.Collections.reverse(newestFirst);
        List<Msg> page = new ArrayList<>(Store.page(newestFirst, r.body.path("r"), 30));
        java.util.Collections.reverse(page);
        ObjectNode reply = Json.obj();
        ArrayNode messages = reply.putArray("messages");
        for (Msg m : page) {
            messages.add(r.store.message(m, r.optUser()));
        }
        return reply;
    }

    private ObjectNode newComment(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        Item i = r.item(Json.str(r.q(), "itemID"));
        String text = Json.str(r.body.path("m"), "payload");
        if (text == null || text.trim().isEmpty()) {
            throw ApiError.bad("Write a comment first");
        }
        Msg m = new Msg();
        m.id = s.newId();
        m.type = "comment";
        m.authorId = u.id;
        m.payload = Json.MAPPER.getNodeFactory().textNode(text.trim());
        m.at = System.currentTimeMillis();
        m.readBy.add(u.id);
        i.comments.add(m);
        ObjectNode props = Json.obj();
        props.put("itemID", i.id);
        props.set("itemMeta", s.itemMeta(i, null));
        props.put("userID", u.id);
        s.alert(s.users.get(i.sellerId), "comment", u, u.username + " commented on " + i.name + ": " + m.payload.asText(), props);
        Matcher mention = MENTION.matcher(text);
        while (mention.find()) {
            User mentioned = s.userByName(mention.group(1));
            if (mentioned != null && !mentioned.id.equals(i.sellerId)) {
                s.alert(mentioned, "mention", u, u.username + " mentioned you: " + m.payload.asText(), props.deepCopy());
            }
        }
        ObjectNode reply = Json.obj();
        reply.put("messageID", m.id);
        return reply;
    }
}
