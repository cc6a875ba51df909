package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Moderation, reports and staff tools, played in the stand-in server. */
class ModerationJobTest extends OneServer {
    /**
     * Runs a slash command as the staff player Mia and waits for the expected reply.
     */
    private static void mia(String command, String expected) {
        reply("as Mia /" + command, expected);
    }

    private static String where(String name) {
        // Reads a player's block X and Z on the server thread and joins them as "X Z", for example
        // "10 10", so positions compare as strings.
        return server.callSync(() -> server.player(name).getLocation().getBlockX() + " " + server.player(name).getLocation().getBlockZ());
    }

    @Test
    void moderation() {
        joinAccepting("Mia", true);
        server.run("join Bob");
        mia("kick Bob bye", "Bob was kicked: bye");
        // A kicked player is no longer online, so the lookup returns null.
        assertNull(server.player("Bob"));

        server.run("join Bob");
        mia("tempban Bob soon", "'soon' is not a duration.");
        mia("tempban Bob 2s cheating", "Banned Bob until");
        String refused = server.run("join Bob");
        has(refused, "[Bob] [refused] You are banned from this server.");
        has(refused, "Type: Temporary ban");
        has(refused, "cheating");
        // 50 ticks is 2.5 seconds, longer than the 2s ban, so the next join is let in.
        server.run("wait 50");
        server.run("join Bob");
        assertNotNull(server.player("Bob"));
        mia("tempban Bob 1h again", "Banned Bob until");
        mia("unban Bob", "Unbanned Bob.");
        // The second unban proves the ban is gone; Bob then rejoins for the mute steps.
        mia("unban Bob", "Bob is not banned.");
        server.run("join Bob");

        reply("as Mia /tempmute Bob 2s spam", "[Bob] ✖ MODERATION  You have been muted until");
        String muted = server.run("as Bob hello");
        has(muted, "[Bob] ✖ MODERATION  You are muted (spam).");
        // A muted line is held back from other players, so Mia must not see it.
        assertFalse(muted.contains("[Mia] Bob: hello"), muted);
        server.run("wait 50");
        has(server.run("as Bob hello again"), "[Mia] Bob: hello again");

        mia("warn Bob be nice", "Warned Bob (#1): be nice");
        server.awaitOutput("[Bob] ✖ MODERATION  You have been warned by Mia: be nice", WAIT);
        mia("warnings Bob", "#1 be nice - Mia");
        mia("unwarn Bob 1", "Removed warning #1 of Bob.");
        // Once warning #1 is removed, a second unwarn of the same number finds nothing.
        mia("unwarn Bob 1", "Warning #1 of Bob was not found.");
        // History still lists the mute after it expired.
        mia("history Bob", "MUTE spam - Mia");

        mia("freeze Bob", "Froze Bob.");
        // While Bob is frozen, a move to 10 64 10 is undone and he stays at 0 0; after unfreeze
        // the same move sticks.
        server.run("move Bob 10 64 10");
        assertEquals("0 0", where("Bob"));
        mia("unfreeze Bob", "Unfroze Bob.");
        server.run("move Bob 10 64 10");
        assertEquals("10 10", where("Bob"));
        mia("unfreeze Bob", "Bob is not frozen.");

        server.run("move Mia 100 70 100");
        // The jail is set at Mia's position, 100 70 100. Jailing teleports Bob there and blocks
        // his moves, and unjail returns him to 10 10, where he stood before.
        mia("jail set cell", "Jail cell set to your location.");
        mia("jail Bob attic", "There is no jail named 'attic'.");
        mia("jail Bob cell 1h griefing", "Jailed Bob in cell for 1h: griefing");
        assertEquals("100 100", where("Bob"));
        server.run("move Bob 150 70 150");
        assertEquals("100 100", where("Bob"));
        mia("unjail Bob", "Released Bob from jail.");
        assertEquals("10 10", where("Bob"));
        mia("unjail Bob", "Bob is not jailed.");

        mia("notes Bob add flies around", "Added note #1 to Bob.");
        server.run("as Mia /notes Bob");
        server.run("wait 20");
        has(server.run("show Mia"), "0: PAPER x1 \"Note #1\" lore: Author: Mia");
        // In the notes GUI, a shift-right click on a note deletes it.
        reply("click Mia 0 shift-right", "[Mia] ✔ MODERATION  Note #1 deleted.");
        mia("notes Bob", "Bob has no staff notes.");
    }

