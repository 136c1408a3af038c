// Part of the replacement backend (stubs/server): a stand-in for the marketplace's server, which can't be had here.
// It answers the calls of shared docs/API.md on loopback from in-memory state; see ReplacementServer.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.ReplacementServer.ApiError;
import server.ReplacementServer.Handler;
import server.ReplacementServer.Request;
import server.Store.Alert;
import server.Store.User;

/**
 * Reference data from the data file (categories, places, marketplaces, shopping lists) and the
 * alerts that other users' actions made.
 */
final class InfoApi {

    private static final List<String> BUY_SELL = List.of("offermade", "offerupdated", "offercancelled", "offerdeclined",
            "offeraccepted", "text", "sold", "soldother", "shipped", "received", "paymentpaid", "meetupconfirmed",
            "balanceupdated", "ordercreated", "ordercancelled", "rating");

    void register(Map<String, Handler> routes) {
        routes.put("4/categories", r -> copy("categories", r.store.data.path("categories")));
        routes.put("1/countries", r -> copy("countries", r.store.data.path("countries")));
        routes.put("1/regionsCities", this::regionsCities);
        routes.put("1/cities", this::cities);
        routes.put("1/marketplaces", this::marketplaces);
        routes.put("1/myMarketplaces", this::myMarketplaces);
        routes.put("1/joinMarketplace", this::join);
        routes.put("1/leaveMarketplace", this::leave);
        routes.put("1/createRequestForNewMarketplace", this::requestMarketplace);
        routes.put("1/shoppingLists", this::shoppingLists);
        routes.put("4/alerts", this::alerts);
        routes.put("2/alertsCount", this::alertsCount);
        routes.put("2/dismissAlert", this::dismissAlert);
        routes.put("2/searchAlerts", this::searchAlerts);
        routes.put("2/createSearchAlert", this::createSearchAlert);
        routes.put("2/deleteSearchAlert", this::deleteSearchAlert);
    }

    private static ObjectNode copy(String key, JsonNode value) {
        ObjectNode reply = Json.obj();
        reply.set(key, value.deepCopy());
        return reply;
    }

    private JsonNode country(Request r) throws ApiError {
        String country = r.need(r.body, "country");
        JsonNode geo = r.store.data.path("geo").path(country);
        if (geo.isMissingNode()) {
            throw ApiError.bad("Unknown country " + country);
        }
        return geo;
    }

    private ObjectNode regionsCities(Request r) throws ApiError {
        JsonNode geo = country(r);
        ObjectNode reply = Json.obj();
        ArrayNode regions = reply.putArray("regions");
        ArrayNode cities = reply.putArray("cities");
        // A country with regions lists them (its cities come from 1/cities); one without lists its cities.
        for (Map.Entry<String, JsonNode> e : AccountApi.iterable(geo.path("regions"))) {
            regions.add(e.getKey());
        }
        for (JsonNode city : geo.path("cities")) {
            cities.add(city.asText());
        }
        reply.put("capital", geo.path("capital").asText());
        reply.set("secondaryCities", geo.path("secondaryCities").deepCopy());
        return reply;
    }

    private ObjectNode cities(Request r) throws ApiError {
        JsonNode geo = country(r);
        String region = r.need(r.body, "region");
        JsonNode cities = geo.path("regions").path(region);
        if (cities.isMissingNode()) {
            throw ApiError.bad("Unknown region " + region);
        }
        return copy("cities", cities);
    }

    /** The banners go as the JSON text of their array: the client reads "lists" with getString. */
    private ObjectNode shoppingLists(Request r) {
        ObjectNode reply = Json.obj();
        reply.put("lists", r.store.data.path("shoppingBanners").toString());
        return reply;
    }

    // ---- marketplaces ----

    private static ObjectNode publicMarketplace(JsonNode m) {
        ObjectNode o = Json.obj();
        for (String key : new String[]{"marketplaceID", "marketplaceURL", "image", "country", "localizations"}) {
            if (m.has(key)) {
                o.set(key, m.get(key).deepCopy());
            }
        }
        return o;
    }

    private static JsonNode marketplace(Request r, String id) throws ApiError {
        for (JsonNode m : r.store.data.path("marketplaces")) {
            if (m.path("marketplaceID").asText().equals(id)) {
                return m;
            }
        }
        throw ApiError.bad("Unknown marketplace");
    }

    private ObjectNode marketplaces(Request r) throws ApiError {
        String country = r.str("country");
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray("marketplaces");
        for (JsonNode m : r.store.data.path("marketplaces")) {
            if (country == null || country.equalsIgnoreCase(m.path("country").asText())) {
                a.add(publicMarketplace(m));
            }
        }
        return reply;
    }

    private ObjectNode myMarketplaces(Request r) throws ApiError {
        User u = r.user();
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray("marketplaces");
        for (String id : u.marketplaces) {
            a.add(publicMarketplace(marketplace(r, id)));
        }
        return reply;
    }

