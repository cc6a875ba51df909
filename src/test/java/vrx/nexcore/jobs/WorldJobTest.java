package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** World manager and utilities, played in the stand-in server. */
class WorldJobTest {
    @TempDir
    Path folder;

    /**
     * The output is passed as the assertion message, so a failure shows what the server printed.
     */
    private static void contains(String output, String expected) {
        assertTrue(output.contains(expected), output);
    }

    @Test
    void worldManagerCreatesTeleportsRulesUnloadsImportsAndDeletes() throws Exception {
        StandInServer server = StandInServer.start(folder);
        try {
            server.run("nexcore module rules off");
            server.run("join Steve op");
            contains(server.run("as Steve /world create mars"), "World mars (NORMAL) created.");
            contains(server.run("as Steve /world list"), "mars (-) NORMAL, EASY, 0 player(s)");
            contains(server.run("as Steve /world tp mars"), "Teleported Steve to mars.");
            server.run("move Steve 10 70 10");
            // Spawn is set at 10 70 10 inside mars. Leaving and returning lands at x 10.0 exactly,
            // so the stored spawn is the raw position, not a block centre.
            contains(server.run("as Steve /world setspawn"), "Spawn of mars set to your position.");
            contains(server.run("as Steve /world rule mars difficulty hard"), "difficulty of mars set to hard.");
            assertEquals(Difficulty.HARD, Bukkit.getWorld("mars").getDifficulty());
            contains(server.run("as Steve /world rule mars bogus x"), "Unknown rule: bogus.");
            server.run("as Steve /world tp world");
            server.run("as Steve /world tp mars");
            assertEquals(10.0, server.player("Steve").getLocation().getX());

            // Unloading sends Steve back to world. The list still names mars, now marked unloaded,
            // and load brings it back.
            contains(server.run("as Steve /world unload mars"), "World mars unloaded (saved: true).");
            assertNull(Bukkit.getWorld("mars"));
            assertEquals("world", server.player("Steve").getWorld().getName());
            contains(server.run("as Steve /world list"), "mars (-) NORMAL, unloaded");
            contains(server.run("as Steve /world load mars"), "World mars loaded.");
            contains(server.run("as Steve /world tp nowhere"), "World nowhere is not loaded.");

            // A level.dat file is written into oldmap before the import. The reply and the
            // teleport name the world oldmap even though old is passed as the third argument.
            Files.writeString(Files.createDirectories(folder.resolve("oldmap")).resolve("level.dat"), "copied map");
            contains(server.run("as Steve /world import oldmap NETHER old"), "World oldmap (NETHER) imported.");
            contains(server.run("as Steve /world tp old"), "Teleported Steve to oldmap.");

            // The main world is refused outright. A confirm with no pending request reports that
            // it expired, and the plain delete arms the request. Only the next confirm deletes;
            // its reply comes later, so it is awaited before the loaded world and its folder are
            // checked gone.
            contains(server.run("as Steve /world delete world"), "World world is a main server world and is protected.");
            contains(server.run("as Steve /world delete mars confirm"), "The confirmation for mars expired.");
            contains(server.run("as Steve /world delete mars"), "Run the command again to delete world mars permanently.");
            server.run("as Steve /world delete mars confirm");
            server.awaitOutput("World mars deleted.", Duration.ofSeconds(10));
            assertNull(Bukkit.getWorld("mars"));
            assertFalse(Files.exists(folder.resolve("mars")));
        } finally {
            server.stop();
        }
    }

    @Test
    void utilityCommandsChangeThePlayerAndOpenWorkstations() {
        StandInServer server = StandInServer.start(folder);
        try {
            server.run("nexcore module rules off");
            server.run("join Steve op");
            server.run("join Alex");
            Player steve = server.player("Steve");
            Player alex = server.player("Alex");
            // The sword gets 200 damage so that /repair has something to restore, and Alex's food
            // drops to 2 so that /feed shows a change.
            ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
            Damageable worn = (Damageable) sword.getItemMeta();
            worn.setDamage(200);
            sword.setItemMeta(worn);
            // The food and item changes run on the server thread through callSync.
            server.callSync(() -> {
                alex.setFoodLevel(2);
                steve.getInventory().setItemInMainHand(sword);
                return null;
            });
            server.run("damage Steve 16");

            contains(server.run("as Steve /heal"), "Healed Steve.");
            contains(server.run("as Steve /feed Alex"), "[Alex] ✔ UTILITY  You were fed.");
            assertEquals(20, alex.getFoodLevel());
            contains(server.run("as Steve /fly"), "Flight enabled for Steve.");
            contains(server.run("as Steve /god"), "God mode enabled for Steve.");
            // This damage is taken in god mode, and the show output below still reports health
            // 20.0.
            server.run("damage Steve 5");
            contains(server.run("as Steve /speed 5"), "walk speed of Steve set to 5.");
            // /speed 5 shows as walk speed 0.50. Flight is allowed, but Steve is not flying.
            contains(server.run("show Steve"), "health: 20.0, food: 20\n  flying: false (allow flight: true), walk speed: 0.50");
            // 11 is outside the 1 to 10 range, so it is rejected.
            contains(server.run("as Steve /speed 11"), "Speed must be between 1 and 10.");
            contains(server.run("as Steve /gm creative"), "Game mode of Steve set to creative.");
            assertEquals(GameMode.CREATIVE, steve.getGameMode());
            contains(server.run("as Steve /gm x"), "Unknown game mode.");

            contains(server.run("as Steve /repair"), "Repaired 1 item(s) of Steve.");
            assertFalse(((Damageable) steve.getInventory().getItemInMainHand().getItemMeta()).hasDamage());
            contains(server.run("as Steve /enchant sharpness 3"), "Enchanted the item of Steve with sharpness 3.");
            assertEquals(3, steve.getInventory().getItemInMainHand().getItemMeta().getEnchants().get(Enchantment.SHARPNESS));
            contains(server.run("as Steve /enchant foo 3"), "Unknown enchantment: foo");
            // /hat moves the sword to the helmet slot and empties the hand, so the second /hat
            // finds nothing held.
            contains(server.run("as Steve /hat"), "The held item is now the hat of Steve.");
            assertEquals(Material.DIAMOND_SWORD, steve.getInventory().getHelmet().getType());
            assertTrue(steve.getInventory().getItemInMainHand().getType().isAir());
            contains(server.run("as Steve /hat"), "Steve is not holding an item.");
            server.callSync(() -> steve.getInventory().addItem(new ItemStack(Material.DIRT, 5)));
            contains(server.run("as Steve /clear"), "Inventory of Steve cleared.");
            assertTrue(Arrays.stream(steve.getInventory().getContents()).allMatch(item -> item == null || item.getType().isAir()));

            // Map.of has no fixed order, and each command is checked on its own against the title
            // of the inventory it opens.
            Map<String, String> stations = Map.of("trash", "Disposal", "workbench", "Crafting", "anvil", "Repairing",
                    "smithingtable", "Upgrade Gear", "grindstone", "Repair & Disenchant", "stonecutter", "Stonecutter");
            stations.forEach((command, title) -> {
                server.run("as Steve /" + command);
                contains(steve.getOpenInventory().getTitle(), title);
            });
            // Alex joined without op and is refused /heal.
            contains(server.run("as Alex /heal"), "[Alex] ✖ UTILITY  You do not have permission to do that.");
        } finally {
            server.stop();
        }
    }
}
