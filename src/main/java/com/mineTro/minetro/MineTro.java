package com.mineTro.minetro;

import com.mineTro.minetro.features.DiscordStatusManager;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;
import net.dv8tion.jda.api.utils.data.DataObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's start: connects to Discord, forwards the console to its channel and keeps the status
 * embed current.
 */
public class MineTro extends JavaPlugin {

    private JDA jda;
    private DiscordLogAppender logAppender;
    private DiscordStatusManager statusManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        String token = getConfig().getString("discord.bot-token");
        if (token == null || token.isEmpty()) {
            getLogger().warning("No discord.bot-token is set in config.yml. MineTro will not connect to Discord.");
            return;
        }
        String apiUrl = getConfig().getString("discord.api-url");
        JDABuilder builder = JDABuilder.createLight(token);
        if (apiUrl != null && !apiUrl.isEmpty()) {
            builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl)).setSessionController(new ConcurrentSessionController() {
                @Override
                public String getGateway() {
                    return getGatewayOf(apiUrl);
                }
            });
        }
        try {
            jda = builder.build().awaitReady();
        } catch (InterruptedException | RuntimeException e) {
            getLogger().warning("Could not connect to Discord: " + e.getMessage());
            return;
        }

        String consoleChannelId = getConfig().getString("discord.console-channel-id");
        TextChannel consoleChannel = consoleChannelId == null || consoleChannelId.isEmpty() ? null : jda.getTextChannelById(consoleChannelId);
        logAppender = DiscordLogAppender.createAppender("DiscordLogAppender", null, null, true, consoleChannel);
        if (logAppender != null) {
            logAppender.start();
            ((Logger) LogManager.getRootLogger()).addAppender(logAppender);
        }

        statusManager = new DiscordStatusManager(this, jda, statusSetting("channel-id"), statusSetting("message-id"), statusSetting("server-name"),
                getConfig().getBoolean("status-embed.detailed-info"), statusSetting("online-emoji"), statusSetting("offline-emoji"),
                getConfig().getInt("status-embed.update-interval"));
        statusManager.enable();
    }

    @Override
    public void onDisable() {
        if (statusManager != null) {
            statusManager.disable();
        }
        if (logAppender != null) {
            ((Logger) LogManager.getRootLogger()).removeAppender(logAppender);
            logAppender.stop();
        }
        if (jda != null) {
            jda.shutdown();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }
        reloadConfig();
        if (statusManager != null) {
            statusManager.updateSettings(statusSetting("channel-id"), statusSetting("message-id"), statusSetting("server-name"),
                    getConfig().getBoolean("status-embed.detailed-info"), statusSetting("online-emoji"), statusSetting("offline-emoji"),
                    getConfig().getInt("status-embed.update-interval"));
        }
        sender.sendMessage("MineTro config reloaded.");
        return true;
    }

    private String statusSetting(String key) {
        return getConfig().getString("status-embed." + key);
    }

    /**
     * JDA asks only Discord itself for its gateway, so another API is asked here.
     */
    private static String getGatewayOf(String apiUrl) {
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(apiUrl + "gateway")).build(), HttpResponse.BodyHandlers.ofString());
            return DataObject.fromJson(response.body()).getString("url");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Could not get the gateway of " + apiUrl, e);
        }
    }
}
