/*
 * One configured nametag style: priority, prefix and suffix templates, team color choice and the
 * conditions that select it.
 */
package vrx.nexcore.module.display.nametag;

import org.bukkit.ChatColor;

public record NametagLayout(
        String id,
        int priority,
        String prefixFormat,
        String suffixFormat,
        boolean useGroupColor,
        ChatColor fallbackColor,
        NametagCondition condition
) {
}
