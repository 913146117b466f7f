// Stand-in for the app's backend, which cannot be had here: a small HTTP server on this machine
// that answers the routes the app calls, with its own seed data (seed.json) and real state kept in
// memory (users and sessions, installations, split tests, events).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    private static final int PAGE = 3;
    private final HttpServer server;
    private Chatbot chatbot;
    public final JsonObject seed;
    private static final Gson GSON = new Gson();
    public final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> installations = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> confirmedSplitTests = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Each story's comments, oldest first, as Parse Comment objects. */
    private final Map<String, JsonArray> comments = new ConcurrentHashMap<>();
    /** Uploaded Parse files by name. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The ids of the users who love each story. */
    private final Map<String, JsonArray> loves = new ConcurrentHashMap<>();
    /** Story events as received: "path" and the body's fields. */
    public final java.util.List<JsonObject> events = new java.util.concurrent.CopyOnWriteArrayList<>();

    private interface Route {
        Object answer(HttpExchange exchange, Matcher path, JsonObject body) throws IOException;
    }

    /** Routes by their pattern over "METHOD /path". */
    private final Map<Pattern, Route> routes = new java.util.LinkedHashMap<>();

    private void route(String methodAndPath, Route route) {
        routes.put(Pattern.compile(methodAndPath), route);
    }

    /** Starts on the loopback address; port 0 takes a free one. */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend on " + backend.url());
        if (args.length > 1) backend.chatbot(Integer.parseInt(args[1]));
    }

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Media URLs in the seed point at this server.
        String text = new String(resource("seed.json"), StandardCharsets.UTF_8).replace("{base}", url());
        seed = JsonParser.parseString(text).getAsJsonObject();
        routes();
        server.createContext("/", this::handle);
        server.start();
    }

    private static byte[] resource(String name) throws IOException {
        try (java.io.InputStream in = Backend.class.getResourceAsStream(name)) {
            if (in == null) throw new Failure(404, "no " + name);
            return in.readAllBytes();
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (chatbot != null) chatbot.stop();
    }

    /** The chatbot's socket.io server, started on the given port with the first call. */
    public Chatbot chatbot(int port) {
        if (chatbot == null) chatbot = new Chatbot(this, port);
        return chatbot;
    }

    private void routes() {
        route("GET /api/app/v4/configuration", (e, p, b) -> seed.get("configuration"));
        route("GET /api/app/v4/split-test", (e, p, b) -> seed.get("splitTests"));
        route("GET /api/app/v4/split-test/insight/([^/]+)", (e, p, b) -> {
            JsonElement storyUid = seed.getAsJsonObject("insightStories").get(p.group(1));
            return storyUid == null ? null : object("story", story(storyUid.getAsString()));
        });
        route("PUT /api/app/v4/user/split-tests", (e, p, b) -> {
            confirmedSplitTests.put(user(e).get("id").getAsString(), b);
            return new JsonObject();
        });
        route("POST /api/app/v4/user", (e, p, b) -> {
            JsonObject user = newUser(b.get("userName").getAsString());
            return userResponse(user, session(user));
        });
        route("GET /api/app/v4/user/me", (e, p, b) -> userResponse(user(e), null));
        route("PUT /api/app/v4/user/me", (e, p, b) -> {
            JsonObject user = user(e);
            for (String key : b.keySet()) user.add(key, b.get(key));
            user.addProperty("updatedAt", now());
            return userResponse(user, null);
        });
        route("POST /api/app/v4/auth/logout", (e, p, b) -> {
            sessions.remove(e.getRequestHeaders().getFirst("X-Parse-Session-Token"));
            return new JsonObject();
        });
        route("POST /api/app/v4/user/installation", (e, p, b) -> {
            JsonObject installation = new JsonObject();
            installation.addProperty("id", UUID.randomUUID().toString());
            copyInstallation(b, installation);
            installations.put(installation.get("id").getAsString(), installation);
            return object("installation", installation);
        });
        route("GET /api/app/v4/user/installation/([^/]+)", (e, p, b) -> {
            JsonObject installation = installations.get(p.group(1));
            return installation == null ? null : object("installation", installation);
        });
        route("PUT /api/app/v4/user/installation/([^/]+)", (e, p, b) -> {
            JsonObject installation = installations.get(p.group(1));
            if (installation == null) return null;
            copyInstallation(b, installation);
            return object("installation", installation);
        });
        route("GET /api/app/v4/subscription/status", (e, p, b) -> {
            JsonObject status = new JsonObject();
            status.addProperty("userId", user(e).get("id").getAsString());
            // Active while the user's uploaded receipt runs (its dates are the device's Date.toString()).
            JsonObject receipt = user(e).getAsJsonObject("receipt");
            Date expiration = new Date();
            if (receipt != null) {
                try {
                    expiration = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(receipt.get("expirationDate").getAsString());
                } catch (java.text.ParseException ignored) {
                }
            }
            status.addProperty("status", expiration.after(new Date()) ? "ACTIVE" : "NOT_SUBSCRIBED");
            status.addProperty("expirationDate", iso(expiration));
            status.add("plan", seed.get("plan"));
            return status;
        });
        route("GET /api/app/v4/story/uid/([^/]+)", (e, p, b) -> storyResponse(story(p.group(1))));
        route("GET /api/app/v4/story/([^/]+)", (e, p, b) -> storyResponse(story(p.group(1))));
        route("GET /api/app/v4/story/([^/]+)/messages", (e, p, b) -> {
            JsonElement messages = seed.getAsJsonObject("messages").get(p.group(1));
            return messages == null ? null : object("messages", messages);
        });
        route("GET /api/app/v4/story/series/([^/]+)/episodes", (e, p, b) -> object("stories", series(p.group(1))));
        route("GET /api/app/v4/story/series/([^/]+)/episode/([^/]+)/next", (e, p, b) ->
                storyResponse(after(series(p.group(1)), p.group(2))));
        // Channel feeds hold the stories of the channel's genre ("new" holds them all), a page after lastStoryId.
        route("GET /api/app/v4/feed/story/channel/([^/]+)/([^/]+)", (e, p, b) ->
                object("stories", page(channel(p.group(2)), query(e, "lastStoryId"), PAGE)));
        route("GET /api/app/v4/feed/story/new/([^/]+)", (e, p, b) ->
                object("stories", page(channel("new"), query(e, "lastStoryId"), PAGE)));
        route("GET /api/app/v4/feed/story/channel/([^/]+)/([^/]+)/next", (e, p, b) ->
                storyResponse(after(channel(p.group(2)), query(e, "previousStoryId"))));
        route("GET /api/app/v4/feed/story/new/([^/]+)/next", (e, p, b) ->
                storyResponse(after(channel("new"), query(e, "previousStoryId"))));
        route("GET /api/app/v4/feed/story/([^/]+)/next", (e, p, b) -> storyResponse(after(channel("new"), p.group(1))));
        // The old screens' cloud functions, over the same stories as Parse Story objects.
        route("POST /parse/functions/search", (e, p, b) -> object("result", object("stories", parseStories(search(b.get("query").getAsString())))));
        route("POST /parse/functions/retrieve_episodes_in_series", (e, p, b) ->
                object("result", object("stories", parseStories(series(b.get("seriesIdentifier").getAsString())))));
        // The old reader's feeds: a genre's stories after the last one of the page before, the home feed by offset,
        // the episode after the current one; the Story, Message and Genre classes by the SDK's queries
        // (which it posts, with their "where").
        route("POST /parse/functions/retrieveUnreadStories", (e, p, b) -> {
            JsonObject pageSpecification = b.getAsJsonObject("pageSpecification");
            JsonArray stories = genre(b.getAsJsonObject("genre").get("genreUID").getAsString());
            JsonElement last = pageSpecification.get("last");
            String lastId = last == null || last.isJsonNull() ? null : story(last.getAsString()).get("id").getAsString();
            return object("result", object("stories", parseStories(page(stories, lastId, pageSpecification.get("limit").getAsInt()))));
        });
        route("POST /parse/functions/retrieveAnonymousHomeFeed", (e, p, b) -> {
            JsonObject pageSpecification = b.getAsJsonObject("pageSpecification");
            JsonArray stories = parseStories(channel(b.get("channelUID").getAsString()));
            JsonArray covers = new JsonArray();
            for (int i = pageSpecification.get("ordinalInBatch").getAsInt(); i < stories.size() && covers.size() < pageSpecification.get("limit").getAsInt(); i++) {
                covers.add(object("story", stories.get(i)));
            }
            return object("result", object("storyCovers", covers));
        });
        route("POST /parse/functions/retrieveSubsequentUnreadStory", (e, p, b) -> {
            JsonObject current = story(b.get("currentStory").getAsString());
            JsonObject next = after(series(current.get("seriesId").getAsString()), current.get("id").getAsString());
            return object("result", object("story", next == null ? null : parseStories(array(next)).get(0)));
        });
        // Parse Server applies every constraint in where, plus limit, skip and order. This stub
        // reads only where.objectId, so any query gives a one-item list, or a 400 from the
        // catch-all when objectId is missing or unknown.
        route("POST /parse/classes/Story", (e, p, b) -> object("results", parseStories(array(story(where(b).get("objectId").getAsString())))));
        route("POST /parse/classes/Message", (e, p, b) -> {
            JsonArray messages = new JsonArray();
            // As with Story, only where.story.objectId is read. Limit, skip and order, which Parse
            // Server would apply, are ignored, and the seed's order is kept.
            for (JsonElement message : seed.getAsJsonObject("messages").getAsJsonArray(where(b).getAsJsonObject("story").get("objectId").getAsString())) {
                JsonObject object = message.getAsJsonObject().deepCopy();
                object.add("objectId", object.remove("id"));
                messages.add(object);
            }
            return object("results", messages);
        });
        route("POST /parse/classes/Genre", (e, p, b) -> {
            JsonArray genres = new JsonArray();
            for (Map.Entry<String, JsonElement> channel : seed.getAsJsonObject("channels").entrySet()) {
                JsonObject genre = new JsonObject();
                genre.addProperty("objectId", channel.getKey());
                genre.add("name", channel.getValue());
                genre.addProperty("ordinal", genres.size());
                genres.add(genre);
            }
            return object("results", genres);
        });
        // Loves are kept per story by user; the metadata tells the session's user's loves and comments.
        route("POST /parse/functions/(love|unlove)_story", (e, p, b) -> {
            JsonArray lovers = loves.computeIfAbsent(b.get("storyId").getAsString(), id -> new JsonArray());
            JsonElement userId = user(e).get("id");
            lovers.remove(userId);
            if (p.group(1).equals("love")) lovers.add(userId);
            return object("result", object("loveCount", lovers.size()));
        });
        route("POST /parse/functions/retrieve_user_metadata", (e, p, b) -> {
            String userId = sessions.get(String.valueOf(e.getRequestHeaders().getFirst("X-Parse-Session-Token")));
            JsonArray lovers = loves.getOrDefault(b.get("storyId").getAsString(), new JsonArray());
            JsonArray storyComments = comments.getOrDefault(b.get("storyId").getAsString(), new JsonArray());
            boolean commented = false;
            for (JsonElement comment : storyComments) commented |= comment.getAsJsonObject().get("userId").getAsString().equals(userId);
            JsonObject metadata = object("isLoved", userId != null && lovers.contains(new JsonPrimitive(userId)));
            metadata.addProperty("loveCount", lovers.size());
            metadata.addProperty("commentCount", storyComments.size());
            metadata.addProperty("isCommented", commented);
            return object("result", metadata);
        });
        // A read story is kept on the user; the next unread stories of a channel skip those.
        route("POST /parse/functions/markStoryAsRead", (e, p, b) -> {
            list(user(e), "readStories").add(b.get("storyObjectId"));
            return object("result", new JsonObject());
        });
        route("POST /parse/functions/feed_v2_channel_next_unread_stories", (e, p, b) -> {
            JsonArray read = list(user(e), "readStories");
            JsonArray stories = channel(b.get("code").getAsString());
            JsonObject current = story(b.get("currentStoryUID").getAsString());
            JsonArray unread = new JsonArray();
            for (int i = current == null ? 0 : indexOf(stories, current.get("id").getAsString()) + 1;
                 i < stories.size() && unread.size() < b.get("numberOfStories").getAsInt(); i++) {
                if (!read.contains(stories.get(i).getAsJsonObject().get("id"))) unread.add(stories.get(i));
            }
            return object("result", object("stories", unread));
        });
        // Saved stories are kept on the user.
        route("POST /parse/functions/user_library_v2_(save|unsave)_story", (e, p, b) -> {
            JsonArray saved = list(user(e), "savedStories");
            saved.remove(b.get("storyId"));
            if (p.group(1).equals("save")) saved.add(b.get("storyId"));
            return object("result", object("success", true));
        });
        // Discover: the seed's sections, each naming its stories by id.
        route("GET /api/app/v4/discover/story/([^/]+)/android/([^/]+)", (e, p, b) -> {
            JsonArray sections = new JsonArray();
            for (JsonElement section : seed.getAsJsonArray("sections")) {
                JsonObject s = section.getAsJsonObject().deepCopy();
                s.add("stories", section(s.get("sectionId").getAsString()));
                sections.add(s);
            }
            return object("discover", object("sections", sections));
        });
        route("GET /api/app/v4/discover/story/section/([^/]+)", (e, p, b) -> {
            int limit = query(e, "limit") == null ? PAGE : Integer.parseInt(query(e, "limit"));
            return object("stories", page(section(p.group(1)), query(e, "lastStoryId"), limit));
        });
        route("GET /api/app/v4/discover/story/section/([^/]+)/next", (e, p, b) ->
                storyResponse(after(section(p.group(1)), query(e, "previousStoryId"))));
        // Search: a keyword in a story's titles or description; suggestions are the stories' titles and genres.
        route("GET /api/app/v4/search/story/([^/]+)", (e, p, b) -> object("stories", search(String.valueOf(query(e, "input")))));
        route("GET /api/app/v4/search/story/([^/]+)/suggestions", (e, p, b) -> {
            JsonArray popular = new JsonArray();
            JsonArray genres = new JsonArray();
            for (JsonElement story : seed.getAsJsonArray("stories")) {
                JsonObject s = story.getAsJsonObject();
                JsonObject search = new JsonObject();
                search.add("storyId", s.get("id"));
                search.add("title", s.get("seriesTitle"));
                popular.add(search);
                if (!genres.contains(s.get("genre"))) genres.add(s.get("genre"));
            }
            JsonObject suggestions = object("popularSearches", popular);
            suggestions.add("genres", genres);
            return suggestions;
        });
        route("GET /api/app/v4/search/story/([^/]+)/genre/([^/]+)", (e, p, b) -> {
            JsonArray found = new JsonArray();
            for (JsonElement story : seed.getAsJsonArray("stories")) {
                if (story.getAsJsonObject().getAsJsonObject("genre").get("id").getAsString().equals(p.group(2))) found.add(story);
            }
            return object("stories", found);
        });
        // Library lists, in the older story format these calls answer with.
        route("POST /parse/functions/retrieve_user_library", (e, p, b) -> library(list(user(e), "readStories"), b));
        route("POST /parse/functions/user_library_v2_saved_stories", (e, p, b) -> library(list(user(e), "savedStories"), b));
        route("POST /parse/functions/retrieve_currently_reading_stories", (e, p, b) -> {
            JsonArray ids = new JsonArray();
            for (JsonElement uid : b.getAsJsonArray("uids")) {
                JsonObject story = story(uid.getAsString());
                if (story != null) ids.add(story.get("id"));
            }
            return library(ids, b);
        });
        // The conversations the user was sent or started, as the chatbot left them.
        route("GET /api/chatbot/v1/conversations", (e, p, b) -> {
            JsonObject user = user(e);
            JsonArray conversations = new JsonArray();
            for (JsonElement id : list(user, "conversations")) conversations.add(conversation(user, id.getAsString()));
            return object("conversations", conversations);
        });
        // A story's end sends the user the conversation that the story names.
        route("GET /api/chatbot/v1/story/([^/]+)", (e, p, b) -> {
            JsonElement id = story(p.group(1)).get("chatbotConversation");
            if (id == null) return null;
            JsonObject user = user(e);
            addConversation(user, id);
            return object("conversation", conversation(user, id.getAsString()));
        });
        // Email accounts: registering gives the session's user an email and password.
        route("POST /api/app/v4/auth/verify/email", (e, p, b) -> object("exists", userByEmail(b.get("email").getAsString()) != null));
        route("POST /api/app/v4/auth/register/email", (e, p, b) -> {
            if (userByEmail(b.get("email").getAsString()) != null) throw new Failure(400, "email already registered");
            JsonObject user = user(e);
            user.add("email", b.get("email"));
            passwords.put(user.get("id").getAsString(), b.get("password").getAsString());
            return userResponse(user, session(user));
        });
        route("POST /api/app/v4/auth/login/email", (e, p, b) -> object("sessionToken", loginWithEmail(b)));
        // The old sign-in's cloud functions, and its user as the Parse SDK reads it.
        route("POST /parse/functions/auth_login_with_email", (e, p, b) -> object("result", loginWithEmail(b)));
        // Comments: saved by the session's user, listed newest first, reported and deleted by their ids.
        route("POST /parse/functions/save_comment", (e, p, b) -> {
            JsonObject user = user(e);
            JsonObject comment = new JsonObject();
            comment.addProperty("__type", "Object");
            comment.addProperty("className", "Comment");
            comment.addProperty("objectId", UUID.randomUUID().toString());
            comment.add("storyId", b.get("storyId"));
            comment.add("text", b.get("text"));
            comment.add("userId", user.get("id"));
            comment.add("userNickName", user.get("userName"));
            comment.add("inappropriateContentFlaggers", new JsonArray());
            comments.computeIfAbsent(b.get("storyId").getAsString(), id -> new JsonArray()).add(comment);
            return object("result", comment);
        });
        route("POST /parse/functions/retrieve_comments_by_story", (e, p, b) -> {
            JsonArray all = comments.getOrDefault(b.get("storyId").getAsString(), new JsonArray());
            JsonArray page = new JsonArray();
            for (int i = b.get("offset").getAsInt(); i < all.size() && page.size() < b.get("limit").getAsInt(); i++) page.add(all.get(all.size() - 1 - i));
            return object("result", page);
        });
        route("POST /parse/functions/(report|unreport)_comment", (e, p, b) -> {
            JsonArray flaggers = comment(b.get("commentId").getAsString()).getAsJsonArray("inappropriateContentFlaggers");
            flaggers.remove(user(e).get("id"));
            if (p.group(1).equals("report")) flaggers.add(user(e).get("id"));
            return object("result", flaggers);
        });
        route("POST /parse/functions/delete_comment", (e, p, b) -> {
            JsonObject comment = comment(b.get("commentId").getAsString());
            if (!comment.get("userId").equals(user(e).get("id"))) throw new Failure(119, "only its author can delete a comment");
            comments.get(comment.get("storyId").getAsString()).remove(comment);
            return object("result", true);
        });
        // Registering makes a user with that username, names, email and password; a Facebook token cannot be checked here.
        route("POST /parse/functions/auth_register", (e, p, b) -> {
            if (b.has("facebookAccessToken")) throw new Failure(401, "the Facebook token cannot be checked");
            for (JsonObject user : users.values()) {
                if (user.get("userName").getAsString().equalsIgnoreCase(b.get("username").getAsString())) throw new Failure(202, "This username is already taken.");
            }
            if (userByEmail(b.get("email").getAsString()) != null) throw new Failure(203, "This email is already taken.");
            JsonObject user = newUser(b.get("username").getAsString());
            for (String key : new String[]{"firstName", "lastName", "email"}) user.add(key, b.get(key));
            passwords.put(user.get("id").getAsString(), b.get("password").getAsString());
            return object("result", session(user));
        });
        route("POST /parse/functions/auth_request_password_reset", (e, p, b) -> {
            if (userByEmail(b.get("email").getAsString()) == null) throw new Failure(205, "no user with this email");
            return object("result", true);
        });
        // Logging out ends the session.
        route("POST /parse/logout", (e, p, b) -> {
            sessions.remove(String.valueOf(e.getRequestHeaders().getFirst("X-Parse-Session-Token")));
            return new JsonObject();
        });
        // A signed-in user saves their own profile: names, username, email and photos.
        route("PUT /parse/classes/_User/([^/]+)", (e, p, b) -> {
            JsonObject user = user(e);
            if (!user.get("id").getAsString().equals(p.group(1))) throw new Failure(206, "a user can only save themselves");
            // Parse Server saves every field a user sends for itself. This stub keeps only these
            // keys, plus username, and drops any others without an error.
            for (String key : new String[]{"firstName", "lastName", "email", "facebookId", "profileImageSmall", "profileImageLarge"}) {
                if (b.has(key)) user.add(key, b.get(key));
            }
            if (b.has("username")) user.add("userName", b.get("username"));
            return object("updatedAt", now());
        });
        // An anonymous Parse user (logged in with its authData) is a new user with a session.
        route("POST /parse/users", (e, p, b) -> {
            // Parse Server finds the existing user when the same authData signs in again, and
            // answers 201 only for a new user. This stub ignores authData, makes a new user with a
            // new session on every call and answers 200.
            JsonObject user = newUser("anonymous");
            return parseUser(user, session(user));
        });
        route("GET /parse/users/me", (e, p, b) -> parseUser(user(e), e.getRequestHeaders().getFirst("X-Parse-Session-Token")));
        route("POST /api/app/v4/auth/password/reset", (e, p, b) -> object("success", userByEmail(b.get("email").getAsString()) != null));
        // A Facebook token cannot be checked here.
        route("POST /api/app/v4/auth/(login|register)/facebook", (e, p, b) -> {
            throw new Failure(401, "facebook sign-in is not available");
        });
        route("POST /parse/functions/upload_android_receipt", (e, p, b) -> {
            user(e).add("receipt", b);
            return object("result", new JsonObject());
        });
        // Story events: the event-publication service's paths and the started/completed notifications.
        route("POST (/story/(started|completed|paused|unpaused)|/video/watched|/parse/functions/story_(started|completed))", (e, p, b) -> {
            JsonObject event = b.deepCopy();
            event.addProperty("path", p.group(1));
            events.add(event);
            return object("result", new JsonObject());
        });
        route("POST /parse/functions/extend_session", (e, p, b) -> object("result", new JsonObject()));
        route("POST /parse/functions/redeem_superhoot_invitation", (e, p, b) -> {
            JsonElement invitation = b.get("invitationIdentifier");
            if (invitation == null || !seed.getAsJsonArray("superhootInvitations").contains(invitation)) {
                throw new Failure(400, "unknown invitation");
            }
            user(e).addProperty("permanentSuperhoot", true);
            return object("result", object("success", true));
        });
    }

    private void copyInstallation(JsonObject from, JsonObject to) {
        for (String key : new String[]{"installationId", "androidId", "appsFlyerUID", "deviceToken"}) {
            if (from.has(key)) to.add(key, from.get(key));
        }
        if (!to.has("installationId") && from.has("androidId")) to.add("installationId", from.get("androidId"));
    }

    private String session(JsonObject user) {
        String token = "r:" + UUID.randomUUID();
        sessions.put(token, user.get("id").getAsString());
        return token;
    }

    private JsonObject newUser(String userName) {
        JsonObject user = new JsonObject();
        String now = now();
        user.addProperty("id", UUID.randomUUID().toString());
        user.addProperty("createdAt", now);
        user.addProperty("updatedAt", now);
        user.addProperty("userName", userName);
        user.addProperty("watchedCount", 0);
        user.addProperty("permanentSuperhoot", false);
        user.addProperty("newChatbotConversationsAvailable", false);
        users.put(user.get("id").getAsString(), user);
        return user;
    }

    /** The user as the Parse SDK reads its users, with this session. */
    private static JsonObject parseUser(JsonObject user, String sessionToken) {
        JsonObject parseUser = new JsonObject();
        parseUser.add("objectId", user.get("id"));
        parseUser.add("createdAt", user.get("createdAt"));
        parseUser.add("username", user.get("userName"));
        // What the user registered or saved.
        for (String key : new String[]{"email", "firstName", "lastName", "profileImageSmall", "profileImageLarge"}) {
            if (user.has(key)) parseUser.add(key, user.get(key));
        }
        parseUser.addProperty("sessionToken", sessionToken);
        return parseUser;
    }

    /** The seed's conversation of this id as the user has it: completed once its script has ended for them. */
    private JsonObject conversation(JsonObject user, String id) {
        for (JsonElement conversation : seed.getAsJsonArray("chatbot")) {
            if (!conversation.getAsJsonObject().get("id").getAsString().equals(id)) continue;
            JsonObject answer = conversation.getAsJsonObject().getAsJsonObject("conversation").deepCopy();
            answer.addProperty("completed", list(user, "completedConversations").contains(new JsonPrimitive(id)));
            return answer;
        }
        return null;
    }

    private JsonObject comment(String commentId) {
        for (JsonArray story : comments.values()) {
            for (JsonElement comment : story) {
                if (comment.getAsJsonObject().get("objectId").getAsString().equals(commentId)) return comment.getAsJsonObject();
            }
        }
        throw new Failure(101, "no such comment");
    }

    /** A new session for the user of this email and password. */
    private String loginWithEmail(JsonObject body) {
        JsonObject user = userByEmail(body.get("email").getAsString());
        if (user == null || !body.get("password").getAsString().equals(passwords.get(user.get("id").getAsString()))) {
            throw new Failure(401, "invalid email or password");
        }
        return session(user);
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (user.has("email") && user.get("email").getAsString().equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    /** {result: {stories}}: the stories of these ids after skip, at most limit, as library stories. */
    private JsonObject library(JsonArray ids, JsonObject body) {
        JsonArray stories = new JsonArray();
        int skip = body.has("skip") ? body.get("skip").getAsInt() : 0;
        int limit = body.has("limit") ? body.get("limit").getAsInt() : PAGE;
        for (int i = skip; i < ids.size() && stories.size() < limit; i++) {
            JsonObject s = story(ids.get(i).getAsString());
            JsonObject story = new JsonObject();
            story.add("objectId", s.get("id"));
            story.add("uid", s.get("uid"));
            story.add("seriesTitle", s.get("seriesTitle"));
            story.add("title", s.get("episodeTitle"));
            story.add("description", s.get("description"));
            story.add("author", s.getAsJsonObject("author").get("fullName"));
            story.add("thumbnail", s.get("coverImageUrl"));
            story.add("episodeIndex", s.get("episodeIndex"));
            story.add("episodeCount", s.get("episodeCount"));
            story.add("contentPolicy", s.get("contentPolicy"));
            stories.add(story);
        }
        return object("result", object("stories", stories));
    }

    private JsonObject userResponse(JsonObject user, String token) {
        JsonObject response = object("user", user);
        if (token != null) response.addProperty("sessionToken", token);
        return response;
    }

    /** The user of the request's session token; 401 without one. */
    private JsonObject user(HttpExchange exchange) {
        JsonObject user = userOf(exchange.getRequestHeaders().getFirst("X-Parse-Session-Token"));
        // On the Parse paths, Parse Server reports a bad session with error code 209. Here both
        // the code and the HTTP status are 401.
        if (user == null) throw new Failure(401, "invalid session token");
        return user;
    }

    /** The user of this session token; null without one. */
    JsonObject userOf(String sessionToken) {
        String userId = sessions.get(String.valueOf(sessionToken));
        return userId == null ? null : users.get(userId);
    }

    /** Gives the user the conversation of this id, once. */
    static void addConversation(JsonObject user, JsonElement id) {
        if (!list(user, "conversations").contains(id)) list(user, "conversations").add(id);
    }

    private JsonObject story(String idOrUid) {
        for (JsonElement story : seed.getAsJsonArray("stories")) {
            JsonObject s = story.getAsJsonObject();
            if (s.get("id").getAsString().equals(idOrUid) || s.get("uid").getAsString().equals(idOrUid)) return s;
        }
        return null;
    }

    private static JsonObject storyResponse(JsonObject story) {
        return story == null ? null : object("story", story);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) return java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The stories of a channel: "new" and the popular channel hold all, the others their genre's. */
    private JsonArray channel(String code) {
        JsonObject channels = seed.getAsJsonObject("channels");
        if (channels.has(code)) return genre(channels.get(code).getAsString());
        // The old discover screen names a channel by its genre.
        JsonArray genre = genre(code);
        return genre.size() > 0 ? genre : seed.getAsJsonArray("stories");
    }

    /** The stories of a discover section, in the seed's order. */
    private JsonArray section(String sectionId) {
        JsonArray stories = new JsonArray();
        for (JsonElement section : seed.getAsJsonArray("sections")) {
            if (!section.getAsJsonObject().get("sectionId").getAsString().equals(sectionId)) continue;
            for (JsonElement id : section.getAsJsonObject().getAsJsonArray("stories")) stories.add(story(id.getAsString()));
        }
        return stories;
    }

    /** The stories of the genre of this name, in any case. */
    private JsonArray genre(String name) {
        JsonArray stories = new JsonArray();
        for (JsonElement story : seed.getAsJsonArray("stories")) {
            if (story.getAsJsonObject().getAsJsonObject("genre").get("name").getAsString().equalsIgnoreCase(name)) stories.add(story);
        }
        return stories;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    /** The "where" of a Parse class query, which the SDK posts as a JSON string. */
    private static JsonObject where(JsonObject body) {
        return JsonParser.parseString(body.get("where").getAsString()).getAsJsonObject();
    }

    /** The stories with the input in their titles or description. */
    private JsonArray search(String input) {
        JsonArray found = new JsonArray();
        for (JsonElement story : seed.getAsJsonArray("stories")) {
            JsonObject s = story.getAsJsonObject();
            String text = s.get("seriesTitle").getAsString() + " " + s.get("episodeTitle").getAsString() + " " + s.get("description").getAsString();
            if (!input.isBlank() && text.toLowerCase(Locale.ROOT).contains(input.toLowerCase(Locale.ROOT))) found.add(s);
        }
        return found;
    }

    /** Stories as the Parse SDK decodes objects of its Story class. */
    private static JsonArray parseStories(JsonArray stories) {
        JsonArray objects = new JsonArray();
        for (JsonElement story : stories) {
            JsonObject s = story.getAsJsonObject();
            JsonObject object = new JsonObject();
            object.addProperty("__type", "Object");
            object.addProperty("className", "Story");
            object.add("objectId", s.get("id"));
            for (String key : new String[]{"uid", "seriesTitle", "description", "interactive", "mature", "episodeIndex", "episodeCount"}) {
                object.add(key, s.get(key));
            }
            object.add("seriesIdentifier", s.get("seriesId"));
            object.add("title", s.get("episodeTitle"));
            object.add("genre", s.getAsJsonObject("genre").get("name"));
            object.add("author", s.getAsJsonObject("author").get("fullName"));
            object.add("url", s.get("coverImageUrl"));
            objects.add(object);
        }
        return objects;
    }

    private JsonArray series(String seriesId) {
        JsonArray stories = new JsonArray();
        for (JsonElement story : seed.getAsJsonArray("stories")) {
            if (story.getAsJsonObject().get("seriesId").getAsString().equals(seriesId)) stories.add(story);
        }
        return stories;
    }

    /** The page of at most limit stories after the story with this id (from the start when null or empty). */
    private static JsonArray page(JsonArray stories, String lastStoryId, int limit) {
        int start = lastStoryId == null || lastStoryId.isEmpty() ? 0 : indexOf(stories, lastStoryId) + 1;
        JsonArray page = new JsonArray();
        for (int i = start; i < stories.size() && page.size() < limit; i++) page.add(stories.get(i));
        return page;
    }

    /** The user's list of ids under this name, made empty on first use. */
    static JsonArray list(JsonObject user, String name) {
        if (!user.has(name)) user.add(name, new JsonArray());
        return user.getAsJsonArray(name);
    }

    /** The story after the one with this id, or null at the end. */
    private static JsonObject after(JsonArray stories, String storyId) {
        int next = indexOf(stories, storyId) + 1;
        return next > 0 && next < stories.size() ? stories.get(next).getAsJsonObject() : null;
    }

    private static int indexOf(JsonArray stories, String storyId) {
        for (int i = 0; i < stories.size(); i++) {
            if (stories.get(i).getAsJsonObject().get("id").getAsString().equals(storyId)) return i;
        }
        return -1;
    }

    private static JsonObject object(String key, Object value) {
        JsonObject object = new JsonObject();
        object.add(key, GSON.toJsonTree(value));
        return object;
    }

    private static String now() {
        return iso(new Date());
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/faq") || path.equals("/privacy")) {
            page(exchange, path.substring(1));
            return;
        }
        if (path.startsWith("/media/")) {
            media(exchange, path.substring("/media/".length()));
            return;
        }
        if (path.startsWith("/parse/files/")) {
            file(exchange, path.substring("/parse/files/".length()));
            return;
        }
        int status = 404;
        Object answer = null;
        try {
            JsonObject body = new JsonObject();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!text.isBlank()) {
                JsonElement parsed = JsonParser.parseString(text);
                if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
            }
            for (Map.Entry<Pattern, Route> route : routes.entrySet()) {
                Matcher matcher = route.getKey().matcher(method + " " + path);
                if (matcher.matches()) {
                    answer = route.getValue().answer(exchange, matcher, body);
                    status = answer == null ? 404 : 200;
                    break;
                }
            }
        } catch (Failure failure) {
            // Parse's error codes (below 400) go out as a 400 that carries the code.
            status = Math.max(failure.status, 400);
            // Parse's own shape for the Parse paths.
            answer = path.startsWith("/parse/") ? errorOf(failure) : object("error", errorOf(failure));
        } catch (RuntimeException failure) {
            status = 400;
            answer = object("error", errorOf(failure));
        }
        byte[] bytes = GSON.toJson(answer == null ? object("error", "not found") : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Plain placeholder media: every cover is the one picture, every sound a 10-second tone, every video the one clip. */
    private void media(HttpExchange exchange, String name) throws IOException {
        String type = name.substring(name.lastIndexOf('.') + 1);
        byte[] bytes = type.equals("png") ? resource("cover.png") : type.equals("wav") ? Chatbot.tone(100)
                : type.equals("mp4") ? resource("video.mp4") : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", type.equals("png") ? "image/png" : type.equals("wav") ? "audio/wav" : "video/mp4");
        exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A Parse file: an upload is kept under a new name, which a download then gives back. */
    private void file(HttpExchange exchange, String name) throws IOException {
        byte[] bytes;
        if (exchange.getRequestMethod().equals("POST")) {
            // Parse Server answers a file upload with 201 Created. This stub sends 200 with the
            // same name and url fields.
            String stored = UUID.randomUUID() + "-" + name;
            files.put(stored, exchange.getRequestBody().readAllBytes());
            JsonObject file = object("name", stored);
            file.addProperty("url", url() + "/parse/files/" + stored);
            bytes = GSON.toJson(file).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            bytes = files.getOrDefault(name, new byte[0]);
        }
        exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The help and privacy pages: a title and a line each. */
    private void page(HttpExchange exchange, String name) throws IOException {
        byte[] bytes = ("<html><body><h1>" + (name.equals("faq") ? "Help" : "Privacy") + "</h1><p>"
                + (name.equals("faq") ? "Tap a story to read it, one message at a time." : "Your data stays with this app.")
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject errorOf(RuntimeException failure) {
        JsonObject error = new JsonObject();
        error.addProperty("code", failure instanceof Failure ? ((Failure) failure).status : 400);
        error.addProperty("error", String.valueOf(failure.getMessage()));
        return error;
    }
}
