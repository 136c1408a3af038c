// Part of the replacement backend (stubs/server): a stand-in for the marketplace's server, which can't be had here.
// It answers the calls of shared docs/API.md on loopback from in-memory state; see ReplacementServer.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the marketplace backend, which can't be had here: a small HTTP server on loopback
 * that answers the client's calls (docs/API.md) from in-memory state built by earlier calls.
 * API calls are POST {base}/{version}/{name} with a JSON body and always get HTTP 200 with a JSON
 * object whose "s" is 0 (ok), 2 (bad request, with errorDescription; errorCode 8 for a blocked
 * user), 3 (missing or unknown token) or 5 (missing OAuth scopes). GET {base}/version, the
 * uploaded files under {base}/resources/ and the cloudbox files are served from the same base URL.
 * Reference data comes from the classpath resource /server/data.json, or from the file named by
 * the system property "obvafen.server.data" (default stubs/server/data.json).
 */
public final class ReplacementServer {

    interface Handler {
        ObjectNode handle(Request request) throws ApiError;
    }

    static final class ApiError extends Exception {
        final int status;
        final int errorCode;
        final ObjectNode extra;

        ApiError(int status, String description, int errorCode, ObjectNode extra) {
            super(description);
            this.status = status;
            this.errorCode = errorCode;
            this.extra = extra;
        }

        static ApiError bad(String description) {
            return new ApiError(2, description, 0, null);
        }
    }

    /** One API call: its body, the caller (when the credentials are valid) and the store. */
    static final class Request {
        final JsonNode body;
        final Store store;
        final ReplacementServer server;
        private final Store.User caller;

        Request(JsonNode body, Store store, ReplacementServer server, Store.User caller) {
            this.body = body;
            this.store = store;
            this.server = server;
            this.caller = caller;
        }

        Store.User user() throws ApiError {
            if (caller == null) {
                throw new ApiError(3, "Please log in again", 0, null);
            }
            return caller;
        }

        Store.User optUser() {
            return caller;
        }

        JsonNode q() {
            return body.path("q");
        }

        String str(String key) {
            return Json.str(body, key);
        }

        String need(JsonNode node, String key) throws ApiError {
            String v = Json.str(node, key);
            if (v == null) {
                throw ApiError.bad("Missing " + key);
            }
            return v;
        }

        Store.Item item(String itemId) throws ApiError {
            Store.Item item = itemId == null ? null : store.items.get(itemId);
            if (item == null || !store.visibleTo(item, caller)) {
                throw ApiError.bad("Unknown item");
            }
            return item;
        }

