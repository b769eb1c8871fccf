/*
 * Stand-in for Discord's API, not Discord: a REST server and a zlib-stream gateway on loopback that
 * JDA logs in to. It holds one guild, owned by the bot, with the text channels given at its start,
 * keeps their messages in memory and prints each message created or edited.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DiscordStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String BOT_ID = "100000000000000001";
    private static final String GUILD_ID = "100000000000000002";
    private static final Map<String, Object> BOT = Map.of("id", BOT_ID, "username", "MineTro", "discriminator", "0000", "bot", true);

    private final Map<String, Map<String, ObjectNode>> channels = new LinkedHashMap<>();
    private final AtomicLong nextId = new AtomicLong(200000000000000000L);
    private final HttpServer rest;
    private final Gateway gateway;

    public DiscordStandIn(int port, String... channelIds) throws Exception {
        for (String id : channelIds) {
            channels.put(id, new LinkedHashMap<>());
        }
        gateway = new Gateway();
        gateway.start();
        gateway.started.await();
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        rest.createContext("/api/v10/", this::handle);
        rest.start();
    }

    /**
     * The REST base URL, for JDA's RestConfig.
     */
    public String apiUrl() {
        return "http://127.0.0.1:" + rest.getAddress().getPort() + "/api/v10/";
    }

    /**
     * Copies of the messages that the channel holds, oldest first.
     */
    public List<ObjectNode> messages(String channelId) {
        synchronized (channels) {
            return channels.get(channelId).values().stream().map(ObjectNode::deepCopy).toList();
        }
    }

    public void stop() throws InterruptedException {
        rest.stop(0);
        gateway.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        Object body;
        synchronized (channels) {
            Map<String, ObjectNode> channel = path.length == 3 || path.length == 4 ? channels.get(path[1]) : null;
            if (path[0].equals("gateway")) {
                body = Map.of("url", "ws://127.0.0.1:" + gateway.getPort());
            } else if (auth == null || !auth.startsWith("Bot ")) {
                status = 401;
                body = Map.of("code", 0, "message", "401: Unauthorized");
            } else if (String.join("/", path).equals("users/@me")) {
                body = BOT;
            } else if (!path[0].equals("channels") || path.length < 3 || !path[2].equals("messages")) {
                status = 404;
                body = Map.of("code", 0, "message", "404: Not Found");
            } else if (channel == null) {
                status = 404;
                body = Map.of("code", 10003, "message", "Unknown Channel");
            } else if (path.length == 3 && exchange.getRequestMethod().equals("POST")) {
                ObjectNode message = (ObjectNode) JSON.readTree(exchange.getRequestBody());
                message.put("id", String.valueOf(nextId.incrementAndGet())).put("channel_id", path[1]).put("type", 0)
                        .put("timestamp", "2026-01-01T00:00:00+00:00").set("author", JSON.valueToTree(BOT));
                message.putArray("mentions");
                message.putArray("mention_roles");
                message.putArray("attachments");
                message.path("embeds").forEach(embed -> ((ObjectNode) embed).put("type", "rich"));
                channel.put(message.get("id").asText(), message);
                body = print("created", message);
            } else if (path.length == 4 && channel.containsKey(path[3]) && exchange.getRequestMethod().equals("PATCH")) {
                ObjectNode message = channel.get(path[3]);
                message.setAll((ObjectNode) JSON.readTree(exchange.getRequestBody()));
                message.put("edited_timestamp", "2026-01-01T00:00:00+00:00");
                message.path("embeds").forEach(embed -> ((ObjectNode) embed).put("type", "rich"));
                body = print("edited", message);
            } else {
                status = 404;
                body = Map.of("code", 10008, "message", "Unknown Message");
            }
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static ObjectNode print(String what, ObjectNode message) {
        StringBuilder out = new StringBuilder("[Discord] channel " + message.get("channel_id").asText() + ", message "
                + message.get("id").asText() + " " + what + ":\n");
        if (message.hasNonNull("content") && !message.get("content").asText().isEmpty()) {
            out.append(message.get("content").asText()).append('\n');
        }
        for (JsonNode embed : message.path("embeds")) {
            out.append("  ").append(embed.path("title").asText()).append('\n');
            if (embed.has("description")) {
                out.append("  ").append(embed.get("description").asText()).append('\n');
            }
            for (JsonNode field : embed.path("fields")) {
                out.append("  ").append(field.path("name").asText()).append(": ").append(field.path("value").asText()).append('\n');
            }
            out.append("  ").append(embed.path("footer").path("text").asText()).append('\n');
        }
        System.out.print(out);
        return message;
    }

    private class Gateway extends WebSocketServer {

        private final CountDownLatch started = new CountDownLatch(1);

        Gateway() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            connection.setAttachment(new Deflater());
            send(connection, Map.of("op", 10, "d", Map.of("heartbeat_interval", 41250)));
        }

        @Override
        public void onMessage(WebSocket connection, String text) {
            int op;
            try {
                op = JSON.readTree(text).path("op").asInt();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (op == 1) {
                send(connection, Map.of("op", 11));
            } else if (op == 2) {
                send(connection, Map.of("op", 0, "t", "READY", "s", 1, "d", Map.of("v", 10, "user", BOT,
                        "session_id", "stand-in", "private_channels", List.of(),
                        "guilds", List.of(Map.of("id", GUILD_ID, "unavailable", true)))));
                send(connection, Map.of("op", 0, "t", "GUILD_CREATE", "s", 2, "d", guild()));
            }
        }

        private Map<String, Object> guild() {
            List<Object> textChannels = new ArrayList<>();
            channels.keySet().forEach(id -> textChannels.add(Map.of("id", id, "type", 0, "name", "channel-" + id,
                    "position", textChannels.size(), "permission_overwrites", List.of())));
            Map<String, Object> guild = new LinkedHashMap<>(Map.of("id", GUILD_ID, "name", "Stand-in", "owner_id", BOT_ID,
                    "member_count", 1, "channels", textChannels, "threads", List.of(), "emojis", List.of(),
                    "voice_states", List.of(), "guild_scheduled_events", List.of()));
            guild.put("members", List.of(Map.of("user", BOT, "roles", List.of(), "joined_at", "2026-01-01T00:00:00+00:00")));
            guild.put("afk_timeout", 300);
            guild.put("roles", List.of(Map.of("id", GUILD_ID, "name", "@everyone", "permissions", "0", "position", 0, "color", 0)));
            return guild;
        }

        private void send(WebSocket connection, Object payload) {
            Deflater deflater = connection.getAttachment();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            synchronized (deflater) {
                deflater.setInput(JSON.valueToTree(payload).toString().getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[8192];
                int length;
                do {
                    length = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
                    out.write(buffer, 0, length);
                } while (length == buffer.length);
            }
            connection.send(ByteBuffer.wrap(out.toByteArray()));
        }

        @Override
        public void onMessage(WebSocket connection, ByteBuffer message) {
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket connection, Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        String[] channelIds = Arrays.copyOfRange(args, 1, args.length);
        DiscordStandIn discord = new DiscordStandIn(Integer.parseInt(args[0]), channelIds);
        System.out.println("[Discord] stand-in at " + discord.apiUrl() + " with channels " + String.join(", ", channelIds));
    }
}
