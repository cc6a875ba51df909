/*
 * Moves configuration files from version 2 to 3. In the main config and ranks files it adds
 * network and permission defaults only where keys are absent. In the modules file it rewrites rule
 * pages that still hold the old default text, adds a community rule category, and may raise the
 * rules version. Whatever file is passed in, migrate finishes by setting config-version to 3, even
 * when no branch matches that file.
 */
package vrx.nexcore.config.migration;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

public final class Version3RanksPermissionsMigration implements ConfigMigration {
    private static final String RULES = "modules.rules.";

    /**
     * These lists hold the exact old default rule text. migrateRules compares stored pages against
     * them with List.equals, so any change in wording, colour code or line order counts as
     * customised, and that page is left alone.
     */
    private static final List<String> LEGACY_GENERAL_PAGE_ONE = List.of(
            "&f1. &7Treat other players with respect.",
            "&f2. &7Do not exploit bugs or glitches.",
            "&f3. &7Do not spam or advertise."
    );
    private static final List<String> LEGACY_GENERAL_PAGE_TWO = List.of(
            "&f4. &7Follow staff instructions.",
            "&f5. &7Use common sense and play fairly."
    );
    private static final List<String> LEGACY_GAMEPLAY_PAGE_ONE = List.of(
            "&f1. &7No cheating or unfair client modifications.",
            "&f2. &7Respect protected builds and server systems."
    );

    /**
     * These are the replacement texts. The general category shrinks from two pages to one six-line
     * page, gameplay's first page is swapped, and community is a new category.
     */
    private static final List<String> GENERAL_PAGE = List.of(
            "&f1. &7Treat other players with respect.",
            "&f2. &7No harassment, hate speech, threats or discrimination.",
            "&f3. &7Do not spam, flood, advertise, scam or mislead others.",
            "&f4. &7Do not impersonate staff members or other players.",
            "&f5. &7Keep names, skins, builds and public content appropriate.",
            "&f6. &7Follow staff instructions and use official support channels for disputes."
    );
    private static final List<String> GAMEPLAY_PAGE = List.of(
            "&f1. &7No cheats, hacked clients, X-Ray, unfair macros or automation.",
            "&f2. &7Do not exploit bugs, duplicate items or abuse unintended mechanics.",
            "&f3. &7Report serious exploits instead of sharing or using them.",
            "&f4. &7Do not bypass protections or intentionally damage protected areas.",
            "&f5. &7Lag machines, crash attempts and intentionally harmful entity/redstone setups are forbidden.",
            "&f6. &7Do not abuse alternate accounts to bypass limits, rewards or punishments."
    );
    private static final List<String> COMMUNITY_PAGE = List.of(
            "&f1. &7Keep chat and public content appropriate; no explicit or NSFW content.",
            "&f2. &7Never share private or personal information about other people.",
            "&f3. &7Malicious links, phishing, doxxing and account theft attempts are forbidden.",
            "&f4. &7Do not evade punishments or encourage other players to break rules.",
            "&f5. &7Use the report/support systems responsibly; fake evidence and report abuse are forbidden.",
            "&f6. &7Attempts to bypass the wording or spirit of these rules may still be moderated."
    );

    @Override public int fromVersion() { return 2; }
    @Override public int toVersion() { return 3; }

    @Override
    public void migrate(ConfigFile file, YamlConfiguration configuration) {
        // The enum constants are compared by identity. Files other than CONFIG, RANKS and MODULES
        // skip every branch and get only the version stamp below.
        if (file == ConfigFile.CONFIG) {
            setIfMissing(configuration, "network.enabled", true);
            setIfMissing(configuration, "network.network-id", "main");
            setIfMissing(configuration, "network.server-id", "local");
            setIfMissing(configuration, "network.bridge.channel", "nexcore:bridge");
            setIfMissing(configuration, "network.bridge.stale-after-seconds", 30);
        } else if (file == ConfigFile.RANKS) {
            setIfMissing(configuration, "permissions.provider", "bukkit");
            setIfMissing(configuration, "permissions.vault-provider", false);
            setIfMissing(configuration, "permissions.server-id", "local");
        } else if (file == ConfigFile.MODULES) {
            migrateRules(configuration);
        }
        // The stamp sits outside the branches, so every file handed to this step ends at version
        // 3. Because the writes above are absent-only, running the step again leaves existing
        // values as they are.
        configuration.set("config-version", toVersion());
    }

    private static void migrateRules(YamlConfiguration configuration) {
        String general = RULES + "categories.general.";
        String gameplay = RULES + "categories.gameplay.";
        String community = RULES + "categories.community.";
        // Only rule pages still holding the untouched legacy defaults are replaced.
        ConfigurationSection generalPages = configuration.getConfigurationSection(general + "pages");
        // General counts as legacy only when its pages section exists, holds exactly the top-level
        // keys 1 and 2, and both lists match the old text. For example, a server that added a page
        // 3 has keys {1, 2, 3}, so its general rules stay untouched.
        boolean legacyGeneral = generalPages != null
                && generalPages.getKeys(false).equals(Set.of("1", "2"))
                && LEGACY_GENERAL_PAGE_ONE.equals(configuration.getStringList(general + "pages.1"))
                && LEGACY_GENERAL_PAGE_TWO.equals(configuration.getStringList(general + "pages.2"));
        // Gameplay needs no section check, because getStringList on a missing path returns an
        // empty list, and that never equals the two-line legacy list. Only page 1 is inspected, so
        // extra gameplay pages do not block the replacement.
        boolean legacyGameplay = LEGACY_GAMEPLAY_PAGE_ONE.equals(configuration.getStringList(gameplay + "pages.1"));
        if (legacyGeneral) {
            configuration.set(general + "description", List.of("&7Basic conduct for everyone on the server.", "&8Respect • Conduct • Staff instructions"));
            configuration.set(general + "pages.1", GENERAL_PAGE);
            // Setting a path to null removes it from a Bukkit configuration, so page 2 is deleted
            // and the merged rules live on page 1 alone.
            configuration.set(general + "pages.2", null);
        }
        if (legacyGameplay) {
            configuration.set(gameplay + "description", List.of("&7Rules for fair and enjoyable gameplay.", "&8Cheating • Exploits • Server performance"));
            configuration.set(gameplay + "pages.1", GAMEPLAY_PAGE);
        }
        // The community entries are added key by key. A partly configured community category keeps
        // its own values and only gains the keys it lacks.
        setIfMissing(configuration, community + "display-name", "&d&lChat & Safety");
        setIfMissing(configuration, community + "icon", "SHIELD");
        setIfMissing(configuration, community + "order", 20);
        setIfMissing(configuration, community + "description", List.of("&7Keep communication safe and welcoming.", "&8Chat • Privacy • Reports"));
        setIfMissing(configuration, community + "pages.1", COMMUNITY_PAGE);
        // The rules version moves from "1" to "2" only when both the general and gameplay pages
        // were found in their legacy form in this run. Any other stored version stays as it is.
        if (legacyGeneral && legacyGameplay && "1".equals(configuration.getString("modules.rules.version"))) {
            configuration.set("modules.rules.version", "2");
        }
    }

    /**
     * Writes the value only when contains finds nothing at the path, so a value the user already
     * set is never overwritten, even one equal to the default.
     */
    private static void setIfMissing(YamlConfiguration configuration, String path, Object value) {
        if (!configuration.contains(path)) {
            configuration.set(path, value);
        }
    }
}
