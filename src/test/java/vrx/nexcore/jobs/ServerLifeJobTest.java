package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Profiles, afk, broadcasts, maintenance, rules and whitelist, played in the stand-in server. */
class ServerLifeJobTest {
    /**
     * This is the limit passed to every awaitOutput call in the class except the AFK kick, which
     * is given 15 seconds.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);

    /**
     * JUnit makes this directory for each test and it becomes the server root, so files such as
     * plugins/NexCore/configs/modules.yml are read and edited inside it.
     */
    @TempDir
    Path folder;
    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.start(folder);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void profiles() {
        server.run("join Steve op");
        server.run("join Bob");
        // Only Steve clears the rules GUI here, yet Bob's /status reply below is still expected.
        acceptRules("Steve");
        reply("as Steve /seen Bob", "[Steve] ℹ PROFILE  Bob is online on local.");
        reply("as Steve /whois Bob", "[Steve] ℹ PROFILE  AFK: false");
        reply("as Steve /playtime", "Playtime of Steve: 0m");
        reply("as Steve /uuid Bob", "UUID of Bob: " + server.player("Bob").getUniqueId());
        reply("as Steve /ping", "Ping of Steve: 0ms");
        // A 40-character status is past the 32-character limit, so only the rejection text is
        // awaited.
        reply("as Bob /status " + "x".repeat(40), "at most 32 characters");

        server.run("as Steve /settings");
        shown("Steve", "open inventory: Settings");
        server.run("click Steve 12");
        shown("Steve", "\"Status\" lore: Current: Online");
        // The &e code does not appear in the expected reply, so formatting codes are stripped from
        // the echoed status.
        reply("as Steve /status &eBuilding", "Your status is now Building.");
        server.run("as Steve /profile edit");
        shown("Steve", "open inventory: Edit Profile");
        // Clicking slot 15 and then slot 11 flips the Balance lore from Visible to Hidden; the
        // stored value only shows up later in the console line profile Steve, so reply waits for
        // it.
        server.run("click Steve 15");
        shown("Steve", "\"Balance\" lore: Visible");
        server.run("click Steve 11");
        shown("Steve", "\"Balance\" lore: Hidden");
        reply("profile Steve", "balance Hidden");
        // The earlier status change should show up in the same profile output, so this waits for
        // it without sending a new line.
        server.awaitOutput("status Building", WAIT);

        server.run("as Steve /profileadmin Bob");
        // The admin view's lore is compared against the UUID of the live Bob player object.
        shown("Steve", "\"Bob\" lore: UUID: " + server.player("Bob").getUniqueId());
    }

    @Test
    void afk() throws Exception {
        server.run("join Steve op");
        server.run("join Bob");
        // Bob, not Steve, receives the broadcast, so each AFK toggle is confirmed through Bob's
        // chat line.
        reply("as Steve /afk", "[Bob] ℹ AFK  Steve is now AFK.");
        assertTrue(server.run("show Steve").contains("display name: [AFK] Steve"));
        // Moving clears AFK without any command.
        reply("move Steve 3 64 0", "[Bob] ℹ AFK  Steve is no longer AFK");
        reply("as Steve /afk", "[Bob] ℹ AFK  Steve is now AFK.");
        reply("as Steve /afk", "[Bob] ℹ AFK  Steve is no longer AFK");
        // Bob joined without op, so he is refused when he tries to set another player's AFK state.
        reply("as Bob /afk Steve", "[Bob] ✖ NEXCORE  You do not have permission");

        // The owner turns the times down in the data folder and reloads.
        Path modules = folder.resolve("plugins/NexCore/configs/modules.yml");
        // Each replace must match the default text exactly, indentation included. If one misses,
        // String.replace leaves the text unchanged, and the later waits time out instead of this
        // line failing. The edits set automatic AFK to 2s, the check interval to 1s, and enable
        // the AFK kick after 3s.
        String config = Files.readString(modules).replace("automatic-after: \"5m\"", "automatic-after: \"2s\"")
                .replace("check-interval: \"10s\"", "check-interval: \"1s\"")
                .replace("enabled: false\n      after: \"30m\"", "enabled: true\n      after: \"3s\"");
        Files.writeString(modules, config);
        reply("nexcore reload", "NexCore configuration reloaded.");
        // Once 2s pass without activity, Bob goes AFK on his own and Steve is the one told.
        server.awaitOutput("[Steve] ℹ AFK  Bob is now AFK.", WAIT);
        // A chat line counts as activity, so Bob leaves AFK; the kick still follows later.
        server.run("as Bob hi");
        server.awaitOutput("Bob is no longer AFK", WAIT);
        server.awaitOutput("[Bob] [kicked] You were kicked for being AFK", Duration.ofSeconds(15));
        // The lookup runs on the server thread through callSync, so it sees the state after the
        // kick.
        assertNull(server.callSync(() -> server.player("Bob")));
        assertNotNull(server.player("Steve"), "operators bypass automatic AFK");
    }

