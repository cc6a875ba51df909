/*
 * Immutable shape of one reward day: the calendar icon, name and lore, the base money, XP, items
 * and console commands, plus a VipReward paid on top to VIP players.
 */
package vrx.nexcore.module.dailyrewards;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Material;

/** Reward definition for one calendar day. */
public record DailyRewardDefinition(
        int day,
        Material material,
        String name,
        List<String> lore,
        BigDecimal money,
        int xp,
        List<ItemReward> items,
        List<String> commands,
        VipReward vip
) {
    public record ItemReward(Material material, int amount, String name, List<String> lore) {}
    public record VipReward(BigDecimal money, int xp, List<ItemReward> items, List<String> commands) {}
}
