// Part of the replacement backend (stubs/server): a stand-in for the marketplace's server, which can't be had here.
// It answers the calls of shared docs/API.md on loopback from in-memory state; see ReplacementServer.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import server.ReplacementServer.ApiError;
import server.ReplacementServer.Handler;
import server.ReplacementServer.Request;
import server.Store.User;

/**
 * Accounts, sessions, profiles, follows, friends, settings and push registration.
 */
final class AccountApi {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern USERNAME = Pattern.compile("[a-zA-Z0-9\\-_]{3,30}");

    void register(Map<String, Handler> routes) {
        routes.put("2/logIn", this::logIn);
        routes.put("2/register", this::registerEmail);
        routes.put("3/authenticate", this::authenticate);
        routes.put("2/logOut", this::logOut);
        routes.put("2/requestEMPasswordResetLink", this::passwordReset);
        routes.put("1/isEMEmailClaimed", this::emailClaimed);
        routes.put("2/checkUsernameAvailability", this::usernameAvailable);
        routes.put("1/myProfile", this::myProfile);
        routes.put("3/updateProfile", this::updateProfile);
        routes.put("3/connectedSocialNetworks", this::connectedNetworks);
        routes.put("2/user", this::user);
        routes.put("2/followers", r -> followList(r, true));
        routes.put("2/following", r -> followList(r, false));
        routes.put("2/setUserFollowingState", this::setFollowing);
        routes.put("2/findUsers", this::findUsers);
        routes.put("3/recommendedUsers", this::recommendedUsers);
        routes.put("1/myFriends", this::myFriends);
        routes.put("1/facebookAccounts", this::facebookAccounts);
        routes.put("1/autocompleteUsername", this::autocompleteUsername);
        routes.put("2/shareGeneric", this::shareGeneric);
        routes.put("3/settings", this::settings);
        routes.put("1/setNotificationState", this::setNotificationState);
        routes.put("1/notificationStatus", this::notificationStatus);
        routes.put("2/registerDeviceForPushNotifications", this::registerPush);
        routes.put("1/createUtmAnalytic", this::utm);
    }

    // ---- sessions ----

    private static String network(JsonNode passport) {
        String n = Json.str(passport, "type");
        if (n == null) {
            n = Json.str(passport, "network");
        }
        return n == null ? null : n.toUpperCase(Locale.US);
    }

    private static JsonNode credentials(JsonNode passport) {
        JsonNode c = passport.path("credentials");
        return c.isObject() ? c : passport;
    }

    private ObjectNode authResult(Store s, User u, String token) {
        ObjectNode o = Json.obj();
        ObjectNode a = o.putObject("a");
        a.put("userID", u.id);
        a.put("accessToken", token);
        o.set("profile", s.userProfile(u));
        o.put("newUser", u.newUser);
        o.put("usernameRegistered", u.usernameRegistered);
        o.put("countryChosen", u.countryChosen);
        o.put("emailEMConfirmed", u.emailConfirmed);
        o.set("onboarding", s.onboarding(u));
        if (!u.countryChosen) {
            String guess = guessCountry(s, u.location);
            o.put("guessCountry", guess);
            o.put("guessCapital", s.data.path("geo").path(guess).path("capital").asText(""));
        }
        return o;
    }

    private static String guessCountry(Store s, JsonNode location) {
        String best = s.data.path("defaultCountry").asText("MY");
        if (location != null && location.has("lat") && location.has("lng")) {
            double bestDistance = Double.MAX_VALUE;
            for (Map.Entry<String, JsonNode> e : iterable(s.data.path("geo"))) {
                double d = ItemApi.distanceKm(location, e.getValue());
                if (d < bestDistance) {
                    bestDistance = d;
                    best = e.getKey();
                }
            }
        }
        return best;
    }

    static Iterable<Map.Entry<String, JsonNode>> iterable(JsonNode object) {
        return object::fields;
    }

    private User newUser(Store s) {
        User u = new User();
        u.id = s.newId();
        u.createdAt = System.currentTimeMillis();
        u.lastSeenAt = u.createdAt;
        u.newUser = true;
        for (JsonNode type : s.data.path("notificationTypes")) {
            u.notificationSettings.put(type.asText(), new java.util.LinkedHashSet<>(List.of("push", "email")));
        }
        s.users.put(u.id, u);
        return u;
    }

