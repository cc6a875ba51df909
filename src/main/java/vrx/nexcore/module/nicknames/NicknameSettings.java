/*
 * Immutable snapshot of the nickname rules read from the MODULES configuration file under
 * modules.nicknames; a new record is built on each enable and reload rather than changed in place.
 */
package vrx.nexcore.module.nicknames;

import java.util.List;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

/** Nickname rules and nametag formatting loaded from the modules configuration. */
public record NicknameSettings(int minLength, int maxLength, boolean colors, boolean formatting, List<String> blockedNames, boolean tablistEnabled, boolean nametagEnabled, String nametagPrefixFormat, String nametagSuffixFormat) {
    /**
     * Each boolean read passes true as its second argument, and the nametag formats pass strings
     * that put the nickname before an &8 opening parenthesis and close it in the suffix; the
     * blocked-names list is read without such an argument.
     */
    public static NicknameSettings load(ConfigService configs) { ConfigView v = configs.view(ConfigFile.MODULES); return new NicknameSettings(v.getInt("modules.nicknames.min-length", 1, 64), v.getInt("modules.nicknames.max-length", 1, 64), v.getBoolean("modules.nicknames.colors", true), v.getBoolean("modules.nicknames.formatting", true), v.getStringList("modules.nicknames.blocked-names"), v.getBoolean("modules.nicknames.tablist.enabled", true), v.getBoolean("modules.nicknames.nametag.enabled", true), v.getString("modules.nicknames.nametag.prefix-format", "{nickname} &8("), v.getString("modules.nicknames.nametag.suffix-format", "&8)")); }
}
