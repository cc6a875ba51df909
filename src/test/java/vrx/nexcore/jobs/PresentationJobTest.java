/*
 * Runs analytics, display and presentation each on a fresh server through OneServer.run, which
 * turns rules off, enables the listed modules and joins Steve as op before the lambda runs. Each
 * lambda checks the output lines those modules produce for commands, joins, deaths, toggles and
 * timers.
 */
package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.nexcore.api.PresentationHudProvider;

/** Analytics, display and presentation, played in the stand-in server. */
class PresentationJobTest {
    private static final Duration WAIT = Duration.ofSeconds(10);

    @TempDir
    Path folder;

    @Test
    void analyticsCountsJoinsAndCommands() throws Exception {
        OneServer.run(folder, server -> {
            server.run("join Alex");
            server.run("as Steve /spawn");
            server.run("as Steve /warn Alex spam");
            server.run("as Steve /vanish");
            server.run("as Steve /nexcore stats");
            // The two sessions and two new players are Steve and Alex. The four commands are
            // Steve's /spawn, /warn, /vanish and /nexcore stats, of which /warn counts as a
            // moderation action and /vanish as a staff action.
            server.awaitOutput("Today: 2 sessions, 2 players (2 new, 2 all time), 4 commands", WAIT);
            server.awaitOutput("Moderation actions 1, staff actions 1", WAIT);
            server.run("as Steve /nexcore stats Alex");
            // Alex has run no command at this point.
            server.awaitOutput("Alex: 1 sessions, 0 commands, 0 teleports", WAIT);
            server.run("as Steve /nexcore stats Bob");
            server.awaitOutput("Player Bob was not found.", WAIT);
            // Alex joined without op.
            assertTrue(server.run("as Alex /nexcore stats").contains("You do not have permission"));
        }, "analytics", "staff-tools");
    }

    @Test
    void displayShowsSidebarTabListAndNameTags() throws Exception {
        OneServer.run(folder, server -> {
            server.run("join Alex");
            server.run("nexperm user Alex group add vip");
            server.awaitOutput("Added Alex to group vip", WAIT);
            // 60 ticks (three seconds) let the sidebar, tab list and name tags refresh before show
            // reads them.
            server.run("wait 60");
            String shown = server.run("show Steve");
            assertTrue(shown.contains("Player: Steve") && shown.contains("Online: 2/20"), shown);
            assertTrue(shown.contains("tab header: NexCore | Online: 2/20") && shown.contains("tab footer: Ping: 0ms"), shown);
            // Alex carries the [VIP] prefix from the vip group added above.
            assertTrue(shown.contains("name tags: ✦ Steve, [VIP] Alex") && shown.contains("tab list: Steve, [VIP] Alex"), shown);

            assertTrue(server.run("as Steve /tablist toggle").contains("Custom tab list disabled."));
            // With the custom tab list disabled, the header is empty.
            assertTrue(server.run("show Steve").contains("tab header: \n"));
            assertTrue(server.run("as Steve /tablist preview zzz").contains("Unknown tab list layout: zzz"));
            assertTrue(server.run("as Steve /scoreboard toggle").contains("Scoreboard disabled."));
            assertTrue(server.run("show Steve").contains("sidebar: none"));
            server.run("as Steve /settings");
            // Clicking slot 28 in settings turns the sidebar back on, which show proves with its
            // "Player: Steve" line.
            server.run("click Steve 28");
            assertTrue(server.run("show Steve").contains("Player: Steve"));
        }, "display");
    }

    @Test
    void presentationShowsTitlesActionBarAndBossBar() throws Exception {
        OneServer.run(folder, server -> {
            // Steve's first visit shows the first-join title; after a rejoin he gets the
            // returning-player one.
            server.awaitOutput("[Steve] [title] Welcome! [subtitle] Enjoy your first visit, Steve", WAIT);
            server.awaitOutput("[Steve] [actionbar] Type /rules to read the server rules.", WAIT);
            server.run("quit Steve");
            server.run("join Steve op");
            server.awaitOutput("[Steve] [title] Welcome [subtitle] Good to see you, Steve", WAIT);
            server.run("kill Steve");
            server.awaitOutput("[Steve] [actionbar] You respawned in world", WAIT);
            assertTrue(server.run("as Steve /titlemanager test nope").contains("Unknown presentation event: nope"));
            server.run("as Steve /titlemanager test first-join");
            server.awaitOutput("[Steve] [title] Welcome! [subtitle]", WAIT);
            assertTrue(server.run("as Steve /hud toggle").contains("HUD disabled."));
            // With the HUD off, the test play still reports success but sends no title within the
            // 40 waited ticks.
            String hidden = server.run("as Steve /hud test join") + server.run("wait 40");
            assertTrue(hidden.contains("Played join for Steve.") && !hidden.contains("[title]"), hidden);
            assertTrue(server.run("as Steve /hud toggle").contains("HUD enabled."));
            // The boss bar is shown through the public service, loaded from the services manager
            // on the server thread; callSync needs a return value, hence null.
            server.callSync(() -> {
                Bukkit.getServicesManager().load(PresentationHudProvider.class)
                        .showBossBar(server.player("Steve"), "&cRaid soon", 50, Duration.ofSeconds(2));
                return null;
            });
            server.awaitOutput("[Steve] [bossbar] Raid soon", WAIT);
        }, "presentation");
    }
}
