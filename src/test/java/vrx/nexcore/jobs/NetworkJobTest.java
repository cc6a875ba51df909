/*
 * Checks cross-server features on a two-server network, alpha and beta, which share one database
 * and a proxy bridge. Setup writes a /servers selector menu and command into each server's configs
 * before start, enables the needed modules, and places Steve on alpha and Alex and Bob on beta.
 * Tests run in a fixed order and share that state: Alex moves to alpha in test 2, back to beta in
 * test 3 and to alpha again in test 4. Later tests expect him where the earlier ones left him.
 * State that arrives by polling is checked with until, direct replies with see.
 */
package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.proxy.StandInNetwork;

/** Two stand-in servers (alpha, beta) on one MariaDB database, joined by the stand-in NexCoreBridge proxy. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetworkJobTest {
    /**
     * Longer than in the single-server tests, since replies may cross the proxy and the database.
     */
    private static final Duration WAIT = Duration.ofSeconds(15);
    /**
     * The text block strips the indentation shared with the closing quotes, leaving six leading
     * spaces so that servers nests under the four-space menus key in gui.yml. Each lore
     * placeholder shows a server's online count, and gamma names a server that is not in the
     * network.
     */
    private static final String SELECTOR = """
                  servers:
                    title: "Servers"
                    rows: 1
                    refresh-interval: "1s"
                    items:
                      alpha: {material: GRASS_BLOCK, name: alpha, lore: ["%nexcore_network_server_alpha% online"], slots: [0], actions: ["[SERVER] alpha"]}
                      beta: {material: STONE, name: beta, lore: ["%nexcore_network_server_beta% online"], slots: [1], actions: ["[SERVER] beta"]}
                      gamma: {material: BARRIER, name: gamma, slots: [2], actions: ["[SERVER] gamma"]}
            """;

    /**
     * Static, so one folder holds both servers for the whole class.
     */
    @TempDir
    static Path folder;

    private StandInNetwork net;

    /**
     * The PER_CLASS lifecycle lets this setup and the teardown be instance methods that fill and
     * close net.
     */
    @BeforeAll
    void start() throws Exception {
        // Before the start the owner adds a server selector menu opened by /servers; Vault and PlaceholderAPI are installed.
        for (String server : List.of("alpha", "beta")) {
            Path configs = Files.createDirectories(folder.resolve(server + "/plugins/NexCore/configs"));
            // Configs are copied from the bundled resources and patched by plain text replace, so
            // the menu and command exist at first start. If the anchor text is missing, replace
            // leaves the file unchanged.
            Files.writeString(configs.resolve("gui.yml"), resource("gui.yml").replace("    menus:\n", "    menus:\n" + SELECTOR));
            Files.writeString(configs.resolve("custom-commands.yml"), resource("custom-commands.yml")
                    .replace("  commands:\n", "  commands:\n    servers: {name: servers, player-only: true, actions: [\"[OPEN] servers\"]}\n"));
        }
        net = StandInNetwork.start(folder, "nexcore_jobtest_network", true, false, StandInServer.standInPlugins(), "alpha", "beta");
        for (String server : List.of("alpha", "beta")) {
            // Rules are switched off so that joins are not held up by the rules screen.
            for (String module : List.of("menus on", "custom-commands on", "broadcasts on", "maintenance on", "rules off")) {
                run(server, "nexcore module " + module);
            }
        }
        run("alpha", "join Steve op");
        run("beta", "join Alex op");
        run("beta", "join Bob op");
    }

    @AfterAll
    void stop() {
        // Skips closing when setup failed before the network started.
        if (net != null) {
            net.close();
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream stream = NetworkJobTest.class.getResourceAsStream("/configs/" + name)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String run(String server, String line) {
        return net.run(server, line);
    }

    private String see(String server, String text) {
        return net.awaitOutput(server, text, WAIT);
    }

    /** Repeats the line, a second apart, until its output holds the text (state that arrives by polling or a refresh). */
    private String until(String server, String line, String text) {
        String out = run(server, line);
        // The line runs at most 16 times, with a 20-tick (one-second) wait between runs, about 15
        // seconds in all. Each round's output replaces the last, so a failed check reports the
        // final output.
        for (int i = 0; i < 15 && !out.contains(text); i++) {
            out = run(server, "wait 20") + run(server, line);
        }
        assertTrue(out.contains(text), out);
        return out;
    }

    @Test
    @Order(1)
    void privateMessagesSocialSpyAndStaffChatCrossServers() {
        run("beta", "as Bob /socialspy");
        run("alpha", "as Steve /msg Alex hello there");
        see("beta", "[Alex] [Steve → me] hello there");
        see("alpha", "[Steve] [me → Alex] hello there");
        // Bob turned on social spy, so beta shows him a copy of the message between Steve and
        // Alex.
        see("beta", "[Bob] [Spy] Steve → Alex: hello there");
        run("beta", "as Alex /r back at you");
        see("alpha", "[Steve] [Alex → me] back at you");
        run("alpha", "as Steve /msg Nobody hi");
        assertTrue(see("alpha", "Player Nobody was not found.").startsWith("[Steve]"));
        run("alpha", "as Steve /staffchat hi staff");
        see("beta", "[Bob] [Staff] Steve: hi staff");
    }

    @Test
    @Order(2)
    void serverSelectorListsBothServersAndSendsThePlayer() {
        run("beta", "as Alex /servers");
        // Counts come from placeholders refreshed every second: alpha has Steve (1) and beta has
        // Alex and Bob (2).
        assertTrue(until("beta", "show Alex", "0: GRASS_BLOCK x1 \"alpha\" lore: 1 online").contains("1: STONE x1 \"beta\" lore: 2 online"));
        // Slot 2 is gamma, which the network does not know.
        run("beta", "click Alex 2");
        assertTrue(see("beta", "That server does not exist.").startsWith("[Alex]"));
        // Slot 0 sends Alex to alpha, so beta sees him leave.
        run("beta", "click Alex 0");
        see("alpha", "[Alex] Alex joined the game");
        see("beta", "Alex lost connection");
    }

    @Test
    @Order(3)
    void balanceAndSettingsChangesReachTheOtherServer() {
        run("alpha", "as Alex /balance");
        see("alpha", "Your balance: 100.00 coins");
        // Given from beta's console; alpha picks the new balance up by polling, hence until.
        run("beta", "eco give Alex 100");
        see("beta", "New balance: 200.00 coins");
        until("alpha", "as Alex /balance", "Your balance: 200.00 coins");
        // beta still holds Alex's ignore list from his first visit; the change on alpha must reach it.
        run("alpha", "as Alex /ignore Bob");
        see("alpha", "You are now ignoring Bob.");
        run("alpha", "as Alex /servers");
        run("alpha", "click Alex 1");
        see("beta", "[Alex] Alex joined the game");
        run("beta", "as Bob /msg Alex psst");
        assertTrue(see("beta", "Alex is ignoring you.").startsWith("[Bob]"));
    }

    @Test
    @Order(4)
    void tpaAcrossServersHandsTheRequesterOver() {
        run("alpha", "move Steve 100 64 100");
        run("beta", "as Alex /tpa Nobody");
        see("beta", "Player Nobody was not found.");
        run("beta", "as Alex /tpa Steve");
        see("beta", "Teleport request sent to Steve.");
        assertTrue(see("alpha", "Alex wants to teleport to you.").startsWith("[Steve]"));
        run("alpha", "as Steve /tpaccept");
        assertTrue(see("beta", "Steve accepted your teleport request.").startsWith("[Alex]"));
        assertTrue(see("alpha", "Teleported.").startsWith("[Alex]"));
        // Alex lands on alpha at the centre of Steve's block, 100.50 64.00 100.50.
        assertTrue(run("alpha", "show Alex").contains("location: world 100.50 64.00 100.50"));
    }

    @Test
    @Order(5)
    void kickAndBanReachThePlayerOnTheOtherServer() {
        run("beta", "kick Nobody x");
        see("beta", "Player Nobody was not found.");
        // Alex is on alpha since test 4, and the kick issued on beta reaches him there.
        run("beta", "kick Alex griefing");
        see("alpha", "Alex lost connection: Kicked: You were kicked.");
        see("beta", "Alex was kicked: griefing");
        run("alpha", "join Alex op");
        // Alex rejoined as op; the permanent ban from beta then disconnects him and refuses his
        // next join.
        run("beta", "ban Alex permanent cheating");
        see("alpha", "Alex lost connection: Kicked: You are banned from this server.");
        assertTrue(run("alpha", "join Alex").contains("[Alex] [refused] You are banned from this server."));
    }

    @Test
    @Order(6)
    void networkMaintenanceAndBroadcastsReachBothServers() {
        run("alpha", "broadcast --network Hello network");
        see("alpha", "Broadcast sent to the network.");
        see("beta", "[Bob] [Announcement] Hello network");
        see("alpha", "[Steve] [Announcement] Hello network");
        run("alpha", "maintenance on network");
        see("alpha", "Maintenance mode (network) enabled.");
        // Beta applies network maintenance by polling, so the status line repeats until it reads
        // effective ON.
        until("beta", "maintenance status", "effective ON");
        assertTrue(run("beta", "join Carl").contains("[Carl] [refused] This server is currently under maintenance."));
        // Switched off again so the network is not left in maintenance.
        run("alpha", "maintenance off network");
    }
}
