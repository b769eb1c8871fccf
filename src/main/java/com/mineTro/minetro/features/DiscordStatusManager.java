/*
 * Keeps one Discord embed in sync with the Minecraft server's status. enable() posts a new embed
 * or edits the stored one, then a Bukkit async timer re-edits it every interval. disable() or a
 * JVM shutdown hook switches it to offline with a blocking edit. When a new embed is created, its
 * id is saved to the plugin config under status-embed.message-id so later starts edit the same
 * message. The timer task, the shutdown hook thread, JDA callbacks and callers all read and write
 * the same fields (messageId, currentlyOnline, isEnabled).
 */
package com.mineTro.minetro.features;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class DiscordStatusManager {

    private final Plugin plugin;
    private final JDA jda;
    /**
     * Can be replaced by updateSettings; messageId is also set by the JDA send callback and
     * cleared when Discord reports the message as unknown.
     */
    private String channelId;
    private String messageId;
    private String serverName;
    private boolean detailedInfo;
    private String onlineEmoji;
    private String offlineEmoji;
    /**
     * Seconds between edits, never below 5; multiplied by 20 to get Bukkit ticks when scheduling.
     */
    private int updateInterval;

    /**
     * -1 means no repeating task is scheduled; disable() and updateSettings() reset it after
     * cancelling.
     */
    private int updateTaskId = -1;
    private boolean isEnabled = false;
    /**
     * Chooses which embed variant buildStatusEmbed produces; only disable() and the shutdown hook
     * set it to false, and each timer run sets it back to true.
     */
    private boolean currentlyOnline = true; // Assume online when enabled
    private Thread shutdownHook;

    /**
     * Uptime counts from construction, not from enable(), and updateSettings does not reset it.
     */
    private final Instant startTime; // To calculate uptime

    public DiscordStatusManager(Plugin plugin, JDA jda, String channelId, String messageId, String serverName, boolean detailedInfo, String onlineEmoji, String offlineEmoji, int updateInterval) {
        this.plugin = plugin;
        this.jda = jda;
        this.channelId = channelId;
        this.messageId = messageId;
        this.serverName = serverName;
        this.detailedInfo = detailedInfo;
        this.onlineEmoji = onlineEmoji;
        this.offlineEmoji = offlineEmoji;
        // An interval of 2 becomes 5, while 30 stays 30.
        this.updateInterval = Math.max(5, updateInterval); // Ensure minimum interval
        this.startTime = Instant.now(); // Record start time for uptime
    }

    public void enable() {
        if (isEnabled) {
            plugin.getLogger().info("DiscordStatusManager is already enabled.");
            return;
        }
        if (jda == null) {
            plugin.getLogger().warning("JDA is null. DiscordStatusManager cannot be enabled.");
            return;
        }
        if (channelId == null || channelId.isEmpty()) {
            plugin.getLogger().warning("Discord Channel ID is not set. DiscordStatusManager cannot be enabled.");
            return;
        }
        // Must be set before postInitialStatus, because updateStatusEmbed returns immediately
        // while the manager is disabled, so editing a stored message id would otherwise do
        // nothing.
        isEnabled = true;
        currentlyOnline = true; // Explicitly set for initial post
        postInitialStatus();

        // Bukkit counts in ticks, 20 per second, so 30 seconds is 600 ticks. The first run waits
        // one interval, so it can't post a second embed before the first one's id is known.
        updateTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::updateStatusTask, 20L * updateInterval, 20L * updateInterval).getTaskId();
        plugin.getLogger().info("Discord server status embed updates enabled. Channel: " + channelId + ", Interval: " + updateInterval + "s");
        // registerShutdownHook returns early if a hook is already registered, so enabling twice
        // cannot stack hooks.
        registerShutdownHook();
    }

    /**
     * Synchronized with updateStatusTask, so a timer run cannot interleave with the offline edit
     * below.
     */
    public synchronized void disable() {
        if (!isEnabled) {
            return;
        }
        if (updateTaskId != -1) {
            Bukkit.getScheduler().cancelTask(updateTaskId);
            updateTaskId = -1;
        }
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException e) {
            // The JVM is already shutting down, so the hook runs anyway.
        }
        shutdownHook = null;
        // Must come before buildStatusEmbed so the final edit shows the red offline variant.
        currentlyOnline = false; // Set to offline before final update
        try {
            if (jda != null && channelId != null && !channelId.isEmpty() && messageId != null && !messageId.isEmpty()) {
                TextChannel channel = jda.getTextChannelById(channelId);
                if (channel != null) {
                    MessageEmbed embed = buildStatusEmbed();
                    // complete() blocks until Discord answers, so the offline edit has finished or
                    // failed before disable() returns.
                    channel.editMessageEmbedsById(messageId, embed).complete();
                    plugin.getLogger().info("Updated Discord status to offline via disable().");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning(() -> "Failed to update status to offline during disable: " + e.getMessage());
        }
        isEnabled = false;
        plugin.getLogger().info("Discord server status embed updates disabled.");
    }

    /**
     * Any exception is caught here, so enable() still schedules the timer and registers the hook
     * even if the first post fails.
     */
    private void postInitialStatus() {
        try {
            if (messageId == null || messageId.isEmpty()) {
                createStatusEmbed(); // If no existing message ID, create a new one
            } else {
                updateStatusEmbed(); // If message ID exists, update it
            }
        } catch (Exception e) {
            plugin.getLogger().warning(() -> "Failed to post initial status embed: " + e.getMessage());
        }
    }


    private void createStatusEmbed() {
        if (jda == null || channelId == null || channelId.isEmpty()) {
            plugin.getLogger().warning("Cannot create status embed: JDA or Channel ID is not configured.");
            return;
        }
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning(() -> "Invalid status channel ID for creating embed: " + channelId + ". Status embed will not be created.");
            return;
        }

        MessageEmbed embed = buildStatusEmbed();
        // Sending is asynchronous, so messageId stays null until the success callback runs; a
        // later update that still sees no id would create another embed.
        channel.sendMessageEmbeds(embed).queue(
            message -> {
                messageId = message.getId();
                // Save the new message ID to config
                plugin.getConfig().set("status-embed.message-id", messageId);
                plugin.saveConfig();
                plugin.getLogger().info(() -> "Created Discord server status embed with ID: " + messageId + " in channel " + channel.getName());
            },
            error -> plugin.getLogger().warning(() -> "Failed to create status embed in channel " + channelId + ": " + error.getMessage())
        );
    }


    /**
     * An empty messageId leads to creating a new embed instead of editing one.
     */
    private void updateStatusEmbed() {
        if (!isEnabled || jda == null || channelId == null || channelId.isEmpty()) {
            return;
        }
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning(() -> "Invalid status channel ID for updating embed: " + channelId + ". Status embed will not be updated.");
            return;
        }

        if (messageId == null || messageId.isEmpty()) {
            plugin.getLogger().info("No message ID found for status embed in channel " + channelId + ", attempting to create a new one.");
            createStatusEmbed(); // Attempt to create if ID is missing
            return;
        }

        MessageEmbed embed = buildStatusEmbed();
        channel.editMessageEmbedsById(messageId, embed).queue(
            success -> plugin.getLogger().fine(() -> "Successfully updated status embed ID: " + messageId),
            error -> {
                plugin.getLogger().warning(() -> "Failed to update status embed (ID: " + messageId + ") in channel " + channelId + ": " + error.getMessage());
                // A deleted message is recognised only by "unknown message" in the error text,
                // compared case-insensitively; the id is then cleared in memory and in the config,
                // and a fresh embed is posted. Any other failure is only logged, and the next
                // timer run tries again.
                if (error.getMessage() != null && error.getMessage().toLowerCase().contains("unknown message")) {
                    plugin.getLogger().info("Status embed message (ID: " + messageId + ") not found. Assuming it was deleted. Will attempt to recreate.");
                    this.messageId = null; // Clear the stored ID
                    plugin.getConfig().set("status-embed.message-id", null); // Remove from config
                    plugin.saveConfig();
                    createStatusEmbed(); // Attempt to create a new one
                }
            }
        );
    }

    private MessageEmbed buildStatusEmbed() {
        EmbedBuilder embedBuilder = new EmbedBuilder();
        String currentStatusText = currentlyOnline ? (onlineEmoji + " Online") : (offlineEmoji + " Offline");

        embedBuilder.setTitle(serverName + " Status: " + currentStatusText);

        if (currentlyOnline) {
            embedBuilder.setColor(0x00FF00); // Green

            if (detailedInfo) {
                // Measured from startTime, so for example 3,725 seconds after construction this
                // shows "1h 2m 5s".
                long uptimeSeconds = Duration.between(startTime, Instant.now()).getSeconds();
                embedBuilder.addField("Uptime", formatUptime(uptimeSeconds), true);
                embedBuilder.addField("Players", Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers(), true);

                // -1.0 is a sentinel meaning the value could not be read, and it is shown as
                // "N/A".
                double tps = -1.0;
                try {
                    Object server = Bukkit.getServer(); // CraftServer
                    // Calls a public no-argument getServer method on the runtime class of Bukkit's
                    // server object, then reads the public recentTps array from the result and
                    // uses its first element. If one of the listed reflection errors occurs, it is
                    // logged and the field shows "N/A".
                    Method getServerMethod = server.getClass().getMethod("getServer"); // NMS MinecraftServer
                    Object minecraftServer = getServerMethod.invoke(server);

                    Field recentTpsField = minecraftServer.getClass().getField("recentTps"); // MinecraftServer class field
                    double[] serverTps = (double[]) recentTpsField.get(minecraftServer);

                    if (serverTps != null && serverTps.length > 0) {
                        tps = serverTps[0];
                    }
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchFieldException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not reflectively get server TPS", e);
                }
                // Two decimals, so 19.987 is shown as "19.99".
                embedBuilder.addField("TPS", tps >= 0 ? String.format("%.2f", tps) : "N/A", true);
            }
        } else {
            embedBuilder.setColor(0xFF0000); // Red
            if (detailedInfo) {
                embedBuilder.setDescription("The server is currently offline or has recently shut down.");
            }
        }

        // Instant.toString gives the ISO-8601 UTC form; replacing "T" and keeping the first 19
        // characters leaves the date and time to the second, dropping any fraction and the
        // trailing "Z".
        embedBuilder.setFooter("Last updated: " + Instant.now().toString().replace("T", " ").substring(0, 19) + " UTC");
        return embedBuilder.build();
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and omits zero units except seconds:
     * 90061 gives "1d 1h 1m 1s", 3605 gives "1h 5s", and a negative input is clamped to give "0s".
     */
    private String formatUptime(long totalSeconds) {
        if (totalSeconds < 0) totalSeconds = 0;
        long days = totalSeconds / (24 * 3600);
        totalSeconds %= (24 * 3600);
        long hours = totalSeconds / 3600;
        totalSeconds %= 3600;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        StringBuilder uptimeString = new StringBuilder();
        if (days > 0)
            uptimeString.append(days).append("d ");
        if (hours > 0)
            uptimeString.append(hours).append("h ");
        if (minutes > 0)
            uptimeString.append(minutes).append("m ");
        uptimeString.append(seconds).append("s");
        return uptimeString.length() > 0 ? uptimeString.toString() : "0s";
    }


    /**
     * Synchronized with disable(), so a run either finishes before the offline edit or starts
     * after it, when isEnabled is false and nothing is sent.
     */
    private synchronized void updateStatusTask() {
        // Runs asynchronously; the `!isEnabled` check at the start of `updateStatusEmbed` stops updates once disabled.

        // Update current status (assuming online as this task runs)
        currentlyOnline = true;
        try {
            updateStatusEmbed();
        } catch (Exception e) {
            // Catching broad exceptions here to prevent the repeating task from dying due to an unexpected error.
            plugin.getLogger().warning(() -> "Exception in scheduled DiscordStatusManager update task: " + e.getMessage());
        }
    }

    /**
     * At most one hook is registered at a time. It reads channelId and messageId when the JVM
     * exits, so settings changed later are still used.
     */
    private void registerShutdownHook() {
        if (shutdownHook != null) {
            return;
        }
        shutdownHook = new Thread(() -> {
            // Direct minimal update to offline while the server shuts down
            plugin.getLogger().info("Server shutdown detected by DiscordStatusManager hook. Setting status to offline.");
            currentlyOnline = false; // Directly set for the final message
            try {
                if (jda != null && channelId != null && !channelId.isEmpty() && messageId != null && !messageId.isEmpty()) {
                    TextChannel channel = jda.getTextChannelById(channelId);
                    if (channel != null) {
                        MessageEmbed embed = buildStatusEmbed();
                        // Blocks the hook thread until the edit request completes, so the thread
                        // does not end before the request has been sent.
                        channel.editMessageEmbedsById(messageId, embed).complete();
                        plugin.getLogger().info("Successfully updated Discord status to offline via shutdown hook.");
                    } else {
                         plugin.getLogger().warning("Shutdown hook: Could not find channel " + channelId + " to update status.");
                    }
                } else {
                    plugin.getLogger().warning("Shutdown hook: JDA, channelId, or messageId is null/empty. Cannot update status.");
                }
            } catch (Exception ex) {
                plugin.getLogger().severe(() -> "Shutdown hook: Error updating status to offline: " + ex.getMessage());
            }
        }, "DiscordStatusManagerShutdownHook");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    // Applies new settings and restarts the updates if they were enabled
    public void updateSettings(String channelId, String messageId, String serverName, boolean detailedInfo, String onlineEmoji, String offlineEmoji, int updateInterval) {
        // Stops the old timer, replaces every setting including messageId, and no offline edit is
        // sent for the previous channel. Passing a null or empty messageId makes the next update
        // create a new embed.
        boolean wasEnabled = this.isEnabled;
        if (wasEnabled && updateTaskId != -1) {
            Bukkit.getScheduler().cancelTask(updateTaskId);
            updateTaskId = -1;
        }

        this.channelId = channelId;
        this.messageId = messageId;
        this.serverName = serverName;
        this.detailedInfo = detailedInfo;
        this.onlineEmoji = onlineEmoji;
        this.offlineEmoji = offlineEmoji;
        this.updateInterval = Math.max(5, updateInterval);

        plugin.getLogger().info("DiscordStatusManager settings updated. New interval: " + this.updateInterval + "s. Channel: " + this.channelId);


        if (wasEnabled) { // If it was enabled, re-enable it with new settings
            this.isEnabled = true; // Set to true before starting the update task
            currentlyOnline = true; // Assume online for immediate update
            // If the new channel id is missing, the manager ends up disabled with no timer
            // running.
            if (this.jda != null && this.channelId != null && !this.channelId.isEmpty()) {
                 updateTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::updateStatusTask, 20L * this.updateInterval, 20L * this.updateInterval).getTaskId();
                 // The timer's first run waits one full interval, so this edit shows the new
                 // settings right away, or creates an embed if messageId is empty.
                 updateStatusEmbed(); // Update immediately with new settings
            } else {
                 this.isEnabled = false; // Can't enable if JDA or channel is not set
                 plugin.getLogger().warning("DiscordStatusManager re-enable failed after settings update: JDA or Channel ID invalid.");
            }
        }
    }
}
