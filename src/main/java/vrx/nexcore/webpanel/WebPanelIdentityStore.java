/*
 * Reads server-id and server-secret from a YAML file under the plugin's data folder and fills in
 * whatever is missing or unusable. A stored id takes precedence over the legacy id, and a legacy
 * value is adopted only when nothing usable is stored. Values still missing after that are
 * generated. The file is written back only when something changed or the file does not exist yet,
 * and a failed write throws IllegalStateException.
 */
package vrx.nexcore.webpanel;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stores the webpanel server identity in NexCore's plugin data folder.
 */
public final class WebPanelIdentityStore {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String FILE_NAME = "data/webpanel-identity.yml";

    private WebPanelIdentityStore() {}

    /** Loads or creates one stable server identity for this NexCore plugin-data directory. */
    public static Identity loadOrCreate(Plugin plugin, String legacyServerId, String legacySecret) {
        File file = new File(plugin.getDataFolder(), FILE_NAME);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Missing keys read as empty strings, so a first run starts with both values empty.
        String serverId = yaml.getString("server-id", "").trim();
        String secret = yaml.getString("server-secret", "").trim();
        boolean changed = false;

        // Adopt the legacy identity when no identity has been stored yet.
        if (serverId.isEmpty() && legacyServerId != null
                && !legacyServerId.isBlank() && !"local".equalsIgnoreCase(legacyServerId.trim())) {
            serverId = legacyServerId.trim(); yaml.set("server-id", serverId); changed = true;
        }
        // 32 characters is the minimum secret length: a stored secret shorter than that is
        // replaced, and a trimmed legacy secret of 31 characters is ignored.
        if (secret.length() < 32 && legacySecret != null && legacySecret.trim().length() >= 32) {
            secret = legacySecret.trim(); yaml.set("server-secret", secret); changed = true;
        }
        if (serverId.isEmpty()) {
            // Produces srv_ followed by 32 hex characters, since the UUID's dashes are removed.
            serverId = "srv_" + UUID.randomUUID().toString().replace("-", "");
            yaml.set("server-id", serverId); changed = true;
        }
        if (secret.length() < 32) {
            secret = generateSecret(); yaml.set("server-secret", secret); changed = true;
        }
        if (changed || !file.isFile()) {
            yaml.options().header("Automatically managed by NexCore.\nDo not share this file or its server-secret.");
            File parent = file.getParentFile();
            // A failed mkdirs is tolerated when the directory exists anyway, for example if it was
            // created concurrently.
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IllegalStateException("Could not create NexCore webpanel identity directory: " + parent);
            }
            try { yaml.save(file); }
            catch (IOException exception) { throw new IllegalStateException("Could not persist NexCore webpanel identity.", exception); }
        }
        return new Identity(serverId, secret);
    }

    private static String generateSecret() {
        // 48 random bytes encode to 64 URL-safe Base64 characters without padding, well above the
        // 32-character minimum.
        byte[] bytes = new byte[48];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public record Identity(String serverId, String serverSecret) {}
}
