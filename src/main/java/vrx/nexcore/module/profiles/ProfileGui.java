/*
 * Renders a read-only profile menu from a ProfileSnapshot, with each label resolved through
 * MessageService for the viewer. Balance, playtime and homes are each replaced by a private notice
 * unless the snapshot marks them visible or overridePrivacy is set. The static helpers format
 * dates, durations, money and fallback text. duration and money are package-visible.
 */
package vrx.nexcore.module.profiles;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.service.MessageService;

public final class ProfileGui {
    public record Holder() implements InventoryHolder { @Override public Inventory getInventory(){return null;} }
    private ProfileGui() {}

    public static void open(Player viewer, ProfileSnapshot profile, int configuredSize, MessageService messages, boolean overridePrivacy) {
        // The size is clamped to 27..54, and any result that is not a multiple of 9 becomes 45.
        // For example, 100 gives 54, 10 gives 27, and 40 gives 45.
        int size = Math.max(27, Math.min(54, configuredSize));
        if (size % 9 != 0) size = 45;
        Inventory inventory = Bukkit.createInventory(new Holder(), size, messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.title", Map.of("player", profile.name())));

        inventory.setItem(4, item(Material.PLAYER_HEAD, messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.identity-title", Map.of("player", profile.name())),
                messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.uuid", Map.of("uuid", profile.uuid())),
                messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.status", Map.of("status", value(profile.customStatus(), "-"))),
                messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.afk", Map.of("afk", profile.afk()))));
        // overridePrivacy forces all three sections visible whatever the player's own settings
        // are.
        boolean showBalance = overridePrivacy || profile.balanceVisible();
        boolean showPlaytime = overridePrivacy || profile.playtimeVisible();
        boolean showHomes = overridePrivacy || profile.homesVisible();

        // The last-seen line reads "Online" whenever a current server is set, and the server line
        // falls back to "Offline" when it is null or blank.
        inventory.setItem(10, item(Material.CLOCK, messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.activity-title"),
                messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.first-join", Map.of("date", date(profile.firstSeen()))),
                messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.last-seen", Map.of("date", profile.currentServer() != null ? "Online" : date(profile.lastSeen()))),
                showPlaytime ? messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.playtime", Map.of("playtime", duration(profile.playtimeMillis()))): messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.private"),
                messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.server", Map.of("server", value(profile.currentServer(), "Offline")))));
        // When the balance is hidden, the bank line is an empty string rather than a second
        // private notice.
        inventory.setItem(12, item(Material.GOLD_INGOT, messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.economy-title"), showBalance ? messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.balance", Map.of("balance", money(profile.balance()))): messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.private"), showBalance ? messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.bank", Map.of("bank", money(profile.bankBalance()))) : ""));
        inventory.setItem(14, item(Material.RED_BED, messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.homes-title"), showHomes ? messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.homes", Map.of("homes", profile.homes())): messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.private")));
        inventory.setItem(16, item(Material.PAPER, messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.moderation-title"), messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.warnings", Map.of("warnings", profile.warnings()))));
        inventory.setItem(22, item(Material.NAME_TAG, messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.name-title"), messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.real-name", Map.of("player", profile.name())), messages.getFormattedTextWithoutPrefix(viewer, "profiles.gui.nickname", Map.of("nickname", value(profile.nickname(), "-")))));
        viewer.openInventory(inventory);
    }

    /**
     * Meta is set only when the item provides one. The lore is copied into a mutable list.
     */
    private static ItemStack item(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta();
        if (meta != null) { meta.setDisplayName(name); meta.setLore(new ArrayList<>(List.of(lore))); item.setItemMeta(meta); }
        return item;
    }
    /**
     * Non-positive timestamps render as "-". A new formatter is created on each call and uses the
     * default time zone.
     */
    private static String date(long value) { if (value <= 0) return "-"; return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(value)); }
    /**
     * Seconds left over after whole minutes are dropped, and leading zero units are omitted.
     * 93784000 ms gives 93784 s, which is 1 day, 2 h and 3 m, shown as "1d 2h 3m". Negative input
     * gives "0m".
     */
    static String duration(long millis) { long seconds=Math.max(0,millis/1000); long days=seconds/86400; seconds%=86400; long hours=seconds/3600; seconds%=3600; long minutes=seconds/60; return days>0?days+"d "+hours+"h "+minutes+"m":hours>0?hours+"h "+minutes+"m":minutes+"m"; }
    /**
     * Null shows as "0.00". Rounding is half-up to two places, so 2.005 becomes "2.01".
     * toPlainString avoids exponent notation.
     */
    static String money(BigDecimal value){ return value == null ? "0.00" : value.setScale(2, RoundingMode.HALF_UP).toPlainString(); }
    private static String value(String value, String fallback){ return value == null || value.isBlank() ? fallback : value; }
}
