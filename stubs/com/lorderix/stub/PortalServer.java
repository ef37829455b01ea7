/*
 * STUB: a small working replacement of the student portal's JSON API, for runs and tests on this
 * machine (the real portal cannot be reached here). It serves only the paths and fields that the
 * app reads, from the data in stubs/portal-data.json, and keeps its state in memory: sign-in
 * checks the credentials and sets a session cookie, pages that need a session answer 401 (or 403
 * without a subscription), chat messages are stored, fetched, marked typing and deleted, likes and
 * favourites change the stored counts, and lesson videos and images are served at the URLs its
 * answers give. Start it with the README command; the app reaches it through the system property
 * lorderix.api.base (http://127.0.0.1:PORT/api/).
 */
package com.lorderix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class PortalServer {
    private static final String SESSION_COOKIE = "PORTALSESSID";
    private static final long TYPING_MILLIS = 4000;

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, String> sessions = new HashMap<>();
    private final JSONArray messages = new JSONArray();
    private final Map<String, Long> typingSince = new HashMap<>();
    private final Map<String, Set<Integer>> likes = new HashMap<>();
    private final Map<String, Set<Integer>> favorites = new HashMap<>();
    private final JSONArray contactMessages = new JSONArray();
    private final Set<String> communityMembers = new HashSet<>();
    private int nextMessageId = 1;

    private PortalServer(int port, Path dataFile) throws IOException, JSONException {
        data = new JSONObject(Files.readString(dataFile));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static PortalServer start(int port, Path dataFile) throws IOException, JSONException {
        PortalServer portal = new PortalServer(port, dataFile);
        portal.server.start();
        return portal;
    }

    public static void main(String[] args) throws IOException, JSONException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/portal-data.json");
        PortalServer portal = start(port, dataFile);
        System.out.println("Stub student portal at " + portal.apiBase());
    }

    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What the stub holds for tests that check a change of state. */
    public synchronized JSONArray contactMessages() {
        return contactMessages;
    }

    /** Whether the student has told this administrator's chat that they are typing. */
    public synchronized boolean typing(String student, int admin) {
        return typing(student + "/" + admin);
    }

    /** Whether a typing notice under this "from/to" key is still fresh. */
    private boolean typing(String key) {
        Long since = typingSince.get(key);
        return since != null && System.currentTimeMillis() - since < TYPING_MILLIS;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/media/")) {
                serveMedia(exchange, path.substring("/media/".length()), query);
                return;
            }
            if (!path.startsWith("/api/")) {
                send(exchange, 404, error("Not found."));
                return;
            }
            String route = path.substring("/api/".length());
            boolean post = "POST".equals(exchange.getRequestMethod());
            JSONObject body = post ? readBody(exchange) : new JSONObject();
            JSONObject user = currentUser(exchange);
            route(exchange, route, post, query, body, user);
        } catch (JSONException error) {
            send(exchange, 400, error("Bad request: " + error.getMessage()));
        } catch (RuntimeException error) {
            send(exchange, 500, error("Server error: " + error));
        }
    }

    private void route(HttpExchange exchange, String route, boolean post, Map<String, String> query,
                       JSONObject body, JSONObject user) throws IOException, JSONException {
        switch (route) {
            case "auth/login": login(exchange, body); return;
            case "auth/signup": signup(exchange, body); return;
            case "auth/forgot": forgot(exchange, body); return;
            case "contact": contact(exchange, body); return;
            case "home/ads": homeAds(exchange, user); return;
            case "materials/adverts":
                send(exchange, 200, ok().put("adverts", data.getJSONArray("adverts")));
                return;
            case "materials/programmes":
                send(exchange, 200, ok().put("page", data.getJSONObject("programmes_page"))
                        .put("universities", data.getJSONObject("universities"))
                        .put("university_order", data.getJSONArray("university_order")));
                return;
            case "videos/free": freeVideos(exchange); return;
            case "materials/detail": materialDetail(exchange, query); return;
            default: break;
        }
        if (route.startsWith("materials/")) {
            JSONArray items = data.getJSONObject("materials").optJSONArray(route.substring("materials/".length()));
            if (items == null) {
                send(exchange, 404, error("No such materials list."));
            } else {
                send(exchange, 200, ok().put("items", items));
            }
            return;
        }
        if (route.startsWith("videos/")) {
            video(exchange, route, post, query, body, user);
            return;
        }
        // Everything below belongs to a signed-in student.
        if (user == null) {
            send(exchange, 401, error("Please sign in first."));
            return;
        }
        switch (route) {
            case "profile/pages": profilePage(exchange, query, user); return;
            case "referral":
                send(exchange, 200, ok().put("referral_code", user.getString("referral_code"))
                        .put("points", user.optInt("points")));
                return;
            case "community/join":
                boolean added = communityMembers.add(user.getString("username"));
                send(exchange, 200, ok().put("message", added
                        ? "Welcome to the community, " + user.getString("full_name") + "!"
                        : "You are already a member of the community."));
                return;
            case "messages/contacts": send(exchange, 200, ok().put("contacts", data.getJSONArray("admins"))); return;
            case "chatroom": chatroom(exchange, post, query, body, user); return;
            case "assignments": send(exchange, 200, ok().put("items", data.getJSONArray("assignments"))); return;
            case "assignments/detail":
                JSONObject assignment = findById(data.getJSONArray("assignments"), intParam(query, "id"));
                if (assignment == null) {
                    send(exchange, 404, error("This assignment could not be found."));
                } else {
                    send(exchange, 200, ok().put("item", assignment));
                }
                return;
            default:
                send(exchange, 404, error("Unknown API path: " + route));
        }
    }

    private void login(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String username = body.optString("username").trim();
        String password = body.optString("password");
        for (JSONObject user : iterate(data.getJSONArray("users"))) {
            boolean named = username.equalsIgnoreCase(user.getString("username"))
                    || username.equalsIgnoreCase(user.getString("email_phone"));
            if (named && password.equals(user.getString("password"))) {
                startSession(exchange, user);
                send(exchange, 200, ok().put("message", "Welcome back, " + user.getString("full_name") + "."));
                return;
            }
        }
        send(exchange, 401, error("Invalid username or password."));
    }

    private void signup(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String[] required = {"full_name", "email_phone", "username", "password", "education_level"};
        for (String field : required) {
            if (body.optString(field).trim().isEmpty()) {
                send(exchange, 422, error("The field " + field + " is required."));
                return;
            }
        }
        for (JSONObject user : iterate(data.getJSONArray("users"))) {
            if (user.getString("username").equalsIgnoreCase(body.getString("username").trim())) {
                send(exchange, 409, error("That username is already taken."));
                return;
            }
        }
        String referral = body.optString("referral_code").trim();
        JSONObject referrer = null;
        if (!referral.isEmpty()) {
            for (JSONObject user : iterate(data.getJSONArray("users"))) {
                if (referral.equalsIgnoreCase(user.getString("referral_code"))) {
                    referrer = user;
                }
            }
            if (referrer == null) {
                send(exchange, 422, error("The referral code " + referral + " does not exist."));
                return;
            }
            referrer.put("points", referrer.optInt("points") + 50);
        }
        String username = body.getString("username").trim();
        JSONObject user = new JSONObject()
                .put("username", username)
                .put("password", body.getString("password"))
                .put("full_name", body.getString("full_name").trim())
                .put("email_phone", body.getString("email_phone").trim())
                .put("education_display", body.getString("education_level").trim())
                .put("referral_code", username.toUpperCase() + "10")
                .put("points", 0)
                .put("has_access", false)
                .put("referred_by", referrer == null ? "" : referrer.getString("username"));
        data.getJSONArray("users").put(user);
        startSession(exchange, user);
        send(exchange, 200, ok().put("message", "Your account was created."));
    }

    private void forgot(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String email = body.optString("email").trim();
        for (JSONObject user : iterate(data.getJSONArray("users"))) {
            if (email.equalsIgnoreCase(user.getString("email_phone"))) {
                send(exchange, 200, ok().put("message", "A reset link was sent to " + email + "."));
                return;
            }
        }
        send(exchange, 404, error("No account uses " + email + "."));
    }

    private void contact(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        if (body.optString("message").trim().isEmpty()) {
            send(exchange, 422, error("Write a message first."));
            return;
        }
        contactMessages.put(body);
        send(exchange, 200, ok().put("message", "Thank you, " + body.optString("name")
                + ". Our team will answer within a day."));
    }

    private void homeAds(HttpExchange exchange, JSONObject user) throws IOException, JSONException {
        JSONArray ads = new JSONArray();
        for (JSONObject ad : iterate(data.getJSONArray("home_ads"))) {
            JSONObject copy = new JSONObject(ad.toString());
            copy.put("image_url", mediaUrl(exchange, ad.getString("image")));
            ads.put(copy);
        }
        JSONObject greeting = new JSONObject().put("enabled", user != null)
                .put("full_name", user == null ? "" : user.getString("full_name"));
        send(exchange, 200, ok().put("ads", ads).put("greeting", greeting));
    }

    private void profilePage(HttpExchange exchange, Map<String, String> query, JSONObject user)
            throws IOException, JSONException {
        String page = query.getOrDefault("page", "");
        if ("subscription".equals(page)) {
            JSONArray mine = new JSONArray();
            for (JSONObject item : iterate(data.getJSONArray("subscriptions"))) {
                if (item.getString("username").equals(user.getString("username"))) {
                    mine.put(item);
                }
            }
            send(exchange, 200, ok().put("subscriptions", mine));
        } else if ("subscription_receipt".equals(page)) {
            JSONObject item = findById(data.getJSONArray("subscriptions"), intParam(query, "id"));
            if (item == null || !item.getString("username").equals(user.getString("username"))) {
                send(exchange, 404, error("Receipt not found."));
                return;
            }
            JSONObject receipt = new JSONObject(item.toString())
                    .put("full_name", user.getString("full_name"))
                    .put("email_phone", user.getString("email_phone"))
                    .put("education_display", user.getString("education_display"))
                    .put("receipt_status", item.getString("status"));
            send(exchange, 200, ok().put("receipt", receipt));
        } else {
            send(exchange, 404, error("Unknown profile page."));
        }
    }

    private void chatroom(HttpExchange exchange, boolean post, Map<String, String> query,
                          JSONObject body, JSONObject user) throws IOException, JSONException {
        int peer = intParam(query, "with");
        if (findById(data.getJSONArray("admins"), peer) == null) {
            send(exchange, 404, new JSONObject().put("ok", false).put("msg", "No such administrator."));
            return;
        }
        String student = user.getString("username");
        String conversation = student + "/" + peer;
        if (!post) {
            if (query.containsKey("typing_check")) {
                send(exchange, 200, new JSONObject().put("ok", true).put("typing", typing(peer + "/" + student)));
                return;
            }
            JSONArray list = new JSONArray();
            for (JSONObject message : iterate(messages)) {
                if (conversation.equals(message.getString("conversation"))
                        && !message.optBoolean("deleted_for_student")) {
                    JSONObject copy = new JSONObject(message.toString());
                    copy.remove("conversation");
                    list.put(copy);
                }
            }
            send(exchange, 200, new JSONObject().put("ok", true).put("messages", list));
            return;
        }
        if (body.has("typing_ping")) {
            typingSince.put(conversation, System.currentTimeMillis());
            send(exchange, 200, new JSONObject().put("ok", true));
        } else if (body.has("typing_stop")) {
            typingSince.remove(conversation);
            send(exchange, 200, new JSONObject().put("ok", true));
        } else if (body.has("send_message")) {
            String text = body.optString("message").trim();
            if (text.isEmpty()) {
                send(exchange, 422, new JSONObject().put("ok", false).put("msg", "The message is empty."));
                return;
            }
            String html = escape(text).replace("\n", "<br>");
            int videoId = body.optInt("share_video", 0);
            JSONObject video = findById(data.getJSONArray("videos"), videoId);
            if (video != null) {
                html += "<a class=\"og-card\" href=\"view_video.php?id=" + videoId + "\">"
                        + "<div class=\"og-card-img\" style=\"background-image:url('"
                        + mediaUrl(exchange, video.getString("thumbnail")) + "')\"></div>"
                        + "<div class=\"og-card-title\">" + escape(video.getString("video_name")) + "</div>"
                        + "<div class=\"og-card-desc\">" + escape(video.getString("description")) + "</div></a>";
            }
            JSONObject message = new JSONObject()
                    .put("id", nextMessageId++)
                    .put("conversation", conversation)
                    .put("sender_type", "student")
                    .put("body_html", html)
                    .put("created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                    .put("is_read", 0)
                    .put("deleted_for_everyone", 0);
            messages.put(message);
            typingSince.remove(conversation);
            JSONObject answer = new JSONObject(message.toString());
            answer.remove("conversation");
            send(exchange, 200, new JSONObject().put("ok", true).put("message", answer));
        } else if (body.has("delete_messages") || body.has("delete_for_everyone")) {
            boolean everyone = body.has("delete_for_everyone");
            int deleted = 0;
            for (String id : body.optString("ids").split(",")) {
                for (JSONObject message : iterate(messages)) {
                    if (conversation.equals(message.getString("conversation"))
                            && id.trim().equals(String.valueOf(message.getInt("id")))) {
                        if (everyone) {
                            message.put("deleted_for_everyone", 1).put("body_html", "");
                        } else {
                            message.put("deleted_for_student", true);
                        }
                        deleted++;
                    }
                }
            }
            send(exchange, deleted > 0 ? 200 : 404, new JSONObject().put("ok", deleted > 0)
                    .put("msg", deleted > 0 ? "Deleted." : "No such messages."));
        } else {
            send(exchange, 400, new JSONObject().put("ok", false).put("msg", "Unknown chat action."));
        }
    }

    private void freeVideos(HttpExchange exchange) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject video : iterate(data.getJSONArray("videos"))) {
            if (video.optBoolean("free")) {
                items.put(new JSONObject().put("id", video.getInt("id")).put("title", video.getString("video_name")));
            }
        }
        send(exchange, 200, ok().put("items", items));
    }

    private void materialDetail(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String type = query.getOrDefault("type", "");
        String list = "book".equals(type) ? "books" : "zip".equals(type) ? "zip-papers" : "papers";
        JSONArray items = data.getJSONObject("materials").getJSONArray(list);
        JSONObject item = findById(items, intParam(query, "id"));
        if (item == null) {
            send(exchange, 404, error("This " + type + " could not be found."));
        } else {
            send(exchange, 200, ok().put("item", item));
        }
    }

    private void video(HttpExchange exchange, String route, boolean post, Map<String, String> query,
                       JSONObject body, JSONObject user) throws IOException, JSONException {
        JSONObject video = findById(data.getJSONArray("videos"), intParam(query, "id"));
        if (video == null) {
            send(exchange, 404, error("This video could not be found."));
            return;
        }
        int id = video.getInt("id");
        boolean access = video.optBoolean("free") || (user != null && user.optBoolean("has_access"));
        String username = user == null ? "" : user.getString("username");
        if ("videos/watch".equals(route)) {
            if (!access) {
                send(exchange, 403, error(user == null ? "Sign in to watch this lesson."
                        : "This lesson requires an active subscription."));
                return;
            }
            String session = sessionToken(exchange);
            send(exchange, 200, ok()
                    .put("stream_url", mediaUrl(exchange, "video/" + id + ".mp4")
                            + "?token=" + (session == null ? "free" : session))
                    .put("watch_url", "")
                    .put("offline_available", true));
            return;
        }
        if (!"videos/detail".equals(route)) {
            send(exchange, 404, error("Unknown API path: " + route));
            return;
        }
        if (post) {
            if (user == null) {
                send(exchange, 401, error("Please sign in first."));
                return;
            }
            String action = body.optString("action");
            Map<String, Set<Integer>> store = "toggle_like".equals(action) ? likes
                    : "toggle_favorite".equals(action) ? favorites : null;
            if (store == null) {
                send(exchange, 400, error("Unknown action."));
                return;
            }
            Set<Integer> mine = store.computeIfAbsent(username, key -> new HashSet<>());
            boolean on = mine.add(id) || !mine.remove(id);
            JSONObject answer = ok();
            if (store == likes) {
                video.put("like_count", video.optLong("like_count") + (on ? 1 : -1));
                answer.put("is_liked", on).put("like_count", video.getLong("like_count"))
                        .put("message", on ? "Liked." : "Like removed.");
            } else {
                answer.put("is_favorite", on).put("message", on ? "Added to favourites." : "Removed from favourites.");
            }
            send(exchange, 200, answer);
            return;
        }
        video.put("view_count", video.optLong("view_count") + 1);
        JSONObject shown = new JSONObject()
                .put("id", id)
                .put("video_name", video.getString("video_name"))
                .put("category", video.getString("category"))
                .put("description", video.getString("description"))
                .put("thumbnail", mediaUrl(exchange, video.getString("thumbnail")));
        JSONArray related = new JSONArray();
        for (JSONObject other : iterate(data.getJSONArray("videos"))) {
            if (other.getInt("id") != id && other.getString("category").equals(video.getString("category"))) {
                related.put(new JSONObject().put("id", other.getInt("id"))
                        .put("video_name", other.getString("video_name"))
                        .put("thumbnail", mediaUrl(exchange, other.getString("thumbnail"))));
            }
        }
        send(exchange, 200, ok()
                .put("video", shown)
                .put("authenticated", user != null)
                .put("has_access", access)
                .put("is_liked", likes.getOrDefault(username, Set.of()).contains(id))
                .put("is_favorite", favorites.getOrDefault(username, Set.of()).contains(id))
                .put("like_count", video.optLong("like_count"))
                .put("view_count", video.getLong("view_count"))
                .put("related_videos", related));
    }

    /** Images are drawn as solid colour cards; a video is its id repeated for 600 KiB. */
    private void serveMedia(HttpExchange exchange, String name, Map<String, String> query) throws IOException, JSONException {
        if (name.startsWith("video/") && name.endsWith(".mp4")) {
            int id = Integer.parseInt(name.substring("video/".length(), name.length() - 4));
            JSONObject video = findById(data.getJSONArray("videos"), id);
            String token = query.getOrDefault("token", "");
            String owner = sessions.get(token);
            JSONObject user = owner == null ? null : findUser(owner);
            boolean access = video != null && (video.optBoolean("free")
                    || (user != null && user.optBoolean("has_access")));
            if (!access) {
                sendBytes(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] bytes = new byte[600 * 1024];
            java.util.Arrays.fill(bytes, (byte) id);
            sendBytes(exchange, 200, "video/mp4", bytes);
            return;
        }
        if (name.endsWith(".png")) {
            BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(name.hashCode() & 0x7F7F7F));
            graphics.fillRect(0, 0, 64, 36);
            graphics.dispose();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(image, "png", output);
            sendBytes(exchange, 200, "image/png", output.toByteArray());
            return;
        }
        sendBytes(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private void startSession(HttpExchange exchange, JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user.getString("username"));
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
    }

    private String sessionToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) {
            return null;
        }
        for (String pair : header.split(";\\s*")) {
            if (pair.startsWith(SESSION_COOKIE + "=")) {
                String token = pair.substring(SESSION_COOKIE.length() + 1);
                return sessions.containsKey(token) ? token : null;
            }
        }
        return null;
    }

    private JSONObject currentUser(HttpExchange exchange) throws JSONException {
        String token = sessionToken(exchange);
        return token == null ? null : findUser(sessions.get(token));
    }

    private JSONObject findUser(String username) throws JSONException {
        for (JSONObject user : iterate(data.getJSONArray("users"))) {
            if (user.getString("username").equals(username)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject findById(JSONArray items, int id) throws JSONException {
        for (JSONObject item : iterate(items)) {
            if (item.optInt("id") == id) {
                return item;
            }
        }
        return null;
    }

    private static Iterable<JSONObject> iterate(JSONArray array) throws JSONException {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            list.add(array.getJSONObject(index));
        }
        return list;
    }

    private static String mediaUrl(HttpExchange exchange, String name) {
        return "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/media/" + name;
    }

    private static int intParam(Map<String, String> query, String name) {
        try {
            return Integer.parseInt(query.getOrDefault(name, ""));
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("success", false).put("error", message);
        } catch (JSONException ignored) {
            // put only fails for non-finite numbers.
        }
        return error;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        sendBytes(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
