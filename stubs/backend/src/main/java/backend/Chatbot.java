// Stand-in for the chatbot's socket.io server, which cannot be had here: netty-socketio serves the
// app's socket.io 1.x client on this machine. Each conversation of the seed's "chatbot" list has a
// character and a script; the character speaks the script's lines in turn, each as a short tone
// clip, and closes the conversation with the last one. The conversations each user started, and
// those they finished, are kept on the backend's user of the socket's session.
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Chatbot {
    private static final Gson GSON = new Gson();
    private static final ObjectMapper JACKSON = new ObjectMapper();
    private final SocketIOServer server;
    private final Backend backend;
    /** The texts the users said, as received. */
    public final List<String> heard = new CopyOnWriteArrayList<>();

    Chatbot(Backend backend, int port) {
        this.backend = backend;
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(port);
        configuration.setContext("/websocket");
        server = new SocketIOServer(configuration);
        SocketIONamespace chat = server.addNamespace("/chatbot/v1");
        chat.addEventListener("start_conversation", Object.class, (client, data, ack) -> {
            JsonObject conversation = conversation(body(data).get("conversationId").getAsString());
            if (conversation == null) {
                send(client, "start_conversation_error", error("no such conversation"));
                return;
            }
            client.set("conversation", conversation.get("id").getAsString());
            JsonObject user = user(client);
            if (user != null) Backend.addConversation(user, conversation.get("id"));
            client.set("line", 0);
            JsonObject ready = new JsonObject();
            ready.add("conversation", conversation.get("conversation"));
            send(client, "conversation_ready", ready);
            reply(client, conversation, "");
        });
        chat.addEventListener("send_message", Object.class, (client, data, ack) -> {
            JsonObject body = body(data);
            String started = client.get("conversation");
            JsonObject conversation = conversation(body.get("conversationId").getAsString());
            if (conversation == null || !conversation.get("id").getAsString().equals(started)) {
                send(client, "send_message_error", error("conversation not started"));
                return;
            }
            heard.add(body.get("text").getAsString());
            reply(client, conversation, body.get("text").getAsString());
        });
        server.start();
    }

    void stop() {
        server.stop();
    }

    private JsonObject conversation(String id) {
        for (JsonElement conversation : backend.seed.getAsJsonArray("chatbot")) {
            if (conversation.getAsJsonObject().get("id").getAsString().equals(id)) return conversation.getAsJsonObject();
        }
        return null;
    }

    /** The script's next line, with {message} standing for what the user said. */
    private void reply(SocketIOClient client, JsonObject conversation, String message) {
        int line = client.get("line");
        client.set("line", line + 1);
        com.google.gson.JsonArray script = conversation.getAsJsonArray("script");
        boolean last = line + 1 >= script.size();
        String text = script.get(Math.min(line, script.size() - 1)).getAsString().replace("{message}", message);
        JsonObject options = new JsonObject();
        options.addProperty("askNotificationPermission", false);
        options.addProperty("closeConversation", last);
        JsonObject response = new JsonObject();
        response.addProperty("narrative", false);
        response.addProperty("promptIndex", line);
        response.addProperty("triggeredNextConversation", false);
        JsonObject metadata = new JsonObject();
        metadata.add("response", response);
        JsonObject audio = new JsonObject();
        audio.add("options", options);
        audio.add("conversationId", conversation.get("id"));
        audio.add("sender", conversation.getAsJsonObject("conversation").getAsJsonObject("character").get("name"));
        audio.addProperty("text", text);
        // A tenth of a second for each word of the text.
        audio.addProperty("audio", Base64.getEncoder().encodeToString(tone(text.split("\\s+").length)));
        audio.add("metadata", metadata);
        send(client, "receive_message_audio", audio);
        if (last) {
            JsonObject user = user(client);
            if (user != null) Backend.list(user, "completedConversations").add(conversation.get("id"));
            client.disconnect();
        }
    }

    /** The backend's user of the client's session, which the app sends as a query parameter; null without one. */
    private JsonObject user(SocketIOClient client) {
        return backend.userOf(client.getHandshakeData().getSingleUrlParam("x-parse-session-token"));
    }

    /** A WAV clip of a plain 440 Hz tone, this many tenths of a second long. */
    static byte[] tone(int tenths) {
        int rate = 8000;
        int samples = rate / 10 * tenths;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
            .put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return wav.array();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    /** The client sends its argument as JSON text or as an object. */
    private static JsonObject body(Object data) {
        return data instanceof String ? JsonParser.parseString((String) data).getAsJsonObject() : GSON.toJsonTree(data).getAsJsonObject();
    }

    private static void send(SocketIOClient client, String event, JsonObject data) {
        try {
            client.sendEvent(event, JACKSON.readTree(data.toString()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