    @Test
    void broadcasts() {
        // The module is switched on before the joins, so Bob's join can produce the welcome line.
        reply("nexcore module broadcasts on", "Module Broadcasts enabled.");
        server.run("join Steve op");
        server.run("join Bob");
        server.awaitOutput("[Bob] ℹ BROADCAST  Welcome to the server, Bob!", WAIT);
        // The &a code is missing from the expected text, so colour codes are stripped from the
        // announcement.
        reply("as Steve /broadcast Hello &aall", "[Bob] [Announcement] Hello all");
        reply("as Steve /announce Restart soon", "[Bob] [Announcement] Restart soon");
        // The | splits the text into title and subtitle.
        reply("as Steve /title Bob Hi | there", "[Bob] [title] Hi [subtitle] there");
        reply("as Steve /actionbar all Look up", "[Bob] [actionbar] Look up");
        // The boss bar lasts 1s, and the wait 40 below must outlast it before the bar is checked
        // as gone.
        reply("as Steve /bossbarmsg Bob 1s Event", "[Steve] ✔ BROADCAST  Broadcast sent.");
        assertTrue(server.run("show Bob").contains("boss bar: Event"));
        server.run("wait 40");
        assertFalse(server.run("show Bob").contains("boss bar:"));
        // 2x is not a valid duration, so the command is rejected.
        reply("as Steve /bossbarmsg Bob 2x Event", "Invalid duration: 2x");
        reply("as Steve /autobroadcast next", "[Bob] [Announcement] Join our community");
        reply("as Steve /autobroadcast off", "Automatic broadcasts are now disabled.");
        reply("as Steve /autobroadcast on", "Automatic broadcasts are now enabled.");
        // Turning auto-broadcast off and then on leaves it enabled; the status line confirms this
        // with its sequential mode and two messages.
        reply("as Steve /autobroadcast status", "Auto-broadcast: true, mode sequential, 2 messages");
    }

    @Test
    void maintenance() {
        reply("nexcore module maintenance on", "Module Maintenance enabled.");
        server.run("join Steve op");
        server.run("join Bob");
        // Turning maintenance on kicks Bob, who joined without op.
        reply("as Steve /maintenance on", "[Bob] [kicked] The server entered maintenance mode.");
        assertTrue(server.run("join Bob").contains("[Bob] [refused] This server is currently under"));
        // Carl joins as an operator and is let in during maintenance, while Bob was refused just
        // above.
        server.run("join Carl op");
        assertNotNull(server.player("Carl"));
        assertTrue(server.run("ping").contains("MOTD: Maintenance Mode"));
        reply("as Steve /maintenance motd &6Back soon", "set to: Back soon");
        assertTrue(server.run("ping").contains("MOTD: Back soon"));
        reply("as Steve /maintenance status", "local on, effective ON");
        // reset brings back the default MOTD, reported as <default>.
        reply("as Steve /maintenance motd reset", "set to: <default>");
        reply("as Steve /maintenance off", "Maintenance mode (local) disabled.");
        server.run("join Bob");
        assertNotNull(server.player("Bob"));
        reply("as Steve /maintenance start abc", "invalid duration 'abc'");
        // A 5s schedule shows a countdown MOTD at once, warns Bob when 3s remain, and then kicks
        // him when maintenance starts.
        reply("as Steve /maintenance start 5s", "Maintenance (local) scheduled in 5s.");
        assertTrue(server.run("ping").contains("MOTD: Maintenance in"));
        server.awaitOutput("[Bob] ⚠ MAINTENANCE  Maintenance (local) starts in 3s", WAIT);
        server.awaitOutput("[Bob] [kicked] The server entered maintenance mode.", WAIT);
    }

