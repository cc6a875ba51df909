/*
 * Builds the connector settings from settings.yml and config.yml. It fails with ConfigException
 * when the backend URL is not http or https with a host, or when a configured duration is zero.
 * Server id and secret come from WebPanelIdentityStore when the connector is enabled, and straight
 * from the config otherwise. toString is overridden to leave serverSecret out.
 */
package vrx.nexcore.webpanel;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Locale;

import vrx.nexcore.config.ConfigException;
import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.main;

/** Web-panel connector settings from settings.yml web-panel.*, with the stored server identity and config.yml network.network-id. */
public record WebPanelSettings(boolean enabled, URI backendUri, String serverId, String serverSecret, String serverName,
                               String networkId, Duration requestTimeout, Duration sessionLifetime) {

    public static WebPanelSettings load(main plugin, ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.SETTINGS);
        boolean enabled = view.getBoolean("web-panel.enabled", false);
        String configuredId = view.getString("web-panel.server-id", "local").trim();
        String configuredSecret = view.getString("web-panel.server-secret", "").trim();
        // The identity file is only created once the connector is switched on.
        WebPanelIdentityStore.Identity identity = enabled
                ? WebPanelIdentityStore.loadOrCreate(plugin, configuredId, configuredSecret)
                : new WebPanelIdentityStore.Identity(configuredId, configuredSecret);
        return new WebPanelSettings(
                enabled,
                backendUri(view.getString("web-panel.backend-url", "http://127.0.0.1:8787").trim()),
                identity.serverId(),
                identity.serverSecret(),
                view.getString("web-panel.server-name", "Minecraft Server").trim(),
                configs.view(ConfigFile.CONFIG).getString("network.network-id", "main").trim(),
                positive(view, "web-panel.request-timeout", Duration.ofSeconds(10)),
                positive(view, "web-panel.session-lifetime", Duration.ofMinutes(15)));
    }

    /** Like the record's own, without the secret, so a logged settings object does not leak it. */
    @Override
    public String toString() {
        return "WebPanelSettings[enabled=" + enabled + ", backendUri=" + backendUri + ", serverId=" + serverId + ", serverName=" + serverName
                + ", networkId=" + networkId + ", requestTimeout=" + requestTimeout + ", sessionLifetime=" + sessionLifetime + "]";
    }

    private static URI backendUri(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // getHost is null for URIs without a server authority, such as "http:foo", so these
            // are refused just like a wrong scheme.
            if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null) {
                return uri;
            }
        } catch (URISyntaxException ignored) {
            // reported below
        }
        // Reached both after a parse error and after a parsed URI fails the check, so one message
        // covers both cases.
        throw new ConfigException("settings.yml:web-panel.backend-url must be an http or https URL (got '" + value + "')");
    }

    /**
     * A missing path gives the fallback, e.g. no request-timeout gives 10 seconds; a present value
     * of zero is refused with a ConfigException.
     */
    private static Duration positive(ConfigView view, String path, Duration fallback) {
        if (!view.contains(path)) {
            return fallback;
        }
        Duration value = view.getDuration(path);
        if (value.isZero()) {
            throw new ConfigException("settings.yml:" + path + " must be longer than 0");
        }
        return value;
    }
}
