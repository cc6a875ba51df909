package vrx.nexcore.network;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

/** NexCoreBridge settings from config.yml network.*; a server id of "local" is resolved from the proxy's WELCOME. */
public record NetworkSettings(boolean enabled, String networkId, String serverId, String channel, long staleAfterMillis) {

    public static NetworkSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.CONFIG);
        return new NetworkSettings(
                view.getBoolean("network.enabled"),
                view.getString("network.network-id").trim(),
                view.getString("network.server-id").trim(),
                view.getString("network.bridge.channel").trim(),
                view.getInt("network.bridge.stale-after-seconds", 5, 300) * 1000L);
    }
}
