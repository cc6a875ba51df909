/*
 * Holds one presentation's settings: timing, title and subtitle text with fade ticks, action-bar
 * text, boss-bar and sound specs, countdown options and the audience condition.
 */
package vrx.nexcore.module.presentation;

import java.time.Duration;

import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;

/**
 * Immutable presentation configuration.
 */
record PresentationDefinition(String id, boolean enabled, int priority, Duration delay, Duration duration,
        String title, String subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks,
        String actionBar, BossBarSpec bossBar, SoundSpec sound, boolean countdown, String countdownFormat,
        PresentationCondition condition) {

    /**
     * BossBarManager compares color and style to decide whether a player's bar must be recreated.
     */
    record BossBarSpec(boolean enabled, String text, BarColor color, BarStyle style) {}

    record SoundSpec(boolean enabled, Sound sound, float volume, float pitch) {}
}