        Store.User otherUser(String userId) throws ApiError {
            Store.User u = userId == null ? null : store.users.get(userId);
            if (u == null) {
                throw ApiError.bad("Unknown user");
            }
            return u;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Handler> routes = new HashMap<>();
    final Store store;

    private ReplacementServer(int port, JsonNode data) throws IOException {
        store = new Store(data);
        new AccountApi().register(routes);
        new ItemApi().register(routes);
        new DealApi().register(routes);
        new InfoApi().register(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        executor = Executors.newFixedThreadPool(8);
        http.setExecutor(executor);
        http.start();
    }

    public static ReplacementServer start(int port) {
        try {
            return new ReplacementServer(port, loadData());
        } catch (IOException e) {
            throw new IllegalStateException("replacement server could not start on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- hooks for tests ----

    /** Turns the maintenance flag of GET /version on or off. */
    public synchronized void setMaintenance(boolean maintenance) {
        store.maintenance = maintenance;
    }

    /** Sets the minimum app version that GET /version announces, e.g. "9.0.0". */
    public synchronized void setMinimumVersion(String version) {
        store.minimumVersion = version;
    }

    /** Blocks a user: each of the user's calls is then refused with status 2 and errorCode 8. */
    public synchronized void blockUser(String userId) {
        Store.User u = store.users.get(userId);
        if (u != null) {
            u.blocked = true;
        }
    }

    /**
     * Makes a user a merchant whom buyers reach outside the app (the marketplace sets this; no call of the client
     * does): the phone to call, the number for SMS and the email, each null when not offered.
     */
    public synchronized void setMerchantContacts(String userId, String phone, String sms, String email) {
        Store.User u = store.users.get(userId);
        if (u != null) {
            u.merchantContacts = Json.obj();
            u.merchantContacts.put("phone", phone);
            u.merchantContacts.put("sms", sms);
            u.merchantContacts.put("email", email);
        }
    }

    /**
     * Facebook scopes a Facebook passport must have been granted: the first 3/authenticate with a
     * Facebook token is answered with status 5 asking for them; the next one for the same Facebook
     * user (sent after the client asked Facebook for the scopes) is accepted.
     */
    public synchronized void requireFacebookScopes(String... scopes) {
        store.requiredFacebookScopes.clear();
        store.requiredFacebookScopes.addAll(Arrays.asList(scopes));
    }

    /**
     * The friends a social network (FB or TW) reports for one of its accounts, network user id to name, which the
     * server would ask the network for with the account's token; 1/myFriends lists them for the user who connected
     * that account, each with the user who connected the friend's account, when there is one.
     */
    public synchronized void setNetworkFriends(String network, String networkUserId, Map<String, String> friends) {
        store.networkFriends.put(network + ":" + networkUserId, new java.util.LinkedHashMap<>(friends));
    }

    /** The Facebook pages a Facebook account manages, page id to name, which 1/facebookAccounts lists after the account. */
    public synchronized void setFacebookPages(String facebookUserId, Map<String, String> pages) {
        store.facebookPages.put(facebookUserId, new java.util.LinkedHashMap<>(pages));
    }

    /** Publishes a new version of a cloudbox file: its meta then announces the version and its URL serves the content. */
    public synchronized void publishCloudboxFile(String name, int version, JsonNode content) {
        ObjectNode file = ((ObjectNode) store.data.path("cloudbox")).putObject(name);
        file.put("version", version);
        file.set("content", content);
    }

    /**
     * What the server recorded of calls that have no read-back call: "passwordReset", "utm",
     * "report", "share", "pushDevice", "notificationStatus", "marketplaceRequest", "overlayAnswer".
     */
    public synchronized List<JsonNode> recorded(String kind) {
        List<JsonNode> list = store.records.get(kind);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("obvafen.server.port", 8080);
        ReplacementServer server = start(port);
        System.out.println("Replacement server listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private static JsonNode loadData() throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/server/data.json")) {
            if (in != null) {
                return Json.MAPPER.readTree(in);
            }
        }
        File file = new File(System.getProperty("obvafen.server.data", "stubs/server/data.json"));
        if (!file.isFile()) {
            throw new IOException("data file not found: /server/data.json on the class path or " + file.getAbsolutePath());
        }
        return Json.MAPPER.readTree(file);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            if (path.equals("version")) {
                send(ex, 200, "application/json; charset=UTF-8", json(version()));
            } else if (path.startsWith("resources/")) {
                Store.Upload upload;
                synchronized (this) {
                    upload = store.uploads.get(path.substring("resources/".length()));
                }
                if (upload == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, upload.contentType, upload.bytes);
                }
            } else if (path.startsWith("GBCloudBoxResourcesMeta/") || path.startsWith("cloudbox/")) {
                send(ex, 200, "application/json; charset=UTF-8", json(cloudbox(path)));
            } else {
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                send(ex, 200, "application/json; charset=UTF-8", json(call(path, body, contentType)));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ObjectNode error = Json.obj();
            error.put("s", 2);
            error.put("errorDescription", "Request could not be processed");
            send(ex, 200, "application/json; charset=UTF-8", json(error));
        } finally {
            ex.close();
        }
    }

    private synchronized ObjectNode call(String path, byte[] raw, String contentType) {
        Handler handler = routes.get(path);
        ObjectNode reply;
        if (handler == null) {
            reply = Json.obj();
            reply.put("s", 2);
            reply.put("errorDescription", "Unknown call " + path);
            return reply;
        }
        JsonNode body;
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            Multipart parts = Multipart.parse(raw, contentType);
            ObjectNode b = Json.obj();
            JsonNode meta = Json.parse(parts.text("meta"));
            if (meta != null && meta.isObject()) {
                b.setAll((ObjectNode) meta);
            }
            ItemApi.attachUpload(b, parts.bytes("data"));
            body = b;
        } else {
            body = raw.length == 0 ? Json.obj() : Json.parse(new String(raw, StandardCharsets.UTF_8));
        }
        if (body == null || !body.isObject()) {
            reply = Json.obj();
            reply.put("s", 2);
            reply.put("errorDescription", "The body is not a JSON object");
            return reply;
        }
        Store.User caller = null;
        String token = Json.str(body.path("a"), "accessToken");
        String userId = Json.str(body.path("a"), "userID");
        if (token != null && userId != null && userId.equals(store.tokens.get(token))) {
            caller = store.users.get(userId);
        }
        try {
            if (caller != null && caller.blocked) {
                throw new ApiError(2, "This user is blocked", 8, null);
            }
            if (caller != null) {
                caller.lastSeenAt = System.currentTimeMillis();
            }
            reply = handler.handle(new Request(body, store, this, caller));
            if (reply == null) {
                reply = Json.obj();
            }
            reply.put("s", 0);
        } catch (ApiError e) {
            reply = e.extra == null ? Json.obj() : e.extra;
            reply.put("s", e.status);
            if (e.getMessage() != null) {
                reply.put("errorDescription", e.getMessage());
            }
            if (e.errorCode != 0) {
                reply.put("errorCode", e.errorCode);
            }
        }
        return reply;
    }

    private synchronized ObjectNode version() {
        JsonNode v = store.data.path("version");
        ObjectNode reply = Json.obj();
        reply.put("s", 0);
        ObjectNode android = reply.putObject("android");
        android.put("mv", store.minimumVersion);
        String latest = v.path("latestVersion").asText(store.minimumVersion);
        android.put("lv", newer(store.minimumVersion, latest) ? store.minimumVersion : latest);
        android.put("title", v.path("title").asText(""));
        android.put("message", v.path("message").asText(""));
        android.put("sm", store.maintenance);
        reply.putObject("api").put("sm", store.maintenance);
        return reply;
    }

    /** Whether version a (e.g. "2.10.1") is newer than version b. */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? versionPart(x[i]) : 0;
            int q = i < y.length ? versionPart(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }

    private static int versionPart(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private synchronized ObjectNode cloudbox(String path) {
        boolean meta = path.startsWith("GBCloudBoxResourcesMeta/");
        String name = path.substring(path.indexOf('/') + 1).replaceAll("\\.json$", "");
        JsonNode file = store.data.path("cloudbox").path(name);
        if (file.isMissingNode()) {
            ObjectNode reply = Json.obj();
            reply.put("s", 2);
            reply.put("errorDescription", "Unknown file " + name);
            return reply;
        }
        if (!meta) {
            return (ObjectNode) file.path("content").deepCopy();
        }
        ObjectNode reply = Json.obj();
        reply.put("s", 0);
        reply.put("url", baseUrl() + "/cloudbox/" + name + ".json");
        reply.put("version", file.path("version").asInt(1));
        return reply;
    }

    private static byte[] json(JsonNode node) {
        return node.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The parts of a multipart/form-data body, by field name. */
    static final class Multipart {
        private final Map<String, byte[]> parts = new HashMap<>();

        static Multipart parse(byte[] body, String contentType) {
            Multipart m = new Multipart();
            int b = contentType.indexOf("boundary=");
            if (b < 0) {
                return m;
            }
            String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, start);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                int contentEnd = next - 2;
                int contentStart = headersEnd + 4;
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (name.find() && contentEnd >= contentStart) {
                    m.parts.put(name.group(1), Arrays.copyOfRange(body, contentStart, contentEnd));
                }
                pos = next;
            }
            return m;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        String text(String name) {
            byte[] bytes = parts.get(name);
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }

        byte[] bytes(String name) {
            return parts.get(name);
        }
    }
}