    @Test
    void reports() {
        // Reports are switched on here, on a server whose state the other tests in this class may
        // already have changed.
        server.run("nexcore module reports on");
        joinAccepting("Rita", true);
        server.run("join Rob");
        server.run("join Cal");

        server.run("as Rob /report Cal he is flying");
        server.awaitOutput("[Rob] ✔ REPORTS  Thank you! Your report #1 about Cal", WAIT);
        server.awaitOutput("[Rita] ⚠ REPORTS  New report #1: Rob reported Cal: he is flying", WAIT);
        // A second report straight after the first is held back by a cooldown.
        has(server.run("as Rob /report Cal again"), "[Rob] ✖ REPORTS  Please wait");
        reply("as Rita /report claim 1", "[Rita] ✔ REPORTS  You claimed report #1.");
        reply("as Rita /report close 1", "[Rita] ✔ REPORTS  Report #1 closed.");
        reply("as Rita /report close 99", "[Rita] ✖ REPORTS  Report #99 was not found.");
        // History for the reported player shows status, reason, reporter and the staff member who
        // handled it.
        reply("as Rita /report history Cal", "#1 CLOSED: he is flying (by Rob, staff Rita)");

        reply("as Cal /report Rob he lies", "New report #2: Cal reported Rob: he lies");
        server.run("as Rita /reports");
        server.run("wait 20");
        has(server.run("show Rita"), "0: PAPER x1 \"Report #2 - Rob\"");
        // In the reports GUI a plain click claims a report and a shift-right click closes it;
        // after reopening, the closed report is gone from the list.
        reply("click Rita 0", "[Rita] ✔ REPORTS  You claimed report #2.");
        reply("click Rita 0 shift-right", "[Rita] ✔ REPORTS  Report #2 closed.");
        server.run("as Rita /reports");
        server.run("wait 20");
        assertFalse(server.run("show Rita").contains("Report #2"));
    }

    @Test
    void staffTools() {
        server.run("nexcore module staff-tools on");
        joinAccepting("Sam", true);
        server.run("join Zoe");
        server.run("move Zoe 50 64 50");
        // Staff mode fills Sam's hotbar with the tools used below, by slot: 0 toggles a freeze on
        // a player, 1 opens their inventory, 4 teleports to a player, 7 toggles vanish and 8
        // leaves staff mode.
        server.run("as Sam /staffmode");

        // The first use freezes Zoe and the second unfreezes her; used on no player, the tool asks
        // for one.
        has(server.run("interact Sam 0 Zoe"), "[Sam] ✔ MODERATION  Froze Zoe.");
        server.run("move Zoe 60 64 60");
        assertEquals("50 50", where("Zoe"));
        has(server.run("interact Sam 0 Zoe"), "[Zoe] ✔ MODERATION  You are no longer frozen.");
        has(server.run("interact Sam 0"), "[Sam] ✖ STAFF  Use this tool on a player.");
        Player zoe = server.player("Zoe");
        Player sam = server.player("Sam");
        server.run("interact Sam 1 Zoe");
        // The open top inventory is Zoe's own inventory object, checked by identity.
        assertSame(zoe.getInventory(), server.callSync(() -> sam.getOpenInventory().getTopInventory()));
        String teleported = server.run("interact Sam 4");
        has(teleported, "[Sam] ✔ STAFF  Teleported to ");
        // The regex pulls the player name out of "Teleported to <name>.", and Sam must now stand
        // on that player's block position.
        assertEquals(where(teleported.replaceAll("(?s).*Teleported to (\\w+)\\..*", "$1")), where("Sam"));
        server.run("interact Sam 7");
        assertFalse(server.callSync(() -> zoe.canSee(sam)));
        server.run("interact Sam 7");
        assertTrue(server.callSync(() -> zoe.canSee(sam)));
        has(server.run("interact Sam 8"), "[Sam] ✔ STAFF  Staff mode disabled;");
        // Leaving staff mode empties tool slot 8.
        assertNull(server.callSync(() -> sam.getInventory().getItem(8)));

        has(server.run("as Sam /vanish"), "[Sam] ✔ STAFF  You are now vanished.");
        assertFalse(server.callSync(() -> zoe.canSee(sam)));
        server.run("as Sam /invsee Zoe");
        assertSame(zoe.getInventory(), server.callSync(() -> sam.getOpenInventory().getTopInventory()));
        server.run("as Sam /enderchest Zoe");
        assertSame(zoe.getEnderChest(), server.callSync(() -> sam.getOpenInventory().getTopInventory()));
        has(server.run("as Sam /invsee Nobody"), "[Sam] ✖ STAFF  Player Nobody is not online.");
    }
}
