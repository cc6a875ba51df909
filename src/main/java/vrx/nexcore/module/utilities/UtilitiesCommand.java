/*
 * Runs a set of player utility commands and their tab completion. Each command is routed by its
 * registered name to a handler. Most handlers first resolve a target player: no name means the
 * sender, which needs the self permission, and a name needs the others permission. The handler
 * then changes health, food, flight, god mode, speed, game mode, helmet, durability, enchantments
 * or inventory, or opens a utility menu through UtilityMenuService. Flight, god mode and speed
 * state go through the shared UtilityStateService. Feedback is sent through MessageService keys,
 * and every handler returns true so Bukkit never prints its own usage text.
 */
package vrx.nexcore.module.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.platform.EnchantmentCompat;
import vrx.nexcore.service.MessageService;

public final class UtilitiesCommand implements TabExecutor {
    private final MessageService messages;
    private final UtilityStateService state;
    private final UtilityMenuService menus;

    public UtilitiesCommand(MessageService messages, UtilityStateService state, UtilityMenuService menus) {
        this.messages = messages;
        this.state = state;
        this.menus = menus;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        // Switches on command.getName() rather than the typed label, so aliases reach the same
        // case as their main command. An unknown name returns false, which lets Bukkit show the
        // registered usage.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "heal" -> heal(sender, arguments);
            case "feed" -> feed(sender, arguments);
            case "fly" -> fly(sender, arguments);
            case "god" -> god(sender, arguments);
            case "speed" -> speed(sender, arguments);
            case "gm" -> gameMode(sender, arguments);
            case "hat" -> hat(sender, arguments);
            case "repair" -> repair(sender, arguments);
            case "enchant" -> enchant(sender, arguments);
            case "clear" -> clear(sender, arguments);
            // trash and disposal are separate commands but share one permission, opener and usage
            // key.
            case "trash", "disposal" -> playerMenu(sender, arguments, "nexcore.utilities.trash", menus::openTrash, "utilities.trash-usage");
            case "workbench" -> playerMenu(sender, arguments, "nexcore.utilities.workbench", menus::openWorkbench, "utilities.workbench-usage");
            case "anvil" -> playerMenu(sender, arguments, "nexcore.utilities.anvil", menus::openAnvil, "utilities.anvil-usage");
            case "smithingtable" -> playerMenu(sender, arguments, "nexcore.utilities.smithingtable", menus::openSmithing, "utilities.smithing-usage");
            case "grindstone" -> playerMenu(sender, arguments, "nexcore.utilities.grindstone", menus::openGrindstone, "utilities.grindstone-usage");
            case "stonecutter" -> playerMenu(sender, arguments, "nexcore.utilities.stonecutter", menus::openStonecutter, "utilities.stonecutter-usage");
            default -> false;
        };
    }

    private boolean heal(CommandSender sender, String[] arguments) {
        Player target = resolveTarget(sender, arguments, "nexcore.utilities.heal", "nexcore.utilities.heal.others", "utilities.heal-usage");
        if (target == null) return true;
        target.setHealth(target.getMaxHealth());
        // Fire ticks are cleared so a burning player does not lose health again right after
        // healing.
        target.setFireTicks(0);
        messages.send(sender, "utilities.healed", Map.of("player", target.getName()));
        // Compared by reference: when a player targets themselves, only the first message is sent.
        if (sender != target) messages.send(target, "utilities.healed-target");
        return true;
    }

    private boolean feed(CommandSender sender, String[] arguments) {
        Player target = resolveTarget(sender, arguments, "nexcore.utilities.feed", "nexcore.utilities.feed.others", "utilities.feed-usage");
        if (target == null) return true;
        // 20 is the full vanilla hunger bar. Saturation 20 is its highest useful value, and zero
        // exhaustion restarts the drain counter.
        target.setFoodLevel(20);
        target.setSaturation(20f);
        target.setExhaustion(0f);
        messages.send(sender, "utilities.fed", Map.of("player", target.getName()));
        if (sender != target) messages.send(target, "utilities.fed-target");
        return true;
    }

    private boolean fly(CommandSender sender, String[] arguments) {
        Player target = resolveTarget(sender, arguments, "nexcore.utilities.fly", "nexcore.utilities.fly.others", "utilities.fly-usage");
        if (target == null) return true;
        // toggleFlight returns the new state, and that state picks the on or off message.
        boolean enabled = state.toggleFlight(target);
        messages.send(sender, enabled ? "utilities.fly-on" : "utilities.fly-off", Map.of("player", target.getName()));
        if (sender != target) {
            messages.send(target, enabled ? "utilities.fly-on-target" : "utilities.fly-off-target");
        }
        return true;
    }

    private boolean god(CommandSender sender, String[] arguments) {
        Player target = resolveTarget(sender, arguments, "nexcore.utilities.god", "nexcore.utilities.god.others", "utilities.god-usage");
        if (target == null) return true;
        boolean enabled = state.toggleGod(target);
        messages.send(sender, enabled ? "utilities.god-on" : "utilities.god-off", Map.of("player", target.getName()));
        if (sender != target) {
            messages.send(target, enabled ? "utilities.god-on-target" : "utilities.god-off-target");
        }
        return true;
    }

    private boolean speed(CommandSender sender, String[] arguments) {
        // Accepted shapes are level, level mode, level player, and level mode player, where mode
        // is walk or fly. For example "/speed 5 Steve" sets Steve's walk speed. "/speed 5 Steve
        // fly" falls to the usage message because the second word is not a mode and a third is
        // present.
        if (arguments.length < 1 || arguments.length > 3) {
            return usage(sender, "utilities.speed-usage");
        }
        UtilityStateService.SpeedMode mode = UtilityStateService.SpeedMode.WALK;
        String playerName = null;
        if (arguments.length >= 2) {
            if (arguments[1].equalsIgnoreCase("walk") || arguments[1].equalsIgnoreCase("fly")) {
                mode = arguments[1].equalsIgnoreCase("fly") ? UtilityStateService.SpeedMode.FLY : UtilityStateService.SpeedMode.WALK;
                if (arguments.length == 3) playerName = arguments[2];
            } else if (arguments.length == 2) {
                playerName = arguments[1];
            } else {
                return usage(sender, "utilities.speed-usage");
            }
        }
        // The target is resolved before the level is parsed, so permission and player-not-found
        // errors win over a malformed number.
        Player target = resolveTarget(sender, playerName, "nexcore.utilities.speed", "nexcore.utilities.speed.others");
        if (target == null) return true;
        // reset is checked before parsing, so it never reaches Integer.parseInt.
        if (arguments[0].equalsIgnoreCase("reset")) {
            state.resetSpeed(target, mode);
            messages.send(sender, "utilities.speed-reset", Map.of(
                    "player", target.getName(),
                    "type", mode.name().toLowerCase(Locale.ROOT)
            ));
            return true;
        }
        int level;
        try {
            level = Integer.parseInt(arguments[0]);
        } catch (NumberFormatException exception) {
            return usage(sender, "utilities.speed-usage");
        }
        if (level < 1 || level > 10) {
            messages.send(sender, "utilities.speed-range");
            return true;
        }
        // The current speed is handed to the state service before it is overwritten.
        state.rememberSpeed(target);
        // Maps 1–10 onto Bukkit's 0.1–1.0 speed scale. Level 2 gives 0.2, the default walk speed,
        // and level 10 gives the maximum of 1.0.
        float value = level / 10f;
        if (mode == UtilityStateService.SpeedMode.WALK) target.setWalkSpeed(value);
        else target.setFlySpeed(value);
        messages.send(sender, "utilities.speed-set", Map.of(
                "player", target.getName(),
                "speed", level,
                "type", mode.name().toLowerCase(Locale.ROOT)
        ));
        return true;
    }

    private boolean gameMode(CommandSender sender, String[] arguments) {
        if (arguments.length < 1 || arguments.length > 2) {
            return usage(sender, "utilities.gm-usage");
        }
        // The mode is validated before the target, so an invalid mode is reported without any
        // permission check.
        GameMode mode = parseGameMode(arguments[0]);
        if (mode == null) {
            messages.send(sender, "utilities.gm-invalid");
            return true;
        }
        Player target = resolveTarget(sender, arguments.length == 2 ? arguments[1] : null, "nexcore.utilities.gm", "nexcore.utilities.gm.others");
        if (target == null) return true;
        target.setGameMode(mode);
        messages.send(sender, "utilities.gm-set", Map.of(
                "player", target.getName(),
                "mode", mode.name().toLowerCase(Locale.ROOT)
        ));
        if (sender != target) {
            messages.send(target, "utilities.gm-set-target", Map.of("mode", mode.name().toLowerCase(Locale.ROOT)));
        }
        return true;
    }

    private boolean hat(CommandSender sender, String[] arguments) {
        Player target = resolveTarget(sender, arguments, "nexcore.utilities.hat", "nexcore.utilities.hat.others", "utilities.hat-usage");
        if (target == null) return true;
        PlayerInventory inventory = target.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        if (hand.getType().isAir()) {
            messages.send(sender, "utilities.no-item", Map.of("player", target.getName()));
            return true;
        }
        ItemStack currentHelmet = inventory.getHelmet();
        // Only one item of the held stack goes on the head, and the clone keeps its meta.
        ItemStack newHelmet = hand.clone();
        newHelmet.setAmount(1);
        inventory.setHelmet(newHelmet);
        // For a single item, the held item and the old helmet swap places, and an empty hand gets
        // air. For a larger stack, the stack shrinks by one and the old helmet goes into the
        // inventory. Whatever addItem cannot fit is returned in its leftover map and dropped at
        // the player's feet.
        if (hand.getAmount() == 1) {
            inventory.setItemInMainHand(currentHelmet == null ? new ItemStack(Material.AIR) : currentHelmet);
        } else {
            hand.setAmount(hand.getAmount() - 1);
            inventory.setItemInMainHand(hand);
            if (currentHelmet != null && !currentHelmet.getType().isAir()) {
                inventory.addItem(currentHelmet).values().forEach(item -> target.getWorld().dropItemNaturally(target.getLocation(), item));
            }
        }
        messages.send(sender, "utilities.hat-set", Map.of("player", target.getName()));
        return true;
    }

    private boolean repair(CommandSender sender, String[] arguments) {
        boolean all = false;
        String playerName = null;
        // Accepted shapes are none (held item of the sender), all, all player, and player. With
        // one word, "all" always means every slot, so a player literally named all can only be
        // reached with "all all".
        if (arguments.length > 2) return usage(sender, "utilities.repair-usage");
        if (arguments.length >= 1) {
            if (arguments[0].equalsIgnoreCase("all")) {
                all = true;
                if (arguments.length == 2) playerName = arguments[1];
            } else if (arguments.length == 1) {
                playerName = arguments[0];
            } else {
                return usage(sender, "utilities.repair-usage");
            }
        }
        Player target = resolveTarget(sender, playerName, "nexcore.utilities.repair", "nexcore.utilities.repair.others");
        if (target == null) return true;
        int repaired = 0;
        if (all) {
            // Empty slots come back as null, and repairItem skips them.
            for (ItemStack item : target.getInventory().getContents()) {
                if (repairItem(item)) repaired++;
            }
        } else if (repairItem(target.getInventory().getItemInMainHand())) {
            repaired = 1;
        }
        // The count only includes items that actually had damage, so an inventory of undamaged
        // tools reports nothing repaired.
        if (repaired == 0) {
            messages.send(sender, "utilities.nothing-repaired", Map.of("player", target.getName()));
        } else {
            messages.send(sender, "utilities.repaired", Map.of("player", target.getName(), "count", repaired));
        }
        return true;
    }

    private boolean enchant(CommandSender sender, String[] arguments) {
        if (arguments.length < 2 || arguments.length > 3) {
            return usage(sender, "utilities.enchant-usage");
        }
        // The optional third argument is the player, and the target is checked before the
        // enchantment name.
        Player target = resolveTarget(sender, arguments.length == 3 ? arguments[2] : null, "nexcore.utilities.enchant", "nexcore.utilities.enchant.others");
        if (target == null) return true;
        Enchantment enchantment = findEnchantment(arguments[0]);
        if (enchantment == null) {
            messages.send(sender, "utilities.enchant-invalid", Map.of("enchantment", arguments[0]));
            return true;
        }
        int level;
        try {
            level = Integer.parseInt(arguments[1]);
        } catch (NumberFormatException exception) {
            return usage(sender, "utilities.enchant-usage");
        }
        // Level 0 removes the enchantment. Levels 1–255 go through addUnsafeEnchantment, which
        // skips Bukkit's maximum-level and item-type checks, so for example sharpness 10 on a
        // stick is allowed.
        if (level < 0 || level > 255) {
            messages.send(sender, "utilities.enchant-level");
            return true;
        }
        ItemStack item = target.getInventory().getItemInMainHand();
        if (item.getType().isAir()) {
            messages.send(sender, "utilities.no-item", Map.of("player", target.getName()));
            return true;
        }
        if (level == 0) item.removeEnchantment(enchantment);
        else item.addUnsafeEnchantment(enchantment, level);
        messages.send(sender, "utilities.enchanted", Map.of(
                "player", target.getName(),
                "enchantment", enchantment.getKey().getKey(),
                "level", level
        ));
        return true;
    }

    private boolean clear(CommandSender sender, String[] arguments) {
        Player target = resolveTarget(sender, arguments, "nexcore.utilities.clear", "nexcore.utilities.clear.others", "utilities.clear-usage");
        if (target == null) return true;
        target.getInventory().clear();
        messages.send(sender, "utilities.cleared", Map.of("player", target.getName()));
        if (sender != target) messages.send(target, "utilities.cleared-target");
        return true;
    }

    /**
     * For commands whose only argument is an optional player name, more than one argument sends
     * the usage message and returns null. Callers treat null as already handled.
     */
    private Player resolveTarget(CommandSender sender, String[] arguments, String selfPermission, String othersPermission, String usageKey) {
        if (arguments.length > 1) {
            usage(sender, usageKey);
            return null;
        }
        return resolveTarget(sender, arguments.length == 1 ? arguments[0] : null, selfPermission, othersPermission);
    }

    /**
     * With no name, the sender itself is the target: the console is refused and players need the
     * self permission. With a name, only the others permission is checked, even when the name is
     * the sender's own. A name that matches no online player sends a message and returns null.
     */
    private Player resolveTarget(CommandSender sender, String targetName, String selfPermission, String othersPermission) {
        if (targetName == null) {
            if (!(sender instanceof Player player)) {
                messages.send(sender, "utilities.console-target-required");
                return null;
            }
            if (!sender.hasPermission(selfPermission)) {
                denied(sender);
                return null;
            }
            return player;
        }
        if (!sender.hasPermission(othersPermission)) {
            denied(sender);
            return null;
        }
        // getPlayerExact matches a full online name only, never a prefix.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            messages.send(sender, "utilities.player-not-found", Map.of("player", targetName));
        }
        return target;
    }

    /**
     * Menu commands take no arguments and only players can use them. The checks run in order:
     * argument count, sender type, then permission, before the opener receives the player.
     */
    private boolean playerMenu(CommandSender sender, String[] arguments, String permission, Consumer<Player> opener, String usageKey) {
        if (arguments.length != 0) return usage(sender, usageKey);
        if (!(sender instanceof Player player)) {
            messages.send(sender, "utilities.players-only");
            return true;
        }
        if (!sender.hasPermission(permission)) return denied(sender);
        opener.accept(player);
        return true;
    }

    /**
     * Returns true only when a damaged item was set back to zero damage. Air, null and
     * non-damageable items return false.
     */
    private boolean repairItem(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof Damageable damageable) || !damageable.hasDamage()) return false;
        damageable.setDamage(0);
        // getItemMeta returns a copy, so the change only takes effect once the meta is written
        // back.
        item.setItemMeta(damageable);
        return true;
    }

    private Enchantment findEnchantment(String input) {
        return EnchantmentCompat.resolve(input);
    }

    /**
     * Accepts the numeric id, a short form or the full name, in any case. Spectator uses "sp"
     * because "s" already means survival. Anything else returns null.
     */
    private GameMode parseGameMode(String input) {
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "0", "s", "survival" -> GameMode.SURVIVAL;
            case "1", "c", "creative" -> GameMode.CREATIVE;
            case "2", "a", "adventure" -> GameMode.ADVENTURE;
            case "3", "sp", "spectator" -> GameMode.SPECTATOR;
            default -> null;
        };
    }

    /**
     * Both helpers return true so a handler can return their result directly.
     */
    private boolean denied(CommandSender sender) {
        messages.send(sender, "utilities.no-permission");
        return true;
    }

    private boolean usage(CommandSender sender, String key) {
        messages.send(sender, key);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] arguments) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("gm")) {
            if (arguments.length == 1) return filter(List.of("survival", "creative", "adventure", "spectator"), arguments[0]);
            if (arguments.length == 2) return players(arguments[1]);
        }
        if (name.equals("speed")) {
            if (arguments.length == 1) return filter(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "reset"), arguments[0]);
            if (arguments.length == 2) {
                // The second speed argument may be a mode or a player, so both sets are offered
                // together.
                List<String> values = new ArrayList<>(List.of("walk", "fly"));
                values.addAll(playerNames());
                return filter(values, arguments[1]);
            }
            // A third speed argument is a player only after walk or fly, matching how speed parses
            // it.
            if (arguments.length == 3 && (arguments[1].equalsIgnoreCase("walk") || arguments[1].equalsIgnoreCase("fly"))) {
                return players(arguments[2]);
            }
        }
        if (name.equals("repair")) {
            if (arguments.length == 1) {
                List<String> values = new ArrayList<>(List.of("all"));
                values.addAll(playerNames());
                return filter(values, arguments[0]);
            }
            if (arguments.length == 2 && arguments[0].equalsIgnoreCase("all")) return players(arguments[1]);
        }
        if (name.equals("enchant")) {
            if (arguments.length == 1) {
                List<String> values = new ArrayList<>();
                for (Enchantment enchantment : EnchantmentCompat.values()) {
                    values.add(EnchantmentCompat.key(enchantment));
                }
                values.sort(String.CASE_INSENSITIVE_ORDER);
                return filter(values, arguments[0]);
            }
            // These are only hints: enchant itself accepts 0–255.
            if (arguments.length == 2) return filter(List.of("1", "2", "3", "4", "5"), arguments[1]);
            if (arguments.length == 3) return players(arguments[2]);
        }
        if (Arrays.asList("heal", "feed", "fly", "god", "hat", "clear").contains(name)) {
            if (arguments.length == 1) return players(arguments[0]);
        }
        return List.of();
    }

    private List<String> players(String prefix) {
        return filter(playerNames(), prefix);
    }

    private List<String> playerNames() {
        List<String> values = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) values.add(player.getName());
        values.sort(String.CASE_INSENSITIVE_ORDER);
        return values;
    }

    /**
     * Prefix matching ignores case, and an empty prefix keeps every value. The result list from
     * toList is unmodifiable.
     */
    private List<String> filter(List<String> values, String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }
}
