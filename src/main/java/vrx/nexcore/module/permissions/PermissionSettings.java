/*
 * Reads the permissions section of the ranks config into an immutable record, validating the
 * provider and normalizing the override permission; every other value falls back to a default when
 * absent.
 */
package vrx.nexcore.module.permissions;

import java.util.Locale;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record PermissionSettings(String provider, boolean vaultProvider, String serverId, boolean enforceRoleHierarchy,
                       boolean selfModificationProtection, String overridePermission,
                       boolean luckPermsImportEnabled, boolean importKnownOfflinePlayers) {
    public static PermissionSettings load(ConfigService configs) {
        ConfigView v = configs.view(ConfigFile.RANKS);
        // Trimmed and lowercased first, so " LuckPerms " is accepted as luckperms; anything
        // outside the three names fails loading.
        String provider = v.getString("permissions.provider", "nexcore").trim().toLowerCase(Locale.ROOT);
        if (!provider.equals("nexcore") && !provider.equals("luckperms") && !provider.equals("bukkit")) {
            throw new IllegalArgumentException("ranks.yml: permissions.provider must be nexcore, luckperms or bukkit");
        }
        String override = v.getString("permissions.security.override-permission", "nexcore.panel.security.override").trim().toLowerCase(Locale.ROOT);
        // A value that is blank after trimming falls back to the default node rather than leaving
        // an empty permission.
        if (override.isBlank()) override = "nexcore.panel.security.override";
        return new PermissionSettings(provider, v.getBoolean("permissions.vault-provider", false),
            v.getString("permissions.server-id", "local"),
            v.getBoolean("permissions.security.enforce-role-hierarchy", true),
            v.getBoolean("permissions.security.self-modification-protection", true),
            override,
            v.getBoolean("permissions.luckperms-import.enabled", true),
            v.getBoolean("permissions.luckperms-import.import-known-offline-players", true));
    }

    public boolean nexCoreProvider() { return provider.equals("nexcore"); }
}
