/*
 * Turns a message from messages.yml into plain text and posts it to the configured webhook URL as
 * a JSON object with a single "content" field. Nothing is sent unless discord.enabled is true and
 * the URL is not blank. Both are read on every call, so a reload takes effect with the next
 * message.
 */
package me.torlatix.hook;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.google.gson.JsonObject;

import me.torlatix.ZackBounty;
import me.torlatix.config.ConfigManager;
import me.torlatix.manager.MessageManager;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Posts off the server thread; a failure is only logged, so the bounty goes on. */
public final class DiscordWebhookHook {
    private final ZackBounty plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    /**
     * One HttpClient serves every post.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    public DiscordWebhookHook(ZackBounty plugin, ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
    }

    public void send(String path, Map<String, String> placeholders) {
        String url = configManager.config().getString("discord.webhook-url", "");
        if (!configManager.config().getBoolean("discord.enabled", false) || url.isBlank()) {
            return;
        }
        JsonObject body = new JsonObject();
        // The message is built with no player, and the plain-text serializer drops colours and
        // formatting, so only the text is posted.
        body.addProperty("content", PlainTextComponentSerializer.plainText().serialize(messageManager.component(path, null, placeholders)));
        try {
            // URI.create and newBuilder throw IllegalArgumentException for a malformed or non-HTTP
            // URL, which the catch below only logs.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            client.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
                if (error != null) {
                    plugin.getLogger().warning("Discord webhook failed: " + error);
                } else if (response.statusCode() >= 300) {
                    plugin.getLogger().warning("Discord webhook answered " + response.statusCode());
                }
            });
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Discord webhook failed: " + exception.getMessage());
        }
    }
}
