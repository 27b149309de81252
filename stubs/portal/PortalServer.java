// Stand-in for the KMS video portal server: answers the /kmsapi paths and the media API (api_v3) from data held in memory.
package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on the loopback address at the port it is given (0 = any free one). Start it with
 * {@code java portal.PortalServer PORT [DATA_DIR]}, or in-process with start(), getPort() and stop().
 * Its data is seeded from DATA_DIR/portal-data.json (default stubs/portal) and changed by the calls.
 */
public class PortalServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String SESSION_COOKIE = "kms_ctamuls";
    private static final String XAPI_COOKIE = "xapi-user-login-done";
    private static final String CHANNEL_PLAYLIST_USER = "__kmsInternalChannelPlaylistUser__";
    private static final List<String> HIDDEN_ENTRY_KEYS = Arrays.asList("file", "description", "parentEntryId", "createdAt", "firstBroadcast");
    private static final Map<String, String> SORT_FIELDS = new HashMap<>();
    private static final Map<String, String> NOT_FOUND_CODES = new HashMap<>();
    private static final Map<String, String> MEDIA_TYPES = new HashMap<>();
    private static final String LOGIN_FORM = "<html><head><title>Sign in</title></head><body><h1>Sign in</h1>%s"
            + "<form method=\"post\" action=\"/kmsapi/access/session\"><p>User <input name=\"user\"></p>"
            + "<p>Password <input name=\"password\" type=\"password\"></p><p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>";

    static {
        SORT_FIELDS.put("recent", "createdAt");
        SORT_FIELDS.put("views", "plays");
        SORT_FIELDS.put("likes", "likes");
        NOT_FOUND_CODES.put("entries", "ENTRY_ID_NOT_FOUND");
        NOT_FOUND_CODES.put("cuePoints", "CUE_POINT_NOT_FOUND");
        NOT_FOUND_CODES.put("userEntries", "USER_ENTRY_NOT_FOUND");
        NOT_FOUND_CODES.put("fileAssets", "FILE_ASSET_NOT_FOUND");
        MEDIA_TYPES.put("mp4", "video/mp4");
        MEDIA_TYPES.put("mp3", "audio/mpeg");
        MEDIA_TYPES.put("png", "image/png");
        MEDIA_TYPES.put("m3u8", "application/vnd.apple.mpegurl");
    }

    interface Handler {
        Object run(Call call) throws IOException;
    }

    private static class Route {
        final String mMethod;
        final Pattern mPath;
        final Handler mHandler;

        Route(String method, String path, Handler handler) {
            mMethod = method;
            mPath = Pattern.compile(path);
            mHandler = handler;
        }
    }

    /** A refusal: the HTTP status for /kmsapi paths, the error code for api_v3 actions. */
    private static class Fail extends RuntimeException {
        final int mStatus;
        final String mCode;

        Fail(int status, String code, String message) {
            super(message);
            mStatus = status;
            mCode = code;
        }
    }

    /** One request: its query, path groups, session user, api_v3 params and the base address it reached. */
    class Call {
        final HttpExchange mExchange;
        final Map<String, String> mQuery;
        final String mBase;
        final String mSessionId;
        final String mUser;
        Matcher mPath;
        JsonObject mParams = new JsonObject();
        String mKsUser;

        Call(HttpExchange exchange) {
            mExchange = exchange;
            mQuery = parseForm(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            mBase = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            String cookies = String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList()));
            String sessionId = null;
            for (String pair : cookies.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) sessionId = kv[1];
            }
            mSessionId = sessionId;
            mUser = sessionId == null ? null : mSessions.get(sessionId);
        }

        /** A query value; absent and the text "null" both give null. */
        String q(String key) {
            String value = mQuery.get(key);
            return value == null || value.equals("null") ? null : value;
        }

        int num(String key, int fallback) {
            try {
                return Integer.parseInt(q(key));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String path(int group) {
            return mPath.group(group);
        }

        String user() {
            if (mUser == null) throw new Fail(403, null, "no session");
            return mUser;
        }

        String param(String key) {
            return str(mParams, key);
        }

        JsonObject object(String key) {
            JsonElement value = mParams.get(key);
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        }

        String body() throws IOException {
            return new String(readAll(mExchange.getRequestBody()), StandardCharsets.UTF_8);
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final File mDir;
    private final JsonObject mData;
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, String> mKsUsers = new HashMap<>();
    private final List<Route> mRoutes = new ArrayList<>();
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private int mNextId = 100;

    public PortalServer(int port) throws IOException {
        this(port, new File("stubs/portal"));
    }

    public PortalServer(int port, File dir) throws IOException {
        mDir = dir;
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(dir, "portal-data.json")), StandardCharsets.UTF_8)) {
            mData = JsonParser.parseReader(reader).getAsJsonObject();
        }
        mData.add("xapiEvents", new JsonArray());
        // A request line that never comes (a TLS hello from an https probe) is dropped after 2 s, as a
        // plain-HTTP portal refuses it, instead of hanging until the client gives up.
        if (System.getProperty("sun.net.httpserver.maxReqTime") == null) System.setProperty("sun.net.httpserver.maxReqTime", "2");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);

        route("GET", "/kmsapi/config", this::config);
        route("GET", "/kmsapi/access", this::access);
        route("DELETE", "/kmsapi/access", this::endSession);
        route("GET", "/kmsapi/access/session", c -> html(c, String.format(LOGIN_FORM, "")));
        route("POST", "/kmsapi/access/session", this::login);
        route("GET", "/kmsapi/access/logout", this::logout);
        route("GET", "/kmsapi/playlists/myPlaylists", this::myPlaylists);
        route("PUT", "/kmsapi/playlists/create", this::createPlaylist);
        route("POST", "/kmsapi/playlists/update", this::updatePlaylist);
        route("DELETE", "/kmsapi/playlists/delete", this::deletePlaylist);
        route("POST", "/kmsapi/playlists/add", this::addToPlaylist);
        route("GET", "/kmsapi/playlists/", c -> listOf(c, all("playlists"), p -> playlist(c, p, 1, 10)));
        route("GET", "/kmsapi/playlists/([^/]+)", c -> playlist(c, need("playlists", c.path(1)), c.num("page", 1), c.num("pageSize", 10)));
        route("GET", "/kmsapi/entries/mySubscriptions", this::mySubscriptions);
        route("GET", "/kmsapi/entries/search", this::search);
        route("GET", "/kmsapi/entries/inspireMe", this::inspireMe);
        route("GET", "/kmsapi/entries/myMedia", this::myMedia);
        route("GET", "/kmsapi/entries/myHistory", c -> history(c, false));
        route("GET", "/kmsapi/entries/continueWatching", c -> history(c, true));
        route("GET", "/kmsapi/entries/watchLater", this::watchLater);
        route("POST", "/kmsapi/entries/watchLater/(add|remove)", this::editWatchLater);
        route("GET", "/kmsapi/entries/([^/]+)/isLive", this::isLive);
        route("GET", "/kmsapi/entries/([^/]+)", c -> entry(c, need("entries", c.path(1))));
        route("GET", "/kmsapi/channels/myChannels", this::myChannels);
        route("GET", "/kmsapi/channels/([^/]+)", c -> channel(c, need("channels", c.path(1)), c.num("page", 1), c.num("pageSize", 10)));
        route("POST", "/kmsapi/xapi/event", this::xapiEvent);
        route("GET", "/media/([\\w.-]+)", c -> file(c, c.path(1)));
        // Every thumbnail path serves the same thumb.png, whether it names an entry, a playlist or
        // an asset, whereas the Kaltura thumbnail service renders an image of the object the path
        // names.
        route("GET", "/p/\\d+/thumbnail/.*", c -> file(c, "thumb.png"));
        route("GET", "/quiz/([^/]+)\\.pdf", this::quizPdf);
        route("POST", "/kmsapi/entries/upload", this::uploadEntry);
        route("GET", "/kmsapi/channels/", c -> listOf(c, all("channels"), ch -> channel(c, ch, 1, 10)));
        route("POST", "/kmsapi/channels/subscribe", c -> subscribe(c, true));
        route("POST", "/kmsapi/channels/unsubscribe", c -> subscribe(c, false));
        route("GET", "/kmsapi/galleries/", c -> listOf(c, all("galleries"), this::gallery));

        api("baseentry.get", c -> mediaEntry(c, need("entries", c.param("entryId"))));
        api("baseentry.list", this::listEntries);
        api("cuepoint_cuepoint.list", this::listCuePoints);
        api("cuepoint_cuepoint.add", this::addCuePoint);
        api("cuepoint_cuepoint.update", this::updateCuePoint);
        api("thumbasset.getUrl", this::thumbAssetUrl);
        api("userentry.list", this::listUserEntries);
        api("userentry.add", this::addUserEntry);
        api("userentry.update", this::updateUserEntry);
        api("userentry.submitQuiz", this::submitQuiz);
        api("quiz_quiz.get", c -> quiz(c.param("entryId")).deepCopy());
        api("quiz_quiz.getUrl", this::quizUrl);
        api("fileasset.list", this::listFileAssets);
        api("fileasset.serve", this::serveFileAsset);
    }

    public void start() {
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The live data: what the calls have changed, and the xAPI events recorded under "xapiEvents". */
    public JsonObject getData() {
        return mData;
    }

    public static void main(String[] args) throws IOException {
        PortalServer server = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/portal"));
        server.start();
        System.out.println("Portal stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    // Routing

    private void route(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, path, handler));
    }

    /** An api_v3 action: JSON params in the body, a ks the server issued, errors as KalturaAPIException. */
    private void api(String serviceAction, Handler handler) {
        String[] parts = serviceAction.split("\\.");
        // Only POST with a JSON body is routed here, and every answer is JSON, whereas the Kaltura
        // API also takes GET or form-encoded parameters and answers in XML unless format=1 is
        // asked for.
        route("POST", "/api_v3/service/" + parts[0] + "/action/" + parts[1], c -> {
            JsonElement body = JsonParser.parseString(c.body());
            if (body.isJsonObject()) c.mParams = body.getAsJsonObject();
            try {
                String ks = c.param("ks");
                c.mKsUser = ks == null ? null : mKsUsers.get(ks);
                if (c.mKsUser == null) throw new Fail(0, "INVALID_KS", "Invalid KS \"" + ks + "\"");
                return handler.run(c);
            } catch (Fail f) {
                JsonObject error = new JsonObject();
                error.addProperty("objectType", "KalturaAPIException");
                error.addProperty("code", f.mCode != null ? f.mCode : "NOT_FOUND");
                error.addProperty("message", f.getMessage());
                return error;
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Object out;
            synchronized (this) {
                out = dispatch(new Call(exchange));
            }
            if (out != null) send(exchange, 200, JSON, out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            send(exchange, f.mStatus, JSON, error(f.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, JSON, error(String.valueOf(e)));
        }
    }

    private Object dispatch(Call call) throws IOException {
        String method = call.mExchange.getRequestMethod();
        String path = call.mExchange.getRequestURI().getPath();
        for (Route route : mRoutes) {
            Matcher matcher = route.mPath.matcher(path);
            if (route.mMethod.equals(method) && matcher.matches()) {
                call.mPath = matcher;
                return route.mHandler.run(call);
            }
        }
        throw new Fail(404, null, "no such path: " + method + " " + path);
    }

    // Session and user access

    private Object config(Call c) {
        JsonObject config = mData.getAsJsonObject("config").deepCopy();
        config.addProperty("serviceUrl", c.mBase);
        config.addProperty("securedCDNUrl", c.mBase);
        List<JsonElement> home = new ArrayList<>();
        for (JsonElement id : config.getAsJsonArray("homePlaylists")) {
            JsonObject playlist = find("playlists", id.getAsString());
            if (playlist != null) home.add(playlist(c, playlist, 1, 10));
        }
        config.add("homePlaylists", list(home, home.size()));
        return config;
    }

    private Object access(Call c) {
        JsonObject access = new JsonObject();
        JsonObject user = c.mUser == null ? null : find("users", c.mUser);
        access.addProperty("status", user == null ? 0 : 1);
        if (user != null) {
            access.addProperty("userId", str(user, "id"));
            access.addProperty("userDisplayName", str(user, "displayName"));
            access.addProperty("userRole", str(user, "role"));
            access.add("uploadAllowed", user.get("uploadAllowed"));
        }
        return access;
    }

    private Object endSession(Call c) {
        if (c.mSessionId != null) mSessions.remove(c.mSessionId);
        return new JsonObject();
    }

    private Object login(Call c) throws IOException {
        Map<String, String> form = parseForm(c.body());
        JsonObject user = find("users", form.get("user"));
        if (user == null || !str(user, "password").equals(form.get("password"))) {
            return html(c, String.format(LOGIN_FORM, "<p>Wrong user or password.</p>"));
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        String userId = str(user, "id");
        mSessions.put(sessionId, userId);
        JsonObject config = mData.getAsJsonObject("config");
        boolean xapi = config.get("xAPIEnabled").getAsBoolean();
        c.mExchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/");
        if (xapi) c.mExchange.getResponseHeaders().add("Set-Cookie", XAPI_COOKIE + "=" + userId + "; Path=/");
        if (config.get("webAuthenticationLogin").getAsBoolean()) {
            return redirect(c, "kmsapplication://login?" + SESSION_COOKIE + "=" + sessionId + ";"
                    + (xapi ? XAPI_COOKIE + "=" + userId + ";" : ""));
        }
        return html(c, "<html><body><p>Signed in as " + str(user, "displayName") + ".</p><span id=\"session\">"
                + SESSION_COOKIE + "</span></body></html>");
    }

    private Object logout(Call c) throws IOException {
        endSession(c);
        c.mExchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return redirect(c, "kmsapplication://login?logout=true");
    }

    // Playlists

    private Object myPlaylists(Call c) {
        String user = c.user();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject playlist : all("playlists")) {
            if (user.equals(str(playlist, "userId"))) mine.add(playlist);
        }
        return listOf(c, mine, p -> playlist(c, p, 1, 10));
    }

    private Object createPlaylist(Call c) {
        String user = c.user();
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", "p_" + mNextId++);
        playlist.addProperty("userId", user);
        playlist.addProperty("createdAt", now());
        editPlaylist(c, playlist, c.q("entries"));
        mData.getAsJsonArray("playlists").add(playlist);
        return playlist(c, playlist, 1, 10);
    }

    private Object updatePlaylist(Call c) {
        editPlaylist(c, ownPlaylist(c, c.q("playlistId")), c.q("entriesId") != null ? c.q("entriesId") : c.q("entries"));
        return new JsonObject();
    }

    private void editPlaylist(Call c, JsonObject playlist, String entries) {
        for (String key : new String[] {"name", "description"}) {
            if (c.q(key) != null) playlist.addProperty(key, c.q(key));
        }
        if (c.q("tags") != null) playlist.add("tags", array(csv(c.q("tags"))));
        if (entries != null || !playlist.has("entries")) {
            for (String id : csv(entries)) need("entries", id);
            playlist.add("entries", array(csv(entries)));
        }
        if (c.q("channelId") != null) playlist.addProperty("channelId", str(need("channels", c.q("channelId")), "id"));
        playlist.addProperty("lastUpdated", now());
    }

    private Object deletePlaylist(Call c) {
        // a channel named in the query must exist, whatever its text
        if (c.mQuery.containsKey("channelId")) need("channels", c.mQuery.get("channelId"));
        mData.getAsJsonArray("playlists").remove(ownPlaylist(c, c.q("id")));
        return new JsonObject();
    }

    private Object addToPlaylist(Call c) {
        JsonObject playlist = ownPlaylist(c, c.q("playlistId"));
        String entryId = str(need("entries", c.q("entryId")), "id");
        JsonArray entries = playlist.getAsJsonArray("entries");
        if (!entries.contains(new JsonPrimitive(entryId))) entries.add(entryId);
        playlist.addProperty("lastUpdated", now());
        return new JsonObject();
    }

    /** A playlist the session's user may change: their own, or any one for an admin. */
    private JsonObject ownPlaylist(Call c, String id) {
        String user = c.user();
        JsonObject playlist = need("playlists", id);
        if (!user.equals(str(playlist, "userId")) && !"adminRole".equals(str(find("users", user), "role"))) {
            throw new Fail(403, null, "playlist " + id + " belongs to another user");
        }
        return playlist;
    }

    private JsonObject playlist(Call c, JsonObject playlist, int page, int pageSize) {
        String id = str(playlist, "id");
        List<String> ids = strings(playlist.getAsJsonArray("entries"));
        JsonObject owner = find("users", str(playlist, "userId"));
        JsonObject channel = find("channels", str(playlist, "channelId"));
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("name", str(playlist, "name"));
        out.addProperty("description", str(playlist, "description"));
        out.add("tags", playlist.has("tags") ? playlist.get("tags") : new JsonArray());
        out.addProperty("thumbnailUrl", c.mBase + "/p/" + partnerId() + "/thumbnail/playlist_id/" + id);
        out.add("entries", entryPage(c, ids, page, pageSize));
        out.addProperty("entriesCsvList", String.join(",", ids));
        out.add("createdAt", playlist.get("createdAt"));
        out.add("lastUpdated", playlist.get("lastUpdated"));
        out.addProperty("userDisplayName", owner != null ? str(owner, "displayName")
                : channel != null ? CHANNEL_PLAYLIST_USER : str(mData.getAsJsonObject("config"), "title"));
        out.addProperty("type", playlist.has("type") ? str(playlist, "type") : "playlist");
        out.addProperty("isDetailsView", false);
        out.addProperty("url", c.mBase + "/playlist/dedicated/" + id);
        out.add("fromChannel", channel != null ? channel(c, channel, 1, 10) : JsonNull.INSTANCE);
        out.addProperty("userId", str(playlist, "userId"));
        return out;
    }

    // Entries and channels

    private Object mySubscriptions(Call c) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject channel : subscribedChannels(c.user())) ids.addAll(strings(channel.getAsJsonArray("entries")));
        return entriesOf(c, new ArrayList<>(ids));
    }

    private Object isLive(Call c) {
        JsonElement status = withDefaults(need("entries", c.path(1))).get("liveStatus");
        JsonObject out = new JsonObject();
        out.addProperty("isLive", status.isJsonObject() && "liveNow".equals(str(status.getAsJsonObject(), "liveMessage")));
        return out;
    }

    private Object myChannels(Call c) {
        String user = c.user();
        List<JsonObject> channels = new ArrayList<>();
        if ("subscribe".equals(c.q("type"))) {
            channels = subscribedChannels(user);
        } else {
            for (JsonObject channel : all("channels")) {
                if (user.equals(str(channel, "userId"))) channels.add(channel);
            }
        }
        return listOf(c, channels, ch -> channel(c, ch, 1, 10));
    }

    private List<JsonObject> subscribedChannels(String user) {
        List<JsonObject> channels = new ArrayList<>();
        for (String id : strings(find("users", user).getAsJsonArray("subscriptions"))) {
            JsonObject channel = find("channels", id);
            if (channel != null) channels.add(channel);
        }
        return channels;
    }

    private JsonObject channel(Call c, JsonObject channel, int page, int pageSize) {
        JsonObject out = new JsonObject();
        out.addProperty("id", str(channel, "id"));
        out.addProperty("name", str(channel, "name"));
        out.add("entries", entryPage(c, strings(channel.getAsJsonArray("entries")), page, pageSize));
        return out;
    }

    /** A page of a playlist's or channel's entries; the total counts all its ids. */
    private JsonObject entryPage(Call c, List<String> ids, int page, int pageSize) {
        List<JsonElement> entries = new ArrayList<>();
        for (String id : slice(ids, page, pageSize)) {
            JsonObject entry = find("entries", id);
            if (entry != null) entries.add(entry(c, entry));
        }
        return list(entries, ids.size());
    }

    /** An entry as /kmsapi gives it, with its thumbnail, a ks for the media API and the user's history. */
    private JsonObject entry(Call c, JsonObject entry) {
        JsonObject out = withDefaults(entry);
        for (String key : HIDDEN_ENTRY_KEYS) out.remove(key);
        String id = str(entry, "id");
        out.addProperty("thumbnailUrl", thumbnail(c, id));
        out.addProperty("entryPlayerKs", ks(c.mUser));
        JsonElement history = JsonNull.INSTANCE;
        for (JsonObject userEntry : all("userEntries")) {
            if ("KalturaViewHistoryUserEntry".equals(str(userEntry, "objectType")) && id.equals(str(userEntry, "entryId"))
                    && c.mUser != null && c.mUser.equals(str(userEntry, "userId"))) {
                JsonObject last = new JsonObject();
                last.add("extendedStatus", userEntry.get("extendedStatus"));
                last.add("lastTimeReached", userEntry.get("lastTimeReached"));
                history = last;
            }
        }
        out.add("historyUserEntry", history);
        return out;
    }

    private Object xapiEvent(Call c) {
        JsonObject event = new JsonObject();
        for (Map.Entry<String, String> field : c.mQuery.entrySet()) event.addProperty(field.getKey(), field.getValue());
        event.addProperty("sessionUserId", c.mUser);
        mData.getAsJsonArray("xapiEvents").add(event);
        return new JsonObject();
    }

    // My page lists

    /** The user's own entries, newest first. */
    private Object myMedia(Call c) {
        String user = c.user();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject entry : all("entries")) {
            if (user.equals(str(entry, "userId"))) mine.add(entry);
        }
        mine.sort(Comparator.comparingDouble(entry -> -num(entry, "createdAt")));
        return listOf(c, mine, e -> entry(c, e));
    }

    /** The entries the user has a view history of, last recorded first; to continue: those started and not played to the end. */
    private Object history(Call c, boolean unfinished) {
        String user = c.user();
        Set<String> ids = new LinkedHashSet<>();
        List<JsonObject> userEntries = all("userEntries");
        Collections.reverse(userEntries);
        for (JsonObject userEntry : userEntries) {
            if ("KalturaViewHistoryUserEntry".equals(str(userEntry, "objectType")) && user.equals(str(userEntry, "userId"))
                    && (!unfinished || num(userEntry, "lastTimeReached") > 0
                    && !"viewHistory.PLAYBACK_COMPLETE".equals(str(userEntry, "extendedStatus")))) {
                ids.add(str(userEntry, "entryId"));
            }
        }
        return entriesOf(c, new ArrayList<>(ids));
    }

    private Object watchLater(Call c) {
        return entriesOf(c, strings(find("users", c.user()).getAsJsonArray("watchLater")));
    }

    /** Adds an entry at the head of the user's watch-later list, or removes it. */
    private Object editWatchLater(Call c) {
        JsonObject user = find("users", c.user());
        String entryId = str(need("entries", c.q("entryId")), "id");
        List<String> ids = strings(user.getAsJsonArray("watchLater"));
        ids.remove(entryId);
        if (c.path(1).equals("add")) ids.add(0, entryId);
        user.add("watchLater", array(ids));
        return new JsonObject();
    }

    private JsonObject entriesOf(Call c, List<String> ids) {
        List<JsonObject> entries = new ArrayList<>();
        for (String id : ids) {
            JsonObject entry = find("entries", id);
            if (entry != null) entries.add(entry);
        }
        return listOf(c, entries, e -> entry(c, e));
    }

    // Media API

    private JsonObject mediaEntry(Call c, JsonObject entry) {
        JsonObject full = withDefaults(entry);
        JsonObject out = new JsonObject();
        out.addProperty("objectType", num(full, "type") == 7 ? "KalturaLiveStreamEntry" : "KalturaMediaEntry");
        for (String key : new String[] {"id", "name", "description", "duration", "mediaType", "parentEntryId", "createdAt", "firstBroadcast"}) {
            if (full.has(key)) out.add(key, full.get(key));
        }
        out.addProperty("msDuration", (int) num(full, "duration") * 1000);
        out.addProperty("partnerId", Integer.parseInt(partnerId()));
        out.addProperty("thumbnailUrl", thumbnail(c, str(entry, "id")));
        if (full.has("file")) out.addProperty("dataUrl", c.mBase + "/media/" + str(full, "file"));
        return out;
    }

    private Object listEntries(Call c) {
        String parent = str(c.object("filter"), "parentEntryIdEqual");
        List<JsonElement> out = new ArrayList<>();
        // No pager is read: every matching entry is returned and totalCount equals their number,
        // whereas the Kaltura API's list actions page their results by a pager with a default page
        // size.
        for (JsonObject entry : all("entries")) {
            if (parent == null || parent.equals(str(entry, "parentEntryId"))) out.add(mediaEntry(c, entry));
        }
        return apiList(out, out.size());
    }

    private Object listCuePoints(Call c) {
        JsonObject filter = c.object("filter");
        String type = typeOf(filter, "KalturaCuePoint");
        List<String> entryIds = csv(str(filter, "entryIdIn"));
        String tags = str(filter, "tagsLike");
        List<String> userEntryIds = csv(str(filter, "userEntryIdIn"));
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject cuePoint : all("cuePoints")) {
            boolean answer = "KalturaAnswerCuePoint".equals(str(cuePoint, "objectType"));
            if ((type == null || type.equals(str(cuePoint, "objectType")))
                    && (entryIds.isEmpty() || entryIds.contains(str(cuePoint, "entryId")))
                    && (tags == null || String.valueOf(str(cuePoint, "tags")).contains(tags))
                    && (userEntryIds.isEmpty() || userEntryIds.contains(str(cuePoint, "quizUserEntryId")))
                    && (!answer || c.mKsUser.equals(str(cuePoint, "userId")))) {
                out.add(cuePointJson(cuePoint));
            }
        }
        return apiList(out, out.size());
    }

    private Object addCuePoint(Call c) {
        JsonObject cuePoint = c.object("cuePoint").deepCopy();
        need("entries", str(cuePoint, "entryId"));
        cuePoint.addProperty("id", "cp_" + mNextId++);
        cuePoint.addProperty("userId", c.mKsUser);
        cuePoint.addProperty("createdAt", now());
        if ("KalturaAnswerCuePoint".equals(str(cuePoint, "objectType"))) {
            need("userEntries", str(cuePoint, "quizUserEntryId"));
            grade(cuePoint);
        }
        mData.getAsJsonArray("cuePoints").add(cuePoint);
        return cuePointJson(cuePoint);
    }

    private Object updateCuePoint(Call c) {
        JsonObject cuePoint = need("cuePoints", c.param("id"));
        overlay(cuePoint, c.object("cuePoint"), "entryId", "userId", "createdAt");
        if ("KalturaAnswerCuePoint".equals(str(cuePoint, "objectType"))) grade(cuePoint);
        return cuePointJson(cuePoint);
    }

    /** Fills an answer from its question: whether its keys are the correct ones, and which those are. */
    private void grade(JsonObject answer) {
        JsonObject question = need("cuePoints", str(answer, "parentId"));
        Set<String> correct = correctKeys(question);
        JsonArray keys = new JsonArray();
        for (String key : correct) {
            JsonObject holder = new JsonObject();
            holder.addProperty("objectType", "KalturaString");
            holder.addProperty("value", key);
            keys.add(holder);
        }
        answer.addProperty("isCorrect", !correct.isEmpty() && correct.equals(new HashSet<>(csv(str(answer, "answerKey")))));
        answer.add("correctAnswerKeys", keys);
    }

    private Set<String> correctKeys(JsonObject question) {
        Set<String> keys = new HashSet<>();
        JsonArray answers = question.getAsJsonArray("optionalAnswers");
        for (JsonElement answer : answers != null ? answers : new JsonArray()) {
            if (answer.getAsJsonObject().get("isCorrect").getAsBoolean()) keys.add(str(answer.getAsJsonObject(), "key"));
        }
        return keys;
    }

    private JsonObject cuePointJson(JsonObject cuePoint) {
        JsonObject out = cuePoint.deepCopy();
        if (out.has("partnerData") && out.get("partnerData").isJsonObject()) out.addProperty("partnerData", out.get("partnerData").toString());
        return out;
    }

    private Object thumbAssetUrl(Call c) {
        String id = c.param("id");
        for (JsonObject cuePoint : all("cuePoints")) {
            if (id != null && id.equals(str(cuePoint, "assetId"))) {
                return new JsonPrimitive(c.mBase + "/p/" + partnerId() + "/thumbnail/asset_id/" + id);
            }
        }
        throw new Fail(404, "THUMB_ASSET_NOT_FOUND", "thumb asset " + id + " not found");
    }

    private Object listUserEntries(Call c) {
        JsonObject filter = c.object("filter");
        String type = typeOf(filter, "KalturaUserEntry");
        String user = str(filter, "userIdEqual");
        String entryId = str(filter, "entryIdEqual");
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject userEntry : all("userEntries")) {
            if ((type == null || type.equals(str(userEntry, "objectType"))) && (user == null || user.equals(str(userEntry, "userId")))
                    && (entryId == null || entryId.equals(str(userEntry, "entryId")))) {
                out.add(userEntry.deepCopy());
            }
        }
        return apiList(out, out.size());
    }

    private Object addUserEntry(Call c) {
        JsonObject userEntry = c.object("userEntry").deepCopy();
        need("entries", str(userEntry, "entryId"));
        if (!userEntry.has("userId")) userEntry.addProperty("userId", c.mKsUser);
        if (!userEntry.has("status")) userEntry.addProperty("status", "1");
        userEntry.addProperty("id", mNextId++);
        userEntry.addProperty("createdAt", now());
        mData.getAsJsonArray("userEntries").add(userEntry);
        return userEntry.deepCopy();
    }

    private Object updateUserEntry(Call c) {
        JsonObject userEntry = need("userEntries", c.param("id"));
        overlay(userEntry, c.object("userEntry"), "entryId", "userId", "createdAt", "score");
        return userEntry.deepCopy();
    }

    /** Marks the quiz submitted and scores it: the share of questions with a correct key whose last answer was correct. */
    private Object submitQuiz(Call c) {
        JsonObject userEntry = need("userEntries", c.param("id"));
        String id = str(userEntry, "id");
        int questions = 0;
        int right = 0;
        for (JsonObject question : all("cuePoints")) {
            if (!"KalturaQuestionCuePoint".equals(str(question, "objectType")) || !str(question, "entryId").equals(str(userEntry, "entryId"))
                    || correctKeys(question).isEmpty()) continue;
            questions++;
            JsonObject last = null;
            for (JsonObject answer : all("cuePoints")) {
                if ("KalturaAnswerCuePoint".equals(str(answer, "objectType")) && str(question, "id").equals(str(answer, "parentId"))
                        && id.equals(str(answer, "quizUserEntryId"))) last = answer;
            }
            if (last != null && last.get("isCorrect").getAsBoolean()) right++;
        }
        userEntry.addProperty("status", "quiz.3");
        userEntry.addProperty("score", questions == 0 ? 0.0 : (double) right / questions);
        return userEntry.deepCopy();
    }

    private JsonObject quiz(String entryId) {
        need("entries", entryId);
        JsonElement quiz = mData.getAsJsonObject("quizzes").get(entryId);
        if (quiz == null) throw new Fail(404, "ENTRY_IS_NOT_A_QUIZ", "entry " + entryId + " has no quiz");
        return quiz.getAsJsonObject();
    }

    private Object quizUrl(Call c) {
        String entryId = c.param("entryId");
        if (!quiz(entryId).get("allowDownload").getAsBoolean()) throw new Fail(403, "QUIZ_DOWNLOAD_NOT_ALLOWED", "no download for " + entryId);
        return new JsonPrimitive(c.mBase + "/quiz/" + entryId + ".pdf");
    }

    /** The quiz's questions and answer options as a one-page PDF. */
    private Object quizPdf(Call c) throws IOException {
        String entryId = c.path(1);
        quiz(entryId);
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 800 Td 16 TL (" + pdfText(str(need("entries", entryId), "name")) + ") Tj");
        int number = 0;
        for (JsonObject question : all("cuePoints")) {
            if (!"KalturaQuestionCuePoint".equals(str(question, "objectType")) || !entryId.equals(str(question, "entryId"))) continue;
            text.append(" T* (").append(++number).append(". ").append(pdfText(str(question, "question"))).append(") Tj");
            for (JsonElement answer : question.getAsJsonArray("optionalAnswers")) {
                text.append(" T* (    ").append(pdfText(str(answer.getAsJsonObject(), "text"))).append(") Tj");
            }
        }
        text.append(" ET");
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 5 0 R>>>>/Contents 4 0 R>>",
            "<</Length " + text.length() + ">>stream\n" + text + "\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefAt = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(xrefAt).append("\n%%EOF\n");
        send(c.mExchange, 200, "application/pdf", pdf.toString().getBytes(StandardCharsets.US_ASCII));
        return null;
    }

    private Object listFileAssets(Call c) {
        String objectId = str(c.object("filter"), "objectIdEqual");
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject asset : all("fileAssets")) {
            if (objectId == null || objectId.equals(str(asset, "objectId"))) {
                JsonObject copy = asset.deepCopy();
                copy.remove("content");
                out.add(copy);
            }
        }
        return apiList(out, out.size());
    }

    private Object serveFileAsset(Call c) throws IOException {
        JsonElement content = need("fileAssets", c.param("id")).get("content");
        String text = content.isJsonPrimitive() ? content.getAsString() : content.toString();
        send(c.mExchange, 200, JSON, text.getBytes(StandardCharsets.UTF_8));
        return null;
    }

    /** Keeps the body as a media file of a new entry of the session's user, its type from the body's content type. */
    private Object uploadEntry(Call c) throws IOException {
        String user = c.user();
        byte[] body = readAll(c.mExchange.getRequestBody());
        if (body.length == 0) throw new Fail(400, null, "no file");
        String id = "e_" + mNextId++;
        String fileName = String.valueOf(c.q("fileName"));
        String file = id + (fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.')));
        mUploads.put(file, body);
        String type = String.valueOf(c.mExchange.getRequestHeaders().getFirst("Content-Type"));
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("name", c.q("name"));
        entry.addProperty("displayName", str(find("users", user), "displayName"));
        entry.addProperty("userId", user);
        entry.addProperty("mediaType", type.startsWith("image/") ? 2 : type.startsWith("audio/") ? 5 : 1);
        entry.addProperty("file", file);
        entry.addProperty("disclaimerAgreed", "true".equals(c.q("disclaimerAgreed")));
        entry.addProperty("createdAt", now());
        mData.getAsJsonArray("entries").add(entry);
        return entry(c, entry);
    }

    // Explore, inspire me, channels and galleries

    /**
     * Entries (not the sources of a multi-source one) in the gallery categoryId, of the mediaType[]
     * asked, whose name or description (or only the field in fields) holds the keyword; sorted by
     * sortBy and paged.
     */
    private Object search(Call c) {
        String categoryId = c.q("categoryId");
        List<String> inGallery = categoryId == null ? null : strings(need("galleries", categoryId).getAsJsonArray("entries"));
        List<String> mediaTypes = new ArrayList<>();
        String raw = c.mExchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (decode(pair).startsWith("mediaType[]=")) mediaTypes.add(decode(pair).substring(12));
        }
        String keyword = c.q("keyword");
        String field = c.q("fields");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject entry : all("entries")) {
            JsonObject full = withDefaults(entry);
            String text = field != null ? str(full, field) : str(full, "name") + " " + str(full, "description");
            if (!full.has("parentEntryId") && (inGallery == null || inGallery.contains(str(full, "id")))
                    && (mediaTypes.isEmpty() || mediaTypes.contains(str(full, "mediaType")))
                    && (keyword == null || String.valueOf(text).toLowerCase().contains(keyword.toLowerCase()))) hits.add(entry);
        }
        // The keyword is applied above; listOf sorts (by sortBy here) and pages.
        c.mQuery.remove("keyword");
        c.mQuery.put("sort", String.valueOf(c.q("sortBy")));
        return listOf(c, hits, e -> entry(c, e));
    }

    /** A page of popular entries in a new order each time: the most played ones, shuffled. */
    private Object inspireMe(Call c) {
        List<JsonObject> popular = new ArrayList<>();
        for (JsonObject entry : all("entries")) {
            if (!entry.has("parentEntryId")) popular.add(entry);
        }
        popular.sort(Comparator.comparingDouble(entry -> -num(entry, "plays")));
        int pageSize = c.num("pageSize", 10);
        popular = new ArrayList<>(popular.subList(0, Math.min(popular.size(), pageSize * 2)));
        Collections.shuffle(popular);
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject entry : slice(popular, 1, pageSize)) out.add(entry(c, entry));
        return list(out, out.size());
    }

    private Object subscribe(Call c, boolean subscribe) {
        JsonObject user = find("users", c.user());
        JsonPrimitive channelId = new JsonPrimitive(str(need("channels", c.q("channelId")), "id"));
        if (!user.has("subscriptions")) user.add("subscriptions", new JsonArray());
        JsonArray subscriptions = user.getAsJsonArray("subscriptions");
        if (!subscribe) subscriptions.remove(channelId);
        else if (!subscriptions.contains(channelId)) subscriptions.add(channelId);
        return new JsonObject();
    }

    private JsonElement gallery(JsonObject gallery) {
        JsonObject out = new JsonObject();
        out.addProperty("id", str(gallery, "id"));
        out.addProperty("name", str(gallery, "name"));
        return out;
    }

    // Helpers

    private List<JsonObject> all(String listName) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : mData.getAsJsonArray(listName)) out.add(element.getAsJsonObject());
        return out;
    }

    private JsonObject find(String listName, String id) {
        for (JsonObject object : all(listName)) {
            if (id != null && id.equals(str(object, "id"))) return object;
        }
        return null;
    }

    private JsonObject need(String listName, String id) {
        JsonObject object = find(listName, id);
        if (object == null) throw new Fail(404, NOT_FOUND_CODES.get(listName), listName + ": no id " + id);
        return object;
    }

    private JsonObject withDefaults(JsonObject entry) {
        JsonObject out = mData.getAsJsonObject("entryDefaults").deepCopy();
        for (Map.Entry<String, JsonElement> field : entry.entrySet()) out.add(field.getKey(), field.getValue());
        return out;
    }

    /** Copies the given fields onto a stored object, all but its id, type and the keys named. */
    private static void overlay(JsonObject target, JsonObject changes, String... kept) {
        List<String> keep = new ArrayList<>(Arrays.asList(kept));
        keep.addAll(Arrays.asList("id", "objectType"));
        for (Map.Entry<String, JsonElement> field : changes.entrySet()) {
            if (!keep.contains(field.getKey())) target.add(field.getKey(), field.getValue());
        }
    }

    /** A filter's objectType less "Filter", or null for the base type that matches all. */
    private static String typeOf(JsonObject filter, String baseType) {
        String type = str(filter, "objectType");
        type = type == null ? null : type.replace("Filter", "");
        return baseType.equals(type) ? null : type;
    }

    /** A list as /kmsapi gives it: filtered by keyword, sorted, then paged (page 1-based, pageSize 10). */
    private JsonObject listOf(Call c, List<JsonObject> items, Function<JsonObject, JsonElement> toJson) {
        String keyword = c.q("keyword");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject item : items) {
            if (keyword == null || String.valueOf(str(item, "name")).toLowerCase().contains(keyword.toLowerCase())) hits.add(item);
        }
        String sortField = SORT_FIELDS.get(c.q("sort"));
        if ("alpha".equals(c.q("sort"))) hits.sort(Comparator.comparing(item -> String.valueOf(str(item, "name"))));
        else if (sortField != null) hits.sort(Comparator.comparingDouble(item -> -num(item, sortField)));
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject item : slice(hits, c.num("page", 1), c.num("pageSize", 10))) out.add(toJson.apply(item));
        return list(out, hits.size());
    }

    private static <T> List<T> slice(List<T> items, int page, int pageSize) {
        int from = Math.min(items.size(), Math.max(0, (page - 1) * pageSize));
        return items.subList(from, Math.min(items.size(), from + Math.max(0, pageSize)));
    }

    private static JsonObject list(List<JsonElement> objects, int totalCount) {
        JsonObject out = new JsonObject();
        JsonArray array = new JsonArray();
        for (JsonElement object : objects) array.add(object);
        out.add("objects", array);
        out.addProperty("totalCount", totalCount);
        return out;
    }

    private static JsonObject apiList(List<JsonElement> objects, int totalCount) {
        JsonObject out = list(objects, totalCount);
        out.addProperty("objectType", "KalturaListResponse");
        return out;
    }

    /** The ks of a user ("" for anonymous), issued once and then accepted by the api_v3 actions. */
    private String ks(String user) {
        String key = user == null ? "" : user;
        for (Map.Entry<String, String> issued : mKsUsers.entrySet()) {
            if (issued.getValue().equals(key)) return issued.getKey();
        }
        // Here a ks is only a random key into mKsUsers, issued once per user and never dropped,
        // whereas a Kaltura API session is a signed token that carries the partner, privileges and
        // an expiry.
        String ks = "ks" + UUID.randomUUID().toString().replace("-", "");
        mKsUsers.put(ks, key);
        return ks;
    }

    private String thumbnail(Call c, String entryId) {
        return c.mBase + "/p/" + partnerId() + "/thumbnail/entry_id/" + entryId;
    }

    private String partnerId() {
        return str(mData.getAsJsonObject("config"), "partnerId");
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static double num(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) for (JsonElement element : array) out.add(element.getAsString());
        return out;
    }

    private static JsonArray array(List<String> values) {
        JsonArray out = new JsonArray();
        for (String value : values) out.add(value);
        return out;
    }

    private static List<String> csv(String text) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) out.add(part.trim());
            }
        }
        return out;
    }

    private static String pdfText(String text) {
        return String.valueOf(text).replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
        return out;
    }

    /** Values mostly come unencoded; text that is not valid %-encoding is kept as it is. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static byte[] error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString().getBytes(StandardCharsets.UTF_8);
    }

    private Object file(Call c, String name) throws IOException {
        File file = new File(new File(mDir, "media"), name);
        byte[] uploaded = mUploads.get(name);
        if (uploaded == null && !file.isFile()) throw new Fail(404, null, "no file " + name);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        send(c.mExchange, 200, MEDIA_TYPES.getOrDefault(extension, "application/octet-stream"), uploaded != null ? uploaded : Files.readAllBytes(file.toPath()));
        return null;
    }

    private static Object html(Call c, String page) throws IOException {
        send(c.mExchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private static Object redirect(Call c, String location) throws IOException {
        c.mExchange.getResponseHeaders().set("Location", location);
        c.mExchange.sendResponseHeaders(302, -1);
        c.mExchange.close();
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
