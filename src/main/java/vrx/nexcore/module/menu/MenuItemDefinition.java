/*
 * Holds one configured menu item: how its icon is built, which slots it fills or whether it is
 * paginated, its condition, cooldown and click actions.
 */
package vrx.nexcore.module.menu;

import java.time.Duration;
import java.util.List;

import org.bukkit.Material;

public record MenuItemDefinition(
        String id,
        Material material,
        String headOwner,
        String name,
        List<String> lore,
        List<Integer> slots,
        Integer customModelData,
        boolean glow,
        boolean paginated,
        boolean backButton,
        MenuCondition condition,
        Duration cooldown,
        List<MenuAction> actions
) {
}
