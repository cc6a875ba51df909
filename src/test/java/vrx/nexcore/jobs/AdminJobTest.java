/*
 * Drives NexCore through console lines sent to StandInServer.run and checks the printed replies,
 * the GUI contents and the Bukkit player state. The cooldown and placeholder tests start with
 * StandInServer.standInPlugins(), and the admin panel test starts without them. The helpers
 * player, home and click open a panel as Steve and click a slot; when a reply is given, they wait
 * up to WAIT for it to be printed. expectPlaceholders repeats papi parse until the text matches.
 * Each test stops its server in a finally block, so a failed assertion still shuts it down.
 */
package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Cooldowns, PlaceholderAPI and the admin panel on NexCore in the stand-in server. */
class AdminJobTest {
    /**
     * Upper bound for every awaitOutput call in this class.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);

    @TempDir
    Path folder;

    /** Waits up to 10 s for "papi parse" to print the expected text (NexCore's placeholder cache refreshes async). */
    private static void expectPlaceholders(StandInServer server, String player, String text, String expected) {
        String parsed = "";
        // Runs papi parse at most 50 times and stops as soon as the output equals expected;
        // otherwise the assertion reports the last output.
        for (int attempt = 0; attempt < 50 && !parsed.equals(expected); attempt++) {
            parsed = server.run("papi parse " + player + " " + text);
        }
        assertEquals(expected, parsed);
    }

    @Test
    void cooldownsAreSetQueriedAndResetByTheAdminCommand() {
        StandInServer server = StandInServer.start(folder, StandInServer.standInPlugins());
        try {
            server.run("join Bob");
            server.run("nexcore cooldown admin set Bob kit 10m");
            server.awaitOutput("Cooldown kit of Bob (server) set to 10m.", WAIT);
            server.run("nexcore cooldown admin query Bob kit");
            // A query made right after set must not report 0s left; only the start of the reply
            // line is matched.
            assertFalse(server.awaitOutput("Cooldown kit of Bob (server): ", WAIT).contains(": 0s left"));
            String remaining = server.run("papi parse Bob %nexcore_cooldown_kit%");
            // Both 10m and 9m are accepted, because time passes between set and parse and the
            // remainder may already be under ten minutes.
            assertTrue(remaining.startsWith("10m") || remaining.startsWith("9m"), remaining);
            server.run("nexcore cooldown admin reset Bob kit");
            server.awaitOutput("Cooldown kit of Bob (server) reset.", WAIT);
            // Unlike the single parse above, this check retries, so the reset has time to show up
            // as 0s.
            expectPlaceholders(server, "Bob", "%nexcore_cooldown_kit%", "0s");
            // A duration text that cannot be parsed, such as "soon", is refused with "Invalid
            // duration."
            assertTrue(server.run("nexcore cooldown admin set Bob kit soon").contains("Invalid duration."));
        } finally {
            server.stop();
        }
    }

    @Test
    void nexcorePlaceholdersResolveThroughPlaceholderApi() {
        // Starts without standInPlugins: the PlaceholderAPI module is reported as enabled, but no
        // nexcore expansion is registered.
        StandInServer plain = StandInServer.start(folder.resolve("plain"));
        try {
            assertTrue(String.join("\n", plain.output()).contains("Enabled module: PlaceholderAPI (placeholder-api)"));
            assertFalse(PlaceholderAPI.isRegistered("nexcore"));
        } finally {
            plain.stop();
        }
        StandInServer server = StandInServer.start(folder.resolve("server"), StandInServer.standInPlugins());
        try {
            server.run("nexcore module rules off");
            server.run("join Alice");
            server.run("eco give Alice 50");
            server.run("as Alice /afk");
            // Alice shows 150.00 after a give of 50, so she starts with 100.00.
            expectPlaceholders(server, "Alice", "%nexcore_player_real_name% %nexcore_balance% %nexcore_afk%", "Alice 150.00 true");
        } finally {
            server.stop();
        }
    }