    @Test
    void rules() {
        server.run("join Bob");
        server.awaitOutput("[Bob] ⚠ RULES  Read and accept the server rules", WAIT);
        shown("Bob", "open inventory: Server Rules v2");
        // Accepting before any page is opened is refused with progress 0 of 3 pages.
        reply("as Bob /rules accept", "Please read every page first (0/3, 0%).");
        acceptRules("Bob");
        server.run("quit Bob");
        // The rejoin output and the wait 30 output are joined, so a prompt in either part fails
        // the check. Acceptance survives a quit and rejoin.
        assertFalse((server.run("join Bob") + server.run("wait 30")).contains("Read and accept"));
        server.run("as Bob /rules");
        shown("Bob", "open inventory: Server Rules v2");

        server.run("join Steve op");
        acceptRules("Steve");
        reply("as Steve /rules edit", "Click a page to edit it.");
        shown("Steve", "open inventory: Server Rules v2");
        // Page slot 11 and then slot 22 put Steve into text input. His next chat line replaces
        // general page 1, and the | separates its lines, which the page lore shows later.
        server.run("click Steve 11");
        reply("click Steve 22", "Type the new text for general page 1 in chat.");
        reply("as Steve &fBe kind | &fNo griefing", "Saved general page 1.");
        shown("Steve", "open inventory: Server Rules v2");
        server.run("click Steve 11");
        shown("Steve", "\"Page 1\" lore: Be kind | No griefing");

        server.run("join Carl");
        shown("Carl", "open inventory: Server Rules v2");
        // Closing the rules inventory without accepting is done on the server thread; after a
        // short wait Carl is kicked.
        server.callSync(() -> {
            server.player("Carl").closeInventory();
            return null;
        });
        server.run("wait 2");
        server.awaitOutput("[Carl] [kicked] You must accept the server rules", WAIT);
    }

    @Test
    void whitelist() {
        // Dave and Erin join and quit before the module is on, while Zed never joins yet can still
        // be added by name.
        server.run("join Dave");
        server.run("quit Dave");
        server.run("join Erin");
        server.run("quit Erin");
        reply("nexcore module whitelist on", "Module Whitelist enabled.");
        reply("whitelist list", "The whitelist is empty.");
        reply("whitelist add Dave", "Added Dave to the whitelist.");
        reply("whitelist add Erin", "Added Erin to the whitelist.");
        // A duplicate add is reported and not stored again, since the list below still counts
        // three names.
        reply("whitelist add Dave", "Dave is already whitelisted.");
        reply("whitelist add Zed", "Added Zed to the whitelist.");
        reply("whitelist list", "Whitelisted (3): Dave, Erin, Zed");
        reply("whitelist remove Erin", "Removed Erin from the whitelist.");
        reply("whitelist list", "Whitelisted (2): Dave, Zed");
        server.run("join Zed");
        assertNotNull(server.player("Zed"));
        // Erin was removed, so her join is refused and no player object is left for her.
        assertTrue(server.run("join Erin").contains("[Erin] [refused] You are not whitelisted on this server."));
        assertNull(server.player("Erin"));
    }

    /** Runs the line and waits for a reply containing the text (database replies come later). */
    private void reply(String line, String text) {
        server.run(line);
        server.awaitOutput(text, WAIT);
    }

    /** Polls "show" until what the player sees contains the text. */
    private void shown(String name, String text) {
        // Starting from an empty string lets the loop run at least once. It stops on a match or
        // after 50 tries with 2 ticks between them, about 100 ticks in all, and the last output
        // becomes the failure message.
        String seen = "";
        for (int attempt = 0; attempt < 50 && !seen.contains(text); attempt++) {
            seen = server.run("show " + name);
            server.waitTicks(2);
        }
        assertTrue(seen.contains(text), seen);
    }

    /** Reads the three rules pages in the join GUI and accepts, as a new player does. */
    private void acceptRules(String name) {
        shown(name, "open inventory: Server Rules v2");
        // Each page slot is clicked and followed by slot 49 before the next page, so all three
        // pages count as read. The accept reply is then the thank-you rather than the 0/3 refusal.
        for (int slot : new int[] {11, 13, 15}) {
            server.run("click " + name + " " + slot);
            server.run("click " + name + " 49");
        }
        reply("as " + name + " /rules accept", "[" + name + "] ✔ RULES  Thank you for accepting");
    }
}
