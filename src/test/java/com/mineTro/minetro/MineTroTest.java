package com.mineTro.minetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.JsonNode;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.DiscordStandIn;
import stubs.StandInServer;

/**
 * Enables MineTro on the server stand-in, pointed at a Discord stand-in, and reads what its channels hold.
 */
class MineTroTest {

    private static final String CONSOLE = "1001";
    private static final String STATUS = "1002";

    @TempDir
    Path plugins;
    private DiscordStandIn discord;
    private StandInServer server;

    @BeforeEach
    void startDiscord() throws Exception {
        discord = new DiscordStandIn(0, CONSOLE, STATUS);
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.disable();
        }
        discord.stop();
    }

    private Path config() {
        return plugins.resolve("MineTro/config.yml");
    }

    private void start(String messageId, String serverName) throws Exception {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), String.join("\n", "discord:", "  bot-token: test", "  api-url: " + discord.apiUrl(),
                "  console-channel-id: '" + CONSOLE + "'", "status-embed:", "  channel-id: '" + STATUS + "'",
                "  message-id: '" + messageId + "'", "  server-name: " + serverName, "  detailed-info: true", "  update-interval: 5"));
        server = new StandInServer(plugins.toFile());
        server.load(getClass().getClassLoader());
    }

    private String savedConfig() {
        try {
            return Files.readString(config());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JsonNode statusEmbed(String titlePart) throws InterruptedException {
        return await(() -> discord.messages(STATUS).stream()
                .filter(message -> message.path("embeds").path(0).path("title").asText().contains(titlePart)).findFirst().orElse(null));
    }

    /**
     * Waits for the status embed and for its id to be saved to config.yml.
     */
    private String savedEmbedId(String titlePart) throws InterruptedException {
        String id = statusEmbed(titlePart).get("id").asText();
        await(() -> savedConfig().contains(id));
        return id;
    }

    private List<String> consoleLines() {
        return discord.messages(CONSOLE).stream().map(message -> message.path("content").asText()).toList();
    }

    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    @Test
    void enablePostsTheOnlineEmbedAndSavesItsId() throws Exception {
        start("", "Test");
        savedEmbedId("Test Status");
        assertEquals(1, discord.messages(STATUS).size());
        assertTrue(discord.messages(STATUS).get(0).toString().matches(".*Online.*Uptime.*0/20.*TPS.*20\\.00.*"));
    }

    @Test
    void updatesEditTheEmbed() throws Exception {
        start("", "Test");
        statusEmbed("Online");
        await(() -> discord.messages(STATUS).get(0).has("edited_timestamp"));
        assertEquals(1, discord.messages(STATUS).size());
    }

    @Test
    void disableEditsTheEmbedToOffline() throws Exception {
        start("", "Test");
        savedEmbedId("Online");
        server.disable();
        statusEmbed("Offline");
    }

    @Test
    void reloadAppliesTheNewServerName() throws Exception {
        start("", "Old");
        String id = savedEmbedId("Old");
        Files.writeString(config(), savedConfig().replace("Old", "New"));
        server.dispatch("minetro reload");
        assertEquals(id, statusEmbed("New Status").get("id").asText());
    }

    @Test
    void consoleLinesReachTheConsoleChannel() throws Exception {
        start("", "Test");
        LogManager.getLogger("test").info("console line");
        await(() -> consoleLines().contains("```\nconsole line\n\n```"));
    }

    @Test
    void anEmbedThatIsGoneIsPostedAgain() throws Exception {
        start("999", "Test");
        long started = System.nanoTime();
        savedEmbedId("Online");
        assertFalse(savedConfig().contains("999"));
        assertTrue(System.nanoTime() - started < 4_000_000_000L, "posted before the first update");
    }

    @Test
    void consoleLinesAreFittedToDiscord() throws Exception {
        start("", "Test");
        Logger logger = LogManager.getLogger("test");
        logger.info("\u001B[31mred\u001B[0m line");
        logger.info("a ```b");
        logger.info("   ");
        logger.info("x".repeat(2500));
        String longLine = await(() -> consoleLines().stream().filter(line -> line.contains("xxx")).findFirst().orElse(null));
        assertEquals(1982, longLine.length());
        assertTrue(longLine.endsWith("...```"));
        List<String> lines = consoleLines();
        assertTrue(lines.contains("```ansi\n\u001B[31mred line\n\u001B[0m\n```"));
        assertTrue(lines.contains("```\na ` ` `b\n\n```"));
        assertFalse(lines.stream().anyMatch(line -> line.matches("(?s)```\\s*```")));
    }

    @Test
    void createAppenderNeedsANameAndAChannel() {
        TextChannel channel = (TextChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TextChannel.class}, (proxy, method, args) -> null);
        assertNull(DiscordLogAppender.createAppender(null, null, null, true, channel));
        assertNull(DiscordLogAppender.createAppender("DiscordLogAppender", null, null, true, null));
    }
}
