/*
 * Exercises daily rewards, playtime rewards and custom commands through a StandInServer, each test
 * in its own temporary folder and stopping the server in a finally block. Two helpers check output
 * in different ways: expect asserts on the text that run returns, for synchronous replies, while
 * reply waits for text that may be printed later. claimAndLeave makes a player claim and
 * disconnect in the same server-thread call. The tests then rejoin the player and expect the
 * reward to still be claimable, and the final balance checks show a single payout.
 */
package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Daily rewards, playtime rewards and custom commands on NexCore in the stand-in server. */
class RewardsJobTest {
    private static final Duration WAIT = Duration.ofSeconds(10);

    @TempDir
    Path folder;

    /**
     * Only checks output printed before run returns, so it is used where the reply is synchronous.
     */
    private static void expect(StandInServer server, String line, String text) {
        String output = server.run(line);
        assertTrue(output.contains(text), output);
    }

    /** Runs the line and waits for the reply (database replies come later). */
    private static void reply(StandInServer server, String line, String text) {
        server.run(line);
        server.awaitOutput(text, WAIT);
    }

    /** The player claims and disconnects at once, before the database has answered. */
    private static void claimAndLeave(StandInServer server, String name, String command) {
        Player player = server.player(name);
        // The command and the kick share one callSync, so nothing can run between them.
        server.callSync(() -> { player.performCommand(command); player.kickPlayer("Left"); return null; });
        // Gives the pending claim time to settle before the caller rejoins the player.
        server.run("wait 20");
    }

    @Test
    void dailyRewardIsClaimedFromTheCalendarOncePerDay() {
        StandInServer server = StandInServer.start(folder);
        try {
            server.run("nexcore module rules off");
            server.run("join Alice");
            claimAndLeave(server, "Alice", "daily claim");
            server.run("join Alice");
            server.run("as Alice /daily");
            String calendar = server.run("show Alice");
            // Calendar slots 0 to 6 hold days 1 to 7.
            assertTrue(calendar.contains("0: GOLD_NUGGET x1 \"Day 1\"") && calendar.contains("6: DIAMOND x1 \"Day 7\""), calendar);
            reply(server, "click Alice 0", "You claimed the reward of day 1. Streak: 1.");
            // The wait lets the calendar refresh before it is shown with "Claimed today".
            server.run("wait 20");
            expect(server, "show Alice", "Claimed today");
            reply(server, "as Alice /daily claim", "You already claimed today's reward.");
            // One day-1 payout above the starting balance, so the interrupted claim paid nothing.
            reply(server, "as Alice /balance", "Your balance: 125.00 coins");
        } finally {
            server.stop();
        }
    }

    @Test
    void playtimeMilestoneIsClaimedOnceItsPlaytimeIsReached() throws Exception {
        // The owner configures a short first milestone before the start.
        Path configs = Files.createDirectories(folder.resolve("plugins/NexCore/configs"));
        // The bundled modules.yml is read from the test classpath, edited and written before the
        // server starts, so the first start already uses it; the regex matches playtime: 1h with
        // or without quotes and shortens it to 2s.
        try (InputStream bundled = getClass().getResourceAsStream("/configs/modules.yml")) {
            String modules = new String(bundled.readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(configs.resolve("modules.yml"), modules.replaceFirst("playtime: \"?1h\"?", "playtime: \"2s\""));
        }
        StandInServer server = StandInServer.start(folder);
        try {
            server.run("nexcore module rules off");
            server.run("join Alice");
            // The ten-hours milestone is far off; the reply reports the time left.
            reply(server, "as Alice /playtimerewards claim ten-hours", "This reward is ready in 9h 59m");
            reply(server, "as Alice /playtimerewards claim nothing", "Unknown playtime reward: nothing");
            // Lets Alice's playtime pass the 2-second milestone before she claims.
            server.run("wait 60");
            claimAndLeave(server, "Alice", "playtimerewards claim one-hour");
            server.run("join Alice");
            server.run("as Alice /playtimerewards");
            String gui = server.run("show Alice");
            // After the interrupted claim, slot 0 still offers One Hour as claimable.
            assertTrue(gui.contains("0: CLOCK x1 \"One Hour\"") && gui.contains("Click to claim"), gui);
            reply(server, "click Alice 0", "You claimed playtime reward one-hour (#1).");
            reply(server, "as Alice /balance", "Your balance: 200.00 coins");
        } finally {
            server.stop();
        }
    }

    @Test
    void customCommandsRunTheirActionsAndChecks() throws Exception {
        StandInServer server = StandInServer.start(folder);
        try {
            server.run("nexcore module rules off");
            // The module is switched on before the players join.
            server.run("nexcore module custom-commands on");
            server.run("join Steve op");
            server.run("join Bob");
            // One invocation prints a message to Steve and a broadcast that Bob sees, so both are
            // checked in the same output.
            String bonus = server.run("as Steve /starterbonus");
            assertTrue(bonus.contains("[Steve] Here is your starter bonus, Steve!"), bonus);
            assertTrue(bonus.contains("[Bob] [Server] Steve claimed the starter bonus"), bonus);
            reply(server, "as Steve /balance", "Your balance: 150.00 coins");
            // A second use hits the command's cooldown, an extra argument prints the usage, and
            // Bob lacks the permission.
            expect(server, "as Steve /starterbonus", "before using this command again");
            expect(server, "as Steve /starterbonus again", "Usage: /starterbonus");
            expect(server, "as Bob /starterbonus", "[Bob] ✖ NEXCORE  You do not have permission");
            expect(server, "customcommand list", "/discord [dc] permission: - usage: /discord");

            Path file = folder.resolve("plugins/NexCore/configs/custom-commands.yml");
            // Inserts a hello command directly under the "commands:" key with min-args 1 and one
            // MESSAGE action; the change only applies after validate and reload, and the reloaded
            // count of 4 includes it.
            Files.writeString(file, Files.readString(file).replace("  commands:\n", "  commands:\n    hello:\n      name: \"hello\"\n"
                    + "      usage: \"/hello <name>\"\n      min-args: 1\n      actions:\n        - \"[MESSAGE] Hello {arg1}\"\n"));
            expect(server, "customcommand validate", "custom-commands.yml is valid.");
            expect(server, "customcommand reload", "Reloaded 4 custom command(s).");
            // With no argument, min-args 1 produces the usage line; with one, {arg1} is filled in.
            expect(server, "as Bob /hello", "Usage: /hello <name>");
            expect(server, "as Bob /hello world", "[Bob] Hello world");
        } finally {
            server.stop();
        }
    }
}
