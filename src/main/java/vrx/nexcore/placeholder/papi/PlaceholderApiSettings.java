/*
 * Reads modules.placeholder-api from the modules config into a record. server-id is trimmed and
 * defaults to "local". The three durations use getDuration without a fallback here, so what a
 * missing path gives is up to ConfigView.
 */
package vrx.nexcore.placeholder.papi;

import java.time.Duration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

/** modules.placeholder-api: this server's id and how long cached placeholder data stays fresh. */
public record PlaceholderApiSettings(String serverId, Duration playerCacheTtl, Duration globalCacheTtl, Duration runtimeRefresh) {
    public static PlaceholderApiSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        return new PlaceholderApiSettings(
                view.getString("modules.placeholder-api.server-id", "local").trim(),
                view.getDuration("modules.placeholder-api.player-cache-ttl"),
                view.getDuration("modules.placeholder-api.global-cache-ttl"),
                view.getDuration("modules.placeholder-api.runtime-refresh"));
    }
}