    @Test
    void adminPanelActionsDoTheirWork() {
        StandInServer server = StandInServer.start(folder);
        try {
            server.run("nexcore module rules off");
            // Turns on the modules whose panels and actions the later steps use.
            for (String module : new String[] {"staff-tools", "reports", "tickets", "maintenance", "analytics"}) server.run("nexcore module " + module + " on");
            server.run("join Steve op");
            server.run("join Bob");
            server.run("as Bob /report Steve griefing");
            server.run("as Bob /ticket create help me");
            server.run("as Steve /jail set default");
            server.run("as Steve /adminpanel");
            // After /adminpanel with no argument, Steve's open GUI lists a Player Management head.
            assertTrue(server.run("show Steve").contains("PLAYER_HEAD x1 \"Player Management\""));
            server.run("as Steve /adminpanel Nobody");
            // An unknown player name is answered with "Player not found".
            server.awaitOutput("Player not found: Nobody", WAIT);

            Player bob = server.player("Bob");
            Player steve = server.player("Steve");
            // Lowers Bob's health and food on the server thread through callSync, so the heal and
            // feed clicks have something to restore.
            server.callSync(() -> { bob.setHealth(4); bob.setFoodLevel(3); return null; });
            player(server, 11, "Healed Bob.");
            player(server, 12, "Fed Bob.");
            // Heal and feed bring both values back to 20.
            assertEquals(20D, bob.getHealth());
            assertEquals(20, bob.getFoodLevel());
            player(server, 13, "Froze Bob.");
            server.run("move Bob 10 64 10");
            // After the freeze click, a move to x=10 leaves Bob at x 0.5 instead of 10.
            assertEquals(0.5D, bob.getLocation().getX());
            // This click prints no reply, so the next line checks Steve's open top inventory
            // instead; assertSame requires the very same object as Bob's inventory.
            player(server, 14, null);
            assertSame(bob.getInventory(), steve.getOpenInventory().getTopInventory());
            player(server, 15, null);
            assertSame(bob.getEnderChest(), steve.getOpenInventory().getTopInventory());
            player(server, 23, "Bob has no staff notes.");
            player(server, 25, null);
            assertTrue(server.run("show Steve").contains("Homes of Bob"));
            player(server, 19, null);
            // Slot 19 of Bob's panel opens a menu whose slot 10 gives 100.00 coins, taking Bob
            // from 100.00 to 200.00.
            click(server, 10, "Gave 100.00 coins to Bob. New balance: 200.00 coins");
            player(server, 20, null);
            click(server, 10, "Bank balance of Bob is now 100.00 coins.");
            player(server, 22, null);
            // Slots 22, 13 and then 11 jail Bob in the default jail that Steve set earlier;
            // reopening the panel and clicking 22 and then 16 releases him.
            click(server, 13, null);
            click(server, 11, "Jailed Bob in default for 10m");
            player(server, 22, null);
            click(server, 16, "Released Bob from jail.");

            // Each home call opens the main panel, clicks the given slot and then 13, and looks
            // for the text in the log or in Steve's GUI.
            home(server, 14, "Report #1 - Steve");
            home(server, 15, "Ticket #1 - OPEN");
            home(server, 31, "Today: ");
            server.run("as Steve /adminpanel");
            // From the main panel, 30 and then 11 are clicked without a reply; the next click on
            // 11 enables maintenance.
            for (int slot : new int[] {30, 11}) click(server, slot, null);
            click(server, 11, "Maintenance mode (local) enabled.");
            // Carl joins after maintenance is on and is refused.
            assertTrue(server.run("join Carl").contains("[Carl] [refused] This server is currently under maintenance."));
        } finally {
            server.stop();
        }
    }

    private static void player(StandInServer server, int slot, String reply) {
        server.run("as Steve /adminpanel Bob");
        // Polls Steve's GUI up to 50 times, 4 ticks apart, until Bob's panel shows "Click to
        // execute", and only then clicks.
        for (int i = 0; i < 50 && !server.run("show Steve").contains("Click to execute"); i++) server.waitTicks(4);
        click(server, slot, reply);
    }

    private static void home(StandInServer server, int slot, String reply) {
        server.run("as Steve /adminpanel");
        click(server, slot, null);
        click(server, 13, null);
        // The reply may appear in the console log or in Steve's GUI, so both are joined before the
        // search.
        assertTrue((String.join("\n", server.output()) + server.run("show Steve")).contains(reply));
    }

    private static void click(StandInServer server, int slot, String reply) {
        server.run("click Steve " + slot);
        // With a null reply the click does not wait, and the caller checks the effect itself.
        if (reply != null) server.awaitOutput(reply, WAIT);
    }
}
