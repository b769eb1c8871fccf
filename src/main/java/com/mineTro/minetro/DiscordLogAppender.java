package com.mineTro.minetro;

import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Registers this appender with Log4j under the name DiscordLogAppender, so configuration can refer
 * to it as an appender element.
 */
@Plugin(name = "DiscordLogAppender", category = "Core", elementType = "appender", printObject = true)
public class DiscordLogAppender extends AbstractAppender {

    private final TextChannel discordChannel;
    private final BlockingQueue<String> logQueue;
    private final ScheduledExecutorService scheduler;
    /**
     * Discord rejects messages over 2000 characters. This threshold leaves room for the code-block
     * wrapper.
     */
    private static final int MAX_DISCORD_MESSAGE_LENGTH = 1980;

    protected DiscordLogAppender(String name, Filter filter, Layout<? extends Serializable> layout,
                                 boolean ignoreExceptions, TextChannel discordChannel, Property[] properties) {
        super(name, filter, layout, ignoreExceptions, properties);
        this.discordChannel = discordChannel;
        // Bounded capacity: once 1000 lines are waiting, offer() fails and further lines are
        // dropped instead of blocking the logging thread.
        this.logQueue = new LinkedBlockingQueue<>(1000); // Max 1000 log messages in queue
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MineTro-DiscordLogAppender-Scheduler");
            // Daemon thread, so a pending flush never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Returns null when the name or channel is missing. A missing layout falls back to Log4j's
     * default pattern layout.
     */
    @PluginFactory
    public static DiscordLogAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginElement("Layout") Layout<? extends Serializable> layout,
            @PluginElement("Filter") Filter filter,
            @PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) boolean ignoreExceptions,
            TextChannel discordChannel) {

        if (name == null) {
            LOGGER.error("No name provided for DiscordLogAppender");
            return null;
        }
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }
        if (discordChannel == null) {
            LOGGER.error("TextChannel not provided for DiscordLogAppender: {}", name);
            return null;
        }
        return new DiscordLogAppender(name, filter, layout, ignoreExceptions, discordChannel, null);
    }

    @Override
    public void start() {
        // The first flush runs one second after start, then once every second.
        super.start();
        // Start the task to send queued messages every second
        scheduler.scheduleAtFixedRate(this::flushQueue, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        // The scheduler is stopped before the final flush, so the last drain runs on the calling
        // thread.
        super.stop();
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
        // Final flush
        flushQueue();
    }


    @Override
    public void append(LogEvent event) {
        // While the channel is unusable, lines are discarded rather than queued.
        if (discordChannel == null || !discordChannel.canTalk()) { // Check if channel is still valid
            return;
        }

        // Get the formatted log message as bytes, then convert to String
        // The layout will determine how the LogEvent is converted to a string
        // including ANSI codes or any other formatting.
        String formattedMessage = new String(getLayout().toByteArray(event), StandardCharsets.UTF_8);

        // Add to queue, if queue is full, message is dropped (better than blocking server thread)
        logQueue.offer(formattedMessage);
    }

    /**
     * Drains everything queued and sends each line as its own Discord message inside a code block.
     * Sends are asynchronous through JDA.
     */
    private void flushQueue() {
        if (logQueue.isEmpty() || discordChannel == null || !discordChannel.canTalk()) {
            return;
        }

        List<String> messages = new ArrayList<>();
        logQueue.drainTo(messages); // Get all current messages from the queue

        // The emptiness check above can race with the drain, so the drained list is checked again.
        if (messages.isEmpty()) {
            return;
        }

        for (String message : messages) {
            // Replace ``` within the message to avoid breaking Discord's code block syntax
            String sanitizedMessage = message.replace("```", "` ` `");

            // Lines that are blank after sanitising are not sent.
            if (sanitizedMessage.trim().isEmpty()) {
                continue;
            }

            // Check if the message contains ANSI escape codes
            boolean shouldUseAnsiBlock = sanitizedMessage.contains("\u001B[");

            String formattedDiscordMessage;
            if (shouldUseAnsiBlock) {
                // Strip reset codes from the content; a single reset is appended at the end.
                String contentForAnsiBlock = sanitizedMessage.replaceAll("\u001B\\[0?m", "");
                // Strips both ESC[m and ESC[0m, then appends one reset so colours end before the
                // closing fence.
                formattedDiscordMessage = "```ansi\n" + contentForAnsiBlock + "\u001B[0m\n```"; // Ensure a reset at the end
            } else {
                formattedDiscordMessage = "```\n" + sanitizedMessage + "\n```";
            }

            // Truncate overly long messages and close the code block
            if (formattedDiscordMessage.length() > MAX_DISCORD_MESSAGE_LENGTH) {
                // Keeps 1976 characters and adds the 6-character "...```" suffix, so the result is
                // 1982 characters. That closes the block and stays under 2000.
                formattedDiscordMessage = formattedDiscordMessage.substring(0, 1976) + "...```";
            }

            // There is no success callback. Failures are only printed to standard error.
            discordChannel.sendMessage(formattedDiscordMessage).queue(
                null, // Success Callback
                throwable -> System.err.println("MineTro: Failed to send log message to Discord: " + throwable.getMessage()) // Error Callback
            );
        }
    }

    /**
     * Returns null when no channel is set.
     */
    public String getDiscordChannelId() {
        return discordChannel != null ? discordChannel.getId() : null;
    }
}