    private void checkUsername(Store s, String username, User self) throws ApiError {
        if (!USERNAME.matcher(username).matches()) {
            throw ApiError.bad("A username has 3 to 30 letters, digits, '-' or '_'");
        }
        User other = s.userByName(username);
        if (other != null && other != self) {
            throw ApiError.bad("This username is already taken");
        }
    }

    private void checkEmail(Store s, String email, User self) throws ApiError {
        if (!EMAIL.matcher(email).matches()) {
            throw ApiError.bad("This email address is not valid");
        }
        User other = s.userByEmail(email);
        if (other != null && other != self) {
            throw ApiError.bad("This email address is already registered");
        }
    }

    private void checkCountry(Store s, String country) throws ApiError {
        for (JsonNode c : s.data.path("countries")) {
            if (c.path("code").asText().equals(country)) {
                return;
            }
        }
        throw ApiError.bad("Unknown country " + country);
    }

    private ObjectNode logIn(Request r) throws ApiError {
        JsonNode p = r.body.path("p");
        if (!"EM".equals(network(p))) {
            throw ApiError.bad("An email passport is needed");
        }
        return emailLogIn(r, credentials(p));
    }

    private ObjectNode emailLogIn(Request r, JsonNode creds) throws ApiError {
        String identifier = Json.str(creds, "identifier");
        if (identifier == null) {
            identifier = Json.str(creds, "email");
        }
        String password = Json.str(creds, "password");
        if (identifier == null || password == null) {
            throw ApiError.bad("Enter your email and password");
        }
        User u = r.store.userByEmail(identifier);
        if (u == null) {
            u = r.store.userByName(identifier);
        }
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw ApiError.bad("Wrong email or password");
        }
        if (u.blocked) {
            throw new ApiError(2, "This user is blocked", 8, null);
        }
        u.language = r.str("language");
        return authResult(r.store, u, r.store.newToken(u));
    }

    private ObjectNode registerEmail(Request r) throws ApiError {
        Store s = r.store;
        JsonNode creds = credentials(r.body.path("p"));
        String email = Json.str(creds, "email");
        if (email == null) {
            email = Json.str(creds, "identifier");
        }
        String password = Json.str(creds, "password");
        if (email == null) {
            throw ApiError.bad("Enter your email address");
        }
        checkEmail(s, email, null);
        if (password == null || password.length() < 6) {
            throw ApiError.bad("A password has at least 6 characters");
        }
        String username = r.str("username");
        if (username != null) {
            checkUsername(s, username, null);
        }
        String country = r.str("country");
        if (country != null) {
            checkCountry(s, country);
        }
        User u = newUser(s);
        u.email = email;
        u.password = password;
        u.networks.put("EM", email);
        u.networkNames.put("EM", email);
        u.language = r.str("language");
        if (username != null) {
            u.username = username;
            u.usernameRegistered = true;
        } else {
            u.username = "user" + u.id;
            u.temporaryUsername = true;
        }
        if (country != null) {
            u.country = country;
            u.countryChosen = true;
        }
        u.city = r.str("city");
        ObjectNode reply = authResult(s, u, s.newToken(u));
        // The client finishes an email sign-up with 3/updateProfile (onboarding:true); until then
        // the new account's username counts as not registered.
        reply.put("usernameRegistered", false);
        ((ObjectNode) reply.get("onboarding")).put("usernameRegistered", false);
        return reply;
    }

    private ObjectNode authenticate(Request r) throws ApiError {
        Store s = r.store;
        JsonNode p = r.body.path("p");
        String network = network(p);
        JsonNode creds = credentials(p);
        if ("EM".equals(network)) {
            return emailLogIn(r, creds);
        }
        String networkUserId = Json.str(creds, "userID");
        String secret = "FB".equals(network) ? Json.str(creds, "accessToken")
                : "TW".equals(network) ? Json.str(creds, "token")
                : "GP".equals(network) ? Json.str(creds, "oneTimeCode") : null;
        if (network == null || networkUserId == null || secret == null
                || ("TW".equals(network) && Json.str(creds, "tokenSecret") == null)) {
            throw ApiError.bad("The sign-in with " + (network == null ? "this network" : network) + " is incomplete");
        }
        if ("FB".equals(network) && !s.requiredFacebookScopes.isEmpty()) {
            String refused = s.refusedFacebookTokens.get(networkUserId);
            // Facebook grants scopes to the user, not to a token: the retry after the client asked for them passes.
            if (refused == null) {
                s.refusedFacebookTokens.put(networkUserId, secret);
                ObjectNode extra = Json.obj();
                extra.put("action", "authenticate");
                ObjectNode scope = Json.obj();
                scope.put("network", "FB");
                scope.set("scopes", Json.arr(s.requiredFacebookScopes));
                ObjectNode info = Json.obj();
                info.putArray("scopes").add(scope);
                extra.put("info", info.toString());
                throw new ApiError(5, "More Facebook permissions are needed", 0, extra);
            }
        }
        User owner = s.userByNetwork(network, networkUserId);
        User caller = r.optUser();
        if (caller != null) {
            if (owner != null && owner != caller) {
                throw ApiError.bad("This " + network + " account is connected to another user");
            }
            caller.networks.put(network, networkUserId);
            caller.networkNames.putIfAbsent(network, networkUserId);
            return authResult(s, caller, Json.str(r.body.path("a"), "accessToken"));
        }
        User u = owner;
        if (u == null) {
            u = newUser(s);
            u.username = network.toLowerCase(Locale.US) + u.id;
            u.temporaryUsername = true;
            u.networks.put(network, networkUserId);
            u.networkNames.put(network, networkUserId);
            u.emailConfirmed = true;
        }
        if (r.body.path("location").isObject()) {
            u.location = r.body.get("location");
        }
        if (u.blocked) {
            throw new ApiError(2, "This user is blocked", 8, null);
        }
        u.language = r.str("language");
        return authResult(s, u, s.newToken(u));
    }

    private ObjectNode logOut(Request r) throws ApiError {
        r.user();
        r.store.tokens.remove(Json.str(r.body.path("a"), "accessToken"));
        return null;
    }

    private ObjectNode passwordReset(Request r) throws ApiError {
        String email = r.need(r.body, "email");
        User u = r.store.userByEmail(email);
        if (u == null) {
            throw ApiError.bad("No account is registered with this email");
        }
        ObjectNode reply = Json.obj();
        reply.put("facebookPassport", u.password == null && u.networks.containsKey("FB"));
        if (u.password != null) {
            ObjectNode entry = Json.obj();
            entry.put("email", u.email);
            entry.put("userID", u.id);
            r.store.record("passwordReset", entry);
        }
        return reply;
    }

    private ObjectNode emailClaimed(Request r) throws ApiError {
        ObjectNode reply = Json.obj();
        reply.put("claimed", r.store.userByEmail(r.need(r.body, "email")) != null);
        return reply;
    }

    private ObjectNode usernameAvailable(Request r) throws ApiError {
        String username = r.need(r.q(), "username");
        User other = r.store.userByName(username);
        ObjectNode reply = Json.obj();
        reply.put("available", USERNAME.matcher(username).matches() && (other == null || other == r.optUser()));
        return reply;
    }

    // ---- profile ----

    private ObjectNode myProfile(Request r) throws ApiError {
        User u = r.user();
        ObjectNode reply = Json.obj();
        reply.set("profile", r.store.userProfile(u));
        reply.set("onboarding", r.store.onboarding(u));
        return reply;
    }

    private ObjectNode updateProfile(Request r) throws ApiError {
        Store s = r.store;
        User u = r.user();
        JsonNode b = r.body;
        String username = Json.str(b, "username");
        String email = Json.str(b, "email");
        String country = Json.str(b, "country");
        if (username != null) {
            checkUsername(s, username, u);
        }
        if (email != null) {
            checkEmail(s, email, u);
        }
        if (country != null) {
            checkCountry(s, country);
        }
        boolean onboarding = Json.bool(b, "onboarding", false);
        if (onboarding && (username == null && !u.usernameRegistered || country == null && !u.countryChosen)) {
            throw ApiError.bad("Choose a username and a country");
        }
        if (username != null) {
            u.username = username;
            u.usernameRegistered = true;
            u.temporaryUsername = false;
        }
        if (email != null) {
            u.email = email;
            u.networkNames.putIfAbsent("EM", email);
        }
        if (country != null) {
            u.country = country;
            u.countryChosen = true;
        }
        if (Json.str(b, "city") != null) {
            u.city = Json.str(b, "city");
        }
        if (Json.str(b, "bio") != null) {
            u.bio = Json.str(b, "bio");
        }
        if (Json.str(b, "profilePic") != null) {
            u.profilePic = Json.str(b, "profilePic");
        }
        if (Json.str(b, "coverPic") != null) {
            u.coverPic = Json.str(b, "coverPic");
        }
        String phone = Json.str(b, "mobilePhone");
        if (phone != null) {
            u.mobilePhone = phone;
            if (!u.mobilePhones.contains(phone)) {
                u.mobilePhones.add(phone);
            }
        }
        if (b.path("location").isObject()) {
            u.location = b.get("location");
        }
        List<String> friendPhones = Json.strings(b, "friendPhones");
        if (!friendPhones.isEmpty()) {
            u.friendPhones.clear();
            u.friendPhones.addAll(friendPhones);
        }
        ObjectNode reply = Json.obj();
        reply.set("profile", s.userProfile(u));
        int friends = phoneFriends(s, u, u.friendPhones).size();
        reply.put("socialFriendsCount", friends);
        reply.put("recommendedUsersCount", recommended(s, u, 20).size());
        if (friends > 0) {
            reply.put("socialNetworkName", "PB");
        }
        if (onboarding) {
            u.newUser = false;
        }
        return reply;
    }

    private ObjectNode connectedNetworks(Request r) throws ApiError {
        User u = r.user();
        ObjectNode reply = Json.obj();
        ArrayNode networks = reply.putArray("networks");
        for (Map.Entry<String, String> e : u.networks.entrySet()) {
            ObjectNode n = networks.addObject();
            n.put("network", e.getKey());
            n.put("userName", u.networkNames.getOrDefault(e.getKey(), e.getValue()));
        }
        return reply;
    }

    private ObjectNode user(Request r) throws ApiError {
        String userId = Json.str(r.q(), "userID");
        String username = Json.str(r.q(), "username");
        User u = userId != null ? r.store.users.get(userId) : username != null ? r.store.userByName(username) : null;
        if (u == null) {
            throw ApiError.bad("Unknown user");
        }
        ObjectNode reply = Json.obj();
        reply.set("user", r.store.detailedUser(u, r.optUser()));
        return reply;
    }

    // ---- follows and people ----

    private ObjectNode followList(Request r, boolean followers) throws ApiError {
        User viewer = r.user();
        User u = r.otherUser(Json.str(r.q(), "userID"));
        List<User> list = new ArrayList<>();
        for (User o : r.store.users.values()) {
            if (followers ? o.following.contains(u.id) : u.following.contains(o.id)) {
                list.add(o);
            }
        }
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray(followers ? "followers" : "following");
        for (User o : Store.page(list, r.body.path("r"), 30)) {
            a.add(r.store.basicUser(o, viewer));
        }
        return reply;
    }

    private ObjectNode setFollowing(Request r) throws ApiError {
        User u = r.user();
        User target = r.otherUser(Json.str(r.q(), "userID"));
        if (target == u) {
            throw ApiError.bad("You can't follow yourself");
        }
        boolean follow = Json.bool(r.q(), "followingState", true);
        if (follow && u.following.add(target.id)) {
            ObjectNode props = Json.obj();
            props.put("followerID", u.id);
            props.put("userID", u.id);
            props.put("username", u.username);
            r.store.alert(target, "following", u, u.username + " started following you", props);
        } else if (!follow) {
            u.following.remove(target.id);
        }
        return null;
    }

    private ObjectNode findUsers(Request r) throws ApiError {
        String text = Json.str(r.q(), "string");
        List<String> countries = Json.strings(r.q(), "countries");
        List<User> list = new ArrayList<>();
        for (User o : r.store.users.values()) {
            boolean textOk = text == null || o.username.toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US).trim());
            if (textOk && !o.blocked && (countries.isEmpty() || countries.contains(o.country))) {
                list.add(o);
            }
        }
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray("users");
        for (User o : Store.page(list, r.body.path("r"), 30)) {
            a.add(r.store.detailedUser(o, r.optUser()));
        }
        return reply;
    }

    private List<User> recommended(Store s, User viewer, int length) {
        List<User> list = new ArrayList<>();
        for (User o : s.users.values()) {
            if (o != viewer && !o.blocked && !viewer.following.contains(o.id) && s.listedCount(o) > 0) {
                list.add(o);
            }
        }
        list.sort(Comparator.comparingInt((User o) -> -s.listedCount(o)).thenComparingInt(o -> -s.followerCount(o)));
        return list.size() > length ? list.subList(0, length) : list;
    }

    private ObjectNode recommendedUsers(Request r) throws ApiError {
        User viewer = r.user();
        Store s = r.store;
        ObjectNode reply = Json.obj();
        ArrayNode a = reply.putArray("recommendedUsers");
        boolean samples = Json.bool(r.body, "withSampleItems", false);
        for (User o : recommended(s, viewer, Json.integer(r.body, "length", 20))) {
            ObjectNode ru = s.basicUser(o, viewer);
            ru.put("followerCount", String.valueOf(s.followerCount(o)));
            ru.put("itemCount", String.valueOf(s.listedCount(o)));
            ArrayNode sampleItems = ru.putArray("sampleItems");
            if (samples) {
                for (Store.Item i : s.items.values()) {
                    if (i.sellerId.equals(o.id) && i.state == Store.ITEM_AVAILABLE && i.publiclyVisible && sampleItems.size() < 3) {
                        sampleItems.add(s.basicItem(i));
                    }
                }
            }
            a.add(ru);
        }
        return reply;
    }

    private static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.length() > 8 ? d.substring(d.length() - 8) : d;
    }

    private List<User> phoneFriends(Store s, User viewer, List<String> phones) {
        List<String> wanted = new ArrayList<>();
        for (String p : phones) {
            if (digits(p).length() >= 6) {
                wanted.add(digits(p));
            }
        }
        List<User> list = new ArrayList<>();
        for (User o : s.users.values()) {
            if (o == viewer || o.blocked) {
                continue;
            }
            for (String p : o.mobilePhones) {
                if (wanted.contains(digits(p)) && !list.contains(o)) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    private ObjectNode myFriends(Request r) throws ApiError {
        User u = r.user();
        Store s = r.store;
        List<String> networks = Json.strings(r.body, "networks");
        List<String> phones = Json.strings(r.body, "phones");
        if (phones.isEmpty()) {
            phones = u.friendPhones;
        }
        ObjectNode friends = Json.obj();
        for (String network : List.of("FB", "TW", "PB")) {
            ObjectNode wrapper = friends.putObject(network);
            ArrayNode list = wrapper.putArray("friends");
            boolean wanted = networks.isEmpty() || networks.contains(network);
            if ("PB".equals(network)) {
                wrapper.put("connected", !phones.isEmpty());
                if (wanted) {
                    for (User o : Store.page(phoneFriends(s, u, phones), r.body.path("r"), 100)) {
                        ObjectNode f = list.addObject();
                        f.put("networkUserID", o.mobilePhone);
                        f.put("name", o.username);
                        Store.putOpt(f, "networkProfileImage", o.profilePic);
                        f.set("user", s.basicUser(o, u));
                    }
                }
            } else {
                wrapper.put("connected", u.networks.containsKey(network));
                Map<String, String> known = u.networks.containsKey(network)
                        ? s.networkFriends.get(network + ":" + u.networks.get(network)) : null;
                if (wanted && known != null) {
                    for (Map.Entry<String, String> e : known.entrySet()) {
                        User member = s.userByNetwork(network, e.getKey());
                        if (member == null && Json.bool(r.body, "obvafenUserOnly", false)) {
                            continue;
                        }
                        ObjectNode f = list.addObject();
                        f.put("networkUserID", e.getKey());
                        f.put("name", e.getValue());
                        if (member != null) {
                            f.set("user", s.basicUser(member, u));
                        }
                    }
                }
            }
        }
        ObjectNode reply = Json.obj();
        reply.set("socialNetworkFriends", friends);
        return reply;
    }

    private ObjectNode facebookAccounts(Request r) throws ApiError {
        User u = r.user();
        ObjectNode reply = Json.obj();
        ArrayNode accounts = reply.putArray("accounts");
        if (u.networks.containsKey("FB")) {
            ObjectNode a = accounts.addObject();
            a.put("accountId", "$main");
            a.put("name", u.networkNames.getOrDefault("FB", u.username));
            Map<String, String> pages = r.store.facebookPages.get(u.networks.get("FB"));
            if (pages != null) {
                for (Map.Entry<String, String> e : pages.entrySet()) {
                    accounts.addObject().put("accountId", e.getKey()).put("name", e.getValue());
                }
            }
        }
        return reply;
    }

    private ObjectNode autocompleteUsername(Request r) throws ApiError {
        String partial = r.str("partialUsername");
        ObjectNode reply = Json.obj();
        ArrayNode matches = reply.putArray("potentialMatches");
        String prefix = partial == null ? "" : partial.replaceFirst("^@", "").toLowerCase(Locale.US);
        for (User o : r.store.users.values()) {
            if (!o.blocked && o.username.toLowerCase(Locale.US).startsWith(prefix) && matches.size() < 10) {
                matches.add(r.store.basicUser(o, null));
            }
        }
        return reply;
    }

    private ObjectNode shareGeneric(Request r) throws ApiError {
        User u = r.user();
        r.need(r.body, "message");
        for (String network : Json.strings(r.body, "networks")) {
            if (!u.networks.containsKey(network)) {
                throw ApiError.bad("Connect " + network + " first");
            }
        }
        ObjectNode entry = ((ObjectNode) r.body).deepCopy();
        entry.remove("a");
        entry.put("userID", u.id);
        r.store.record("share", entry);
        return null;
    }

    // ---- settings and push ----

    private ObjectNode settings(Request r) throws ApiError {
        User u = r.user();
        ObjectNode settings = Json.obj();
        ObjectNode notifications = settings.putObject("notificationSettings");
        for (Map.Entry<String, Set<String>> e : u.notificationSettings.entrySet()) {
            notifications.set(e.getKey(), Json.arr(e.getValue()));
        }
        Store.putOpt(settings, "email", u.email);
        settings.set("memberOfMarketplaces", Json.arr(u.marketplaces));
        settings.set("user", r.store.basicUser(u, u));
        settings.put("emailNotifications", u.emailNotifications);
        settings.put("newsletter", u.newsletter);
        if (!u.networks.isEmpty()) {
            settings.put("profileHostingSocialNetwork", u.networks.keySet().iterator().next());
        }
        settings.set("connectedSocialNetworks", Json.arr(u.networks.keySet()));
        Store.putOpt(settings, "language", u.language);
        ObjectNode reply = Json.obj();
        reply.set("settings", settings);
        return reply;
    }

    private ObjectNode setNotificationState(Request r) throws ApiError {
        User u = r.user();
        List<String> types = Json.strings(r.body, "notifications");
        String channel = r.need(r.body, "deliveryType");
        if (types.isEmpty() || !(channel.equals("push") || channel.equals("email"))) {
            throw ApiError.bad("Choose notifications and push or email");
        }
        for (String type : types) {
            if (!u.notificationSettings.containsKey(type)) {
                throw ApiError.bad("Unknown notification " + type);
            }
        }
        boolean on = Json.bool(r.body, "state", true);
        for (String type : types) {
            if (on) {
                u.notificationSettings.get(type).add(channel);
            } else {
                u.notificationSettings.get(type).remove(channel);
            }
        }
        return null;
    }

    private ObjectNode notificationStatus(Request r) throws ApiError {
        User u = r.user();
        if (!r.body.path("notification").isObject()) {
            throw ApiError.bad("Missing notification");
        }
        ObjectNode entry = ((ObjectNode) r.body.get("notification")).deepCopy();
        entry.put("userID", u.id);
        r.store.record("notificationStatus", entry);
        return null;
    }

    private ObjectNode registerPush(Request r) throws ApiError {
        User u = r.user();
        String device = r.need(r.body.path("p"), "deviceIdentifier");
        if (Json.bool(r.q(), "registerDevice", true)) {
            if (!u.pushDevices.contains(device)) {
                u.pushDevices.add(device);
            }
        } else {
            u.pushDevices.remove(device);
        }
        ObjectNode entry = Json.obj();
        entry.put("userID", u.id);
        entry.put("deviceIdentifier", device);
        entry.put("type", Json.str(r.body.path("p"), "type"));
        entry.put("registered", u.pushDevices.contains(device));
        r.store.record("pushDevice", entry);
        return null;
    }

    private ObjectNode utm(Request r) throws ApiError {
        ObjectNode entry = ((ObjectNode) r.body).deepCopy();
        entry.remove("a");
        if (entry.size() == 0) {
            throw ApiError.bad("No campaign values");
        }
        r.store.record("utm", entry);
        ObjectNode reply = Json.obj();
        reply.put("creationStatus", "created");
        return reply;
    }
}
