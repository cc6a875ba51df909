/*
 * Sends a newly created report out over up to three channels, chosen by the current settings.
 * Online players who hold the notify permission get an in-game message, DiscordSRV gets a text
 * post reached through reflection, and a webhook URL gets a JSON POST. Settings live in a volatile
 * field that reload replaces. notifyNew reads that field once, so each notification uses one
 * snapshot. Failures in the Discord and webhook paths are caught and logged as warnings instead of
 * reaching the caller.
 */
package vrx.nexcore.module.reports;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.database.dto.ReportDto;
import vrx.nexcore.service.MessageService;

public final class ReportNotificationService {
    private final Plugin plugin;
    private final MessageService messages;
    private volatile ReportsSettings settings;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    public ReportNotificationService(Plugin plugin, MessageService messages, ReportsSettings settings) {
        this.plugin = plugin;
        this.messages = messages;
        this.settings = settings;
    }

    public void reload(ReportsSettings settings) {
        this.settings = settings;
    }

    public void notifyNew(ReportDto report) {
        // The field is read once into a local, so a reload that runs at the same moment cannot mix
        // old and new flags within one notification.
        ReportsSettings s = settings;
        // Map.of rejects null values, so a report with a null id, name or reason throws here
        // before any channel is tried.
        Map<String, Object> ph = Map.of(
                "id", report.id(),
                "reporter", report.reporterName(),
                "target", report.targetName(),
                "reason", report.reason());

        if (s.staffNotifications()) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("nexcore.reports.notify")) {
                    messages.sendPlayer(p, "reports.staff-new", ph);
                }
            }
        }

        // Discord and the webhook share this plain text. For example, id 7, reporter A, target B
        // and reason spam give "[NexCore Reports] #7 A reported B: spam".
        String plain = "[NexCore Reports] #" + report.id() + " " + report.reporterName()
                + " reported " + report.targetName() + ": " + report.reason();

        if (s.discordSrvEnabled()) {
            sendDiscordSrv(plain, s.discordSrvChannel());
        }

        // A blank URL counts as disabled, so URI.create is never called with an empty string.
        if (s.webhookEnabled() && !s.webhookUrl().isBlank()) {
            sendWebhook(s.webhookUrl(), plain);
        }
    }

    private void sendDiscordSrv(String text, String gameChannel) {
        try {
            Plugin ds = Bukkit.getPluginManager().getPlugin("DiscordSRV");
            if (ds == null || !ds.isEnabled()) return;

            // The class is loaded through DiscordSRV's own class loader, with initialization off.
            // No DiscordSRV type is referenced at compile time, so a missing class or a renamed
            // method ends in the catch below instead of breaking this class.
            Class<?> clazz = Class.forName("github.scarsz.discordsrv.DiscordSRV", false,
                    ds.getClass().getClassLoader());
            Object instance = clazz.getMethod("getPlugin").invoke(null);
            // The configured game channel is tried first and the main text channel second. If both
            // are null, nothing is sent.
            Object channel = clazz.getMethod("getDestinationTextChannelForGameChannelName", String.class)
                    .invoke(instance, gameChannel);
            if (channel == null) {
                channel = clazz.getMethod("getMainTextChannel").invoke(instance);
            }
            if (channel == null) return;

            // The sendMessage and queue methods are looked up on the runtime classes of the
            // returned objects, because their types are not visible here.
            Object action = channel.getClass().getMethod("sendMessage", CharSequence.class).invoke(channel, text);
            Method queue = action.getClass().getMethod("queue");
            queue.invoke(action);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.WARNING,
                    "DiscordSRV report notification failed; reports remain functional.", e);
        }
    }

    private void sendWebhook(String url, String text) {
        try {
            // The JSON body is built by hand. escape keeps quotes, backslashes and newlines in
            // names or reasons from ending the string early.
            String json = "{\"content\":\"" + escape(text) + "\"}";
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(8))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            // sendAsync returns at once, so the calling thread never waits on the network. The
            // response body is discarded, and a status outside 200 to 299 only produces a warning.
            http.sendAsync(req, HttpResponse.BodyHandlers.discarding()).thenAccept(r -> {
                if (r.statusCode() < 200 || r.statusCode() >= 300) {
                    plugin.getLogger().warning("Report webhook returned HTTP " + r.statusCode() + ".");
                }
            }).exceptionally(e -> {
                plugin.getLogger().warning("Report webhook failed: " + e.getMessage());
                return null;
            });
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid reports webhook URL: " + e.getMessage());
        }
    }

    /**
     * Backslashes are doubled first. If this ran after the quote step, it would double the
     * backslash just added before each quote. For example, a"b becomes a\"b. Carriage returns are
     * dropped, and other control characters pass through unchanged.
     */
    private String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }
}
