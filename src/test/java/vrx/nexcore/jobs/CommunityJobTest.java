/*
 * Plays chat features, nicknames and tickets through console lines sent to a StandInServer and
 * checks the lines each player receives. The server, the folder, WAIT, has and joinAccepting come
 * from the OneServer base class, and each test joins its own players. Every output line starts
 * with the receiving player's name in brackets. So a check on "[Bob] ..." shows that Bob got the
 * message, and assertFalse on that prefix shows that he did not.
 */
package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Chat, nicknames and tickets, played in the stand-in server. */
class CommunityJobTest extends OneServer {
    @Test
    void chat() throws IOException {
        // Turns chat channels on by rewriting modules.yml on disk; the reload that follows applies
        // the change.
        Path modules = folder.resolve("plugins/NexCore/configs/modules.yml");
        Files.writeString(modules, Files.readString(modules).replace("channels:\n      enabled: false", "channels:\n      enabled: true"));
        server.run("nexcore reload");
        server.run("join Alice op");
        server.run("join Bob");
        server.run("join Carl");

        // The notice appears in Bob's output, so the delay announcement reaches players other than
        // the one who set it.
        has(server.run("as Alice /slowchat 10s"), "[Bob] ⚠ CHAT  Alice set the chat delay to 10s.");
        // The message mentions Alice twice, as @ALICE and as alice in a different case, and
        // contains carlos, which has Carl's name inside it.
        String said = server.run("as Bob hi @ALICE, alice again, not carlos");
        has(said, "[Carl] Bob: hi @ALICE, alice again, not carlos");
        // Alice gets exactly one ping sound although she is named twice, and Carl, whose name
        // appears only as part of carlos, gets none.
        assertEquals(1, said.lines().filter(line -> line.equals("[Alice] [sound] ENTITY_EXPERIENCE_ORB_PICKUP")).count(), said);
        assertFalse(said.contains("[Carl] [sound]"), said);
        // Bob's second message falls inside the 10s delay set above and is refused.
        has(server.run("as Bob again"), "[Bob] ✖ CHAT  Please wait");
        server.run("as Alice /slowchat off");
        // A message that starts with #trade goes to the trade channel, and Bob receives no copy of
        // it.
        String channel = server.run("as Alice #trade selling wood");
        has(channel, "[Alice] [trade] Alice: selling wood");
        assertFalse(channel.contains("[Bob] [trade]"), channel);

        has(server.run("as Alice /socialspy"), "[Alice] ✔ CHAT  Social spy enabled.");
        String whisper = server.run("as Bob /msg Carl psst");
        has(whisper, "[Carl] [Bob → me] psst");
        // With social spy on, Alice sees a whisper between two other players.
        has(whisper, "[Alice] [Spy] Bob → Carl: psst");
        // /reply goes to Bob, the last player who messaged Carl.
        has(server.run("as Carl /reply ok"), "[Bob] [Carl → me] ok");
        has(server.run("as Bob /msg Nobody hi"), "[Bob] ✖ CHAT  Player Nobody was not found.");

        server.run("as Bob /ignore Carl");
        // Unlike the has checks on the output of run, this reply is awaited, so it may be printed
        // after run returns.
        server.awaitOutput("You are now ignoring Carl.", WAIT);
        String ignored = server.run("as Carl hi all");
        has(ignored, "[Alice] Carl: hi all");
        // Bob ignores Carl, so only Alice gets Carl's line.
        assertFalse(ignored.contains("[Bob] Carl: hi all"), ignored);
        server.run("as Bob /ignorelist");
        server.awaitOutput("[Bob] ℹ CHAT  Ignored players: Carl", WAIT);
        server.run("as Bob /unignore Carl");
        server.awaitOutput("[Bob] ✔ CHAT  You no longer ignore Carl.", WAIT);

        has(server.run("as Alice /chatlock"), "[Bob] ⚠ CHAT  The chat was locked by Alice.");
        has(server.run("as Bob anyone?"), "[Bob] ✖ CHAT  The chat is locked right now.");
        // A second /chatlock unlocks the chat before the staff chat steps.
        server.run("as Alice /chatlock");
        String staff = server.run("as Alice /staffchat staff only");
        has(staff, "[Alice] [Staff] Alice: staff only");
        assertFalse(staff.contains("[Bob] [Staff]"), staff);
        // Bob joined without op and is refused staff chat.
        has(server.run("as Bob /staffchat hi"), "[Bob] ✖ NEXCORE  You do not have permission to do that.");
        has(server.run("as Alice /clearchat"), "[Bob] ℹ CHAT  The chat was cleared by Alice.");
    }