    private ObjectNode join(Request r) throws ApiError {
        User u = r.user();
        String id = r.need(r.body, "marketplaceID");
        JsonNode m = marketplace(r, id);
        JsonNode verification = r.body.path("verification");
        String email = Json.str(verification, "email");
        String secret = Json.str(verification, "sharedSecret");
        String domain = Json.str(m, "emailDomain");
        String status;
        if (u.marketplaces.contains(id)) {
            status = "joined";
        } else if (u.country != null && !u.country.equals(m.path("country").asText(u.country))) {
            status = "ineligible";
        } else if (secret != null && secret.equals(Json.str(m, "sharedSecret"))) {
            status = "joined";
        } else if (domain != null || Json.str(m, "sharedSecret") != null) {
            if (email != null && domain != null && email.toLowerCase().endsWith("@" + domain.toLowerCase())) {
                status = "joined";
            } else if (email != null || secret != null) {
                status = "ineligible";
            } else {
                status = "pending";
            }
        } else {
            status = "joined";
        }
        if (status.equals("joined")) {
            u.marketplaces.add(id);
            u.pendingMarketplaces.remove(id);
        } else if (status.equals("pending")) {
            u.pendingMarketplaces.add(id);
        }
        ObjectNode reply = Json.obj();
        reply.put("status", status);
        return reply;
    }

    private ObjectNode leave(Request r) throws ApiError {
        User u = r.user();
        if (!u.marketplaces.remove(r.need(r.body, "marketplaceID"))) {
            throw ApiError.bad("You are not a member of this marketplace");
        }
        return null;
    }

    private ObjectNode requestMarketplace(Request r) throws ApiError {
        String name = r.need(r.q(), "name");
        String email = r.need(r.q(), "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw ApiError.bad("This email address is not valid");
        }
        ObjectNode entry = Json.obj();
        entry.put("name", name);
        entry.put("email", email);
        r.store.record("marketplaceRequest", entry);
        return null;
    }

    // ---- alerts ----

    private static List<Alert> alertsOf(Request r, User u, String category) {
        List<Alert> list = new ArrayList<>();
        for (int k = r.store.alerts.size() - 1; k >= 0; k--) {
            Alert a = r.store.alerts.get(k);
            if (a.userId.equals(u.id) && !a.dismissed && (!"BUYSELL".equals(category) || BUY_SELL.contains(a.type))) {
                list.add(a);
            }
        }
        return list;
    }

    private ObjectNode alerts(Request r) throws ApiError {
        User u = r.user();
        List<String> categories = Json.strings(r.body, "categories");
        if (categories.isEmpty()) {
            categories = List.of("ALL");
        }
        ObjectNode reply = Json.obj();
        ArrayNode out = reply.putArray("alertCategories");
        List<Alert> seen = new ArrayList<>();
        for (String category : categories) {
            if (!category.equals("ALL") && !category.equals("BUYSELL")) {
                throw ApiError.bad("Unknown alert category " + category);
            }
            List<Alert> list = alertsOf(r, u, category);
            ObjectNode c = out.addObject();
            c.put("category", category);
            c.put("unread", (int) list.stream().filter(a -> !a.read).count());
            ArrayNode alerts = c.putArray("alerts");
            for (Alert a : Store.page(list, r.body.path("r"), 30)) {
                alerts.add(r.store.alertJson(a));
                seen.add(a);
            }
        }
        for (Alert a : seen) {
            a.read = true;
        }
        return reply;
    }

    private ObjectNode alertsCount(Request r) throws ApiError {
        User u = r.user();
        ObjectNode reply = Json.obj();
        reply.put("alertsCount", (int) alertsOf(r, u, "ALL").stream().filter(a -> !a.read).count());
        return reply;
    }

    private ObjectNode dismissAlert(Request r) throws ApiError {
        User u = r.user();
        String id = r.need(r.body, "messageID");
        for (Alert a : r.store.alerts) {
            if (a.id.equals(id) && a.userId.equals(u.id)) {
                a.dismissed = true;
                a.read = true;
                return null;
            }
        }
        throw ApiError.bad("Unknown alert");
    }

    // ---- search alerts (saved searches) ----

    private ObjectNode searchAlerts(Request r) throws ApiError {
        User u = r.user();
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray("searchAlerts");
        for (ObjectNode alert : u.searchAlerts) {
            a.add(alert);
        }
        return reply;
    }

    private ObjectNode createSearchAlert(Request r) throws ApiError {
        User u = r.user();
        JsonNode filter = r.body.path("f");
        if (!filter.isObject() || !filter.path("modifiers").path("search").isObject()) {
            throw ApiError.bad("Choose what to search for first");
        }
        ObjectNode alert = Json.obj();
        alert.put("searchAlertID", r.store.newId());
        alert.set("itemsFilter", filter);
        u.searchAlerts.add(alert);
        ObjectNode reply = Json.obj();
        reply.set("searchAlert", alert);
        return reply;
    }

    private ObjectNode deleteSearchAlert(Request r) throws ApiError {
        User u = r.user();
        String id = r.need(r.q(), "searchAlertID");
        if (!u.searchAlerts.removeIf(a -> id.equals(a.path("searchAlertID").asText()))) {
            throw ApiError.bad("Unknown search alert");
        }
        return null;
    }
}
