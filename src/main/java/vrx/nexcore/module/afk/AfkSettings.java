/*
 * Holds the AFK options read from the modules config file: timing, auto-kick, name prefix,
 * broadcasts and the reward rule.
 */
package vrx.nexcore.module.afk;

import java.time.Duration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record AfkSettings(Duration automaticAfter, Duration checkInterval, boolean autoKickEnabled,
                          Duration autoKickAfter, String prefix, boolean prefixEnabled, boolean broadcastChanges,
                          boolean disableRewardsWhileAfk) {
    /**
     * The four durations are read without a fallback argument, unlike the booleans and the prefix.
     * Those fall back to auto-kick off, prefix "&7[AFK] " enabled, broadcasts on, and rewards
     * disabled while AFK. AfkModule turns checkInterval into scheduler ticks.
     */
    public static AfkSettings load(ConfigService configs){ConfigView modules=configs.view(ConfigFile.MODULES);return new AfkSettings(modules.getDuration("modules.afk.automatic-after"),modules.getDuration("modules.afk.check-interval"),modules.getBoolean("modules.afk.auto-kick.enabled",false),modules.getDuration("modules.afk.auto-kick.after"),modules.getString("modules.afk.prefix","&7[AFK] "),modules.getBoolean("modules.afk.prefix-enabled",true),modules.getBoolean("modules.afk.broadcast-changes",true),modules.getBoolean("modules.afk.disable-rewards-while-afk",true));}
}