    @Test
    void nicknames() {
        server.run("join Nina op");
        server.run("join Ned");
        // Ned joined without op, so the nickname permission is granted to him explicitly.
        server.run("nexperm user Ned permission set nexcore.nicknames.use allow");
        server.awaitOutput("nexcore.nicknames.use set to ALLOW for Ned.", WAIT);

        // The name has 20 characters, which is over the 16-character limit.
        has(server.run("as Ned /nick ThisNameIsFarTooLong"), "[Ned] ✖ NICK  Nicknames may have at most 16 characters.");
        // "admin" fits the length limit and is still refused.
        has(server.run("as Ned /nick admin"), "[Ned] ✖ NICK  That nickname is not allowed.");
        server.run("as Ned /nick Neddy");
        server.awaitOutput("[Ned] ✔ NICK  Your nickname is now Neddy.", WAIT);
        // The display name is read through callSync, on the server thread.
        assertEquals("Neddy", server.callSync(() -> server.player("Ned").getDisplayName()));
        server.run("as Nina /realname Neddy");
        server.awaitOutput("[Nina] ℹ NICK  Neddy is Ned.", WAIT);

        // Nina, who is op, sets another player's nickname, and Ned is told that it changed.
        server.run("as Nina /nick Ned Edward");
        server.awaitOutput("[Ned] ✔ NICK  Your nickname was changed to Edward.", WAIT);
        assertEquals("Edward", server.callSync(() -> server.player("Ned").getDisplayName()));
        has(server.run("as Nina /nick Zed Z"), "[Nina] ✖ NICK  Player Zed was not found.");
        server.run("as Ned /nick off");
        server.awaitOutput("[Ned] ✔ NICK  Your nickname was removed.", WAIT);
        assertEquals("Ned", server.callSync(() -> server.player("Ned").getDisplayName()));
        server.run("as Nina /realname Edward");
        // After the nickname is removed, the old name Edward no longer resolves to any player.
        server.awaitOutput("[Nina] ✖ NICK  No player uses the nickname Edward.", WAIT);
    }

    @Test
    void tickets() {
        server.run("nexcore module tickets on");
        // Tara is the player who receives the alert for the ticket that Tom creates below.
        joinAccepting("Tara", true);
        joinAccepting("Tom", false);

        server.run("as Tom /ticket create I lost my items");
        server.awaitOutput("[Tom] ✔ TICKETS  Ticket #1 created.", WAIT);
        server.awaitOutput("[Tara] ⚠ TICKETS  New ticket #1 from Tom: I lost my items", WAIT);
        // create without a message prints the usage line.
        has(server.run("as Tom /ticket create"), "Usage: /ticket create <message>");
        server.run("as Tara /ticket claim 1");
        server.awaitOutput("[Tara] ✔ TICKETS  You claimed ticket #1.", WAIT);
        server.run("as Tara /ticket reply 1 we will look");
        server.awaitOutput("[Tom] ⚠ TICKETS  Tara replied to your ticket #1.", WAIT);
        server.run("as Tom /ticket reply 1 thanks");
        server.awaitOutput("[Tara] ⚠ TICKETS  Tom replied to ticket #1.", WAIT);
        has(server.run("as Tom /ticket reply x"), "[Tom] ✖ TICKETS  Invalid ticket id: x");

        server.run("as Tom /tickets");
        // Waits before show so that the My Tickets inventory has time to open.
        server.run("wait 20");
        has(server.run("show Tom"), "open inventory: My Tickets");
        server.run("as Tara /tickets staff");
        server.run("wait 20");
        String staffGui = server.run("show Tara");
        has(staffGui, "open inventory: Staff Tickets");
        // Slot 0 holds ticket #1, now marked CLAIMED after Tara's claim.
        has(staffGui, "0: WRITABLE_BOOK x1 \"Ticket #1 - CLAIMED\"");
        server.run("click Tara 0");
        // Clicking the ticket prints its conversation, including Tara's staff reply.
        server.awaitOutput("Tara (Staff): we will look", WAIT);

        server.run("as Tara /ticket close 1");
        server.awaitOutput("[Tara] ✔ TICKETS  Ticket #1 closed.", WAIT);
        // Closing an already closed ticket is refused.
        server.run("as Tara /ticket close 1");
        server.awaitOutput("[Tara] ✖ TICKETS  Ticket #1 could not be closed.", WAIT);
    }
}
