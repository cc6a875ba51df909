/*
 * Runs one NexCore server against a StandInPanelBackend for the whole class. The PER_CLASS
 * lifecycle lets the @BeforeAll method be an instance method that starts the backend, writes
 * edited configs, starts the server and keeps the player UUIDs and the registered server id in
 * fields every test uses. Tests act as the panel would: change() queues an action map and read()
 * queues a query, and both wait for the Ack the plugin sends back. Server state such as balances,
 * nicknames and files carries over between tests. await() polls a probe every 100 ms until it
 * returns non-null or 20 seconds pass.
 */
package vrx.nexcore.webpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.panel.StandInPanelBackend;

/** NexCore with the web panel switched on, against the stand-in panel backend. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WebPanelJobTest {
    Path folder;
    StandInPanelBackend panel;
    StandInServer server;
    /**
     * Taken from the backend's first registration, and needed to address every queued change,
     * read, status and console lookup.
     */
    String serverId;
    String admin;
    String steve;

    @BeforeAll
    void start(@TempDir Path folder) throws Exception {
        this.folder = folder;
        // The backend's address is read later from panel.url() and is not fixed here.
        panel = StandInPanelBackend.start(0, null);
        Path configs = Files.createDirectories(folder.resolve("plugins/NexCore/configs"));
        // The owner switches the panel on, points it at the backend and confirms /nexperm from the panel.
        bundled(configs, "settings.yml", text -> text.replace("  enabled: false\n  backend-url: \"http://127.0.0.1:8787\"",
                "  enabled: true\n  backend-url: \"" + panel.url() + "\"").replace("      - \"ban-ip\"", "      - \"ban-ip\"\n      - \"nexperm\""));
        // Turns on reports and tickets, which the REPORT_CLAIM and TICKET_* changes below depend
        // on.
        bundled(configs, "modules.yml", text -> text.replace("  reports:\n    enabled: false", "  reports:\n    enabled: true")
                .replace("  tickets:\n    enabled: false", "  tickets:\n    enabled: true"));
        // A file that a later test checks as the registered display name and then overwrites
        // through FILE_SAVE.
        Files.writeString(folder.resolve("server.properties"), "motd=A Minecraft Server\n");
        server = StandInServer.start(folder);
        server.run("join Admin op");
        server.run("join Steve");
        // Puts Admin in the admin group, run from the console.
        server.run("nexperm user Admin group add admin");
        admin = server.player("Admin").getUniqueId().toString();
        steve = server.player("Steve").getUniqueId().toString();
        // Blocks until the plugin has registered with the backend; await throws if that takes more
        // than 20 seconds.
        serverId = await(() -> panel.registrations().isEmpty() ? null : panel.registrations().getFirst().serverId());
    }

    @AfterAll
    void stop() {
        // The null check covers a start() that failed before the server was assigned.
        if (server != null) server.stop();
        panel.close();
    }

    @Test
    void registersHeartbeatsStreamsTheConsoleAndOpensVerifiedSessions() throws Exception {
        StandInPanelBackend.Registration registration = panel.registrations().getFirst();
        assertEquals("Minecraft Server", registration.displayName());
        assertEquals(Bukkit.getPluginManager().getPlugin("NexCore").getDescription().getVersion(), registration.pluginVersion());
        // Waits until the reported online count matches the server; String.valueOf on both sides
        // keeps the comparison independent of the number type in the status map.
        Map<String, Object> status = await(() -> String.valueOf(server.getOnlinePlayers().size())
                .equals(String.valueOf(panel.status(serverId).get("onlinePlayers"))) ? panel.status(serverId) : null);
        assertEquals(String.valueOf(server.getMaxPlayers()), String.valueOf(status.get("maxPlayers")));
        assertEquals(server.getBukkitVersion(), status.get("minecraftVersion"));

        server.run("as Admin /panel");
        // Strips the prefix to leave the link; the page it serves carries the six-digit code to
        // type in game.
        String link = server.awaitOutput("[Admin] Open: ", Duration.ofSeconds(10)).substring("[Admin] Open: ".length());
        String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link)).build(), HttpResponse.BodyHandlers.ofString()).body();
        Matcher code = Pattern.compile("/access (\\d{6})").matcher(page);
        assertTrue(code.find(), page);
        // Submits a code that differs from the real one (000001 if the real one is 000000, else
        // 000000), which must be refused before the real code verifies the session.
        server.run("as Admin /access " + (code.group(1).equals("000000") ? "000001" : "000000"));
        server.awaitOutput("does not belong to you", Duration.ofSeconds(10));
        server.run("as Admin /access " + code.group(1));
        server.awaitOutput("Verification successful", Duration.ofSeconds(10));
        assertTrue(panel.sessions().getFirst().verified());

        // The live console shows the /access entry.
        consoleShows("entered: /access");
        server.run("say hello panel");
        consoleShows("hello panel");
    }

    @Test
    void consoleCommandsRunUnlessBlockedAndCriticalOnesOnlyWhenApproved() throws Exception {
        StandInPanelBackend.Ack ran = change("CONSOLE_COMMAND", "note", "nexcore version");
        assertEquals("EXECUTED:nexcore version", ran.result());
        assertTrue(ran.success());
        // "panel" is refused as a console action.
        assertTrue(change("CONSOLE_COMMAND", "note", "panel").result().contains("blocked"));
        // nexperm was added to the confirmation list in settings.yml, so it fails until the same
        // change is sent with state CRITICAL.
        StandInPanelBackend.Ack unapproved = change("CONSOLE_COMMAND", "note", "nexperm group list");
        assertFalse(unapproved.success());
        assertTrue(unapproved.result().contains("must be confirmed"));
        assertTrue(change("CONSOLE_COMMAND", "note", "nexperm group list", "state", "CRITICAL").success());
        consoleShows("executed: /nexperm group list");
    }

    @Test
    void changesOfEachFamilyRunAndReadsAreAnswered() throws Exception {
        server.run("as Admin /sethome base");
        server.run("as Admin /report Steve griefing my house");
        server.run("as Admin /ticket create My items vanished");
        // Damaging Steve first lets the HEAL check see health go back to 20.
        server.run("damage Steve 16");
        assertOk(change("HEAL", "targetUuid", steve), "HEALED:" + steve);
        assertEquals(20.0, server.callSync(() -> server.player("Steve").getHealth()));
        assertOk(change("ECONOMY_ADD", "targetUuid", steve, "amount", "15"), "115"); // starting balance 100
        // The ban kicks Steve; await waits until he is gone before the unban and rejoin.
        assertOk(change("BAN", "targetUuid", steve), "PERMANENT:");
        await(() -> server.player("Steve") == null ? true : null);
        assertOk(change("UNBAN", "targetUuid", steve), "1");
        server.run("join Steve");
        assertNotNull(server.player("Steve"));
        // Id 1 refers to the report and ticket created above.
        assertOk(change("REPORT_CLAIM", "entityId", "1"), "CLAIMED:1");
        assertOk(change("TICKET_REPLY", "entityId", "1", "note", "We are looking into it"), "REPLIED:1");
        // The ticket is closed in game; notes and priority can still be set afterwards, and the
        // detail read shows CLOSED.
        server.run("as Admin /ticket close 1");
        assertOk(change("TICKET_NOTE_ADD", "entityId", "1", "note", "Closed in game"), "NOTE_ADDED:");
        assertOk(change("TICKET_PRIORITY_SET", "entityId", "1", "state", "HIGH"), "PRIORITY:HIGH");
        assertTrue(read("TICKET_DETAIL", "entityId", "1").contains("\"workflowStatus\":\"CLOSED\""));
        assertOk(change("PERMISSION_GROUP_UPSERT", "groupId", "helper", "displayName", "Helper", "weight", "10", "priority", "10"), "GROUP:helper");
        assertOk(change("HOME_DELETE", "targetUuid", admin, "entityId", "base"), "HOME_DELETED:base");
        assertOk(change("NICKNAME_SET", "targetUuid", steve, "note", "Stevie"), "NICKNAME_SET");
        Path backups = folder.resolve("plugins/NexCore/configs/backups.yml");
        // Saves backups.yml with keep changed from 7 to 5 and checks the file on disk.
        assertOk(change("CONFIG_SAVE", "configFile", "backups.yml", "content", Files.readString(backups).replace("keep: 7", "keep: 5")), "SAVED:");
        assertTrue(Files.readString(backups).contains("keep: 5"));
        assertOk(change("BACKUP_CREATE", "note", "before-event", "contexts", "CONFIGURATIONS"), "BACKUP_CREATED:manual/before-event-");
        // An open SQLite connection leaves a -wal file beside the database; the PLAYER_DATA backup
        // made meanwhile must hold no nexcore.db entry. The zip path is the result text after
        // "BACKUP_CREATED:", resolved under the backups folder.
        try (Connection inUse = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/NexCore/data/nexcore.db"))) {
            inUse.createStatement().executeQuery("SELECT 1 FROM sqlite_master").close();
            assertTrue(Files.exists(folder.resolve("plugins/NexCore/data/nexcore.db-wal")));
            String players = change("BACKUP_CREATE", "note", "players", "contexts", "PLAYER_DATA").result();
            try (ZipFile zip = new ZipFile(folder.resolve("plugins/NexCore/backups").resolve(players.substring("BACKUP_CREATED:".length())).toFile())) {
                assertTrue(zip.stream().noneMatch(entry -> entry.getName().contains("nexcore.db")), players);
            }
        }
        Files.createDirectories(folder.resolve("world/region"));
        Files.writeString(folder.resolve("world/region/r.0.0.mca"), "region");
        // Deleting the region folder must fail and leave its file in place.
        StandInPanelBackend.Ack region = change("FILE_DELETE", "entityId", "world/region");
        assertFalse(region.success());
        assertTrue(Files.exists(folder.resolve("world/region/r.0.0.mca")));
        assertOk(change("FILE_SAVE", "entityId", "server.properties", "content", "motd=Edited from the panel\n"), "{\"action\":\"SAVED\"");
        assertEquals("motd=Edited from the panel\n", Files.readString(folder.resolve("server.properties")));
        String text = "a".repeat(8191) + "\u00e9\n"; // the two bytes of \u00e9 straddle the first 8 KiB
        Files.writeString(folder.resolve("notes.txt"), text);
        // The saved content extends the file past the first 8 KiB boundary described above.
        assertOk(change("FILE_SAVE", "entityId", "notes.txt", "content", text + "more\n"), "{\"action\":\"SAVED\"");
        assertOk(change("SYSTEM_RELOAD"), "NEXCORE_RELOADED");
        // This map has no actorUuid or actorName, so the change is refused and its result carries
        // the exact message asserted below.
        Map<String, String> anonymous = new LinkedHashMap<>(Map.of("action", "HEAL", "targetUuid", admin, "reason", "no actor"));
        StandInPanelBackend.Ack refused = panel.awaitAck(panel.queueChange(serverId, anonymous), Duration.ofSeconds(20));
        assertNotNull(refused);
        assertFalse(refused.success());
        assertEquals("Cannot invoke \"String.length()\" because \"name\" is null", refused.result());

        // The nickname set earlier is visible in the player detail.
        assertTrue(read("PLAYER_DETAIL", "targetUuid", steve).contains("Stevie"));
        assertTrue(read("CONFIG_LIST").contains("\"backups.yml\""));
        assertTrue(read("FILE_LIST", "entityId", "").contains("server.properties"));
        assertTrue(read("BACKUP_LIST").contains("manual/before-event-"));
        // The tail from position 0 starts with the connect message.
        assertTrue(read("CONSOLE_TAIL", "entityId", "0").contains("NexCore WebPanel live console connected."));
    }

    /**
     * Starts from the action, Admin as actor and a reason, then adds fields as key/value pairs, so
     * a later pair can replace a base key; an odd number of fields throws. A null Ack means no
     * answer within 20 seconds.
     */
    private StandInPanelBackend.Ack change(String action, String... fields) throws InterruptedException {
        Map<String, String> change = new LinkedHashMap<>(Map.of("action", action, "actorUuid", admin, "actorName", "Admin", "reason", "panel job test"));
        for (int i = 0; i < fields.length; i += 2) change.put(fields[i], fields[i + 1]);
        StandInPanelBackend.Ack ack = panel.awaitAck(panel.queueChange(serverId, change), Duration.ofSeconds(20));
        assertNotNull(ack, action + " was not acknowledged");
        return ack;
    }

    /**
     * The Ack must both succeed and have a result that begins with the given prefix.
     */
    private static void assertOk(StandInPanelBackend.Ack ack, String resultStart) {
        assertTrue(ack.success() && ack.result().startsWith(resultStart), ack.toString());
    }

    /**
     * Like change(), but the map is keyed by "type" with no actor, and a failed read fails the
     * test here.
     */
    private String read(String type, String... fields) throws InterruptedException {
        Map<String, String> read = new LinkedHashMap<>(Map.of("type", type));
        for (int i = 0; i < fields.length; i += 2) read.put(fields[i], fields[i + 1]);
        StandInPanelBackend.Ack ack = panel.awaitAck(panel.queueRead(serverId, read), Duration.ofSeconds(20));
        assertNotNull(ack, type + " was not answered");
        assertTrue(ack.success(), ack.toString());
        return ack.result();
    }

    /**
     * Loads the config from the test classpath under /configs/, applies the edit and fails if
     * nothing changed, so a bundled text that no longer matches is caught before the server
     * starts.
     */
    private static void bundled(Path configs, String name, UnaryOperator<String> edit) throws Exception {
        try (InputStream in = WebPanelJobTest.class.getResourceAsStream("/configs/" + name)) {
            String original = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String edited = edit.apply(original);
            assertFalse(edited.equals(original), name + " was not edited");
            Files.writeString(configs.resolve(name), edited);
        }
    }

    /** Waits until the panel's live console holds an entry with the text. */
    private void consoleShows(String text) throws InterruptedException {
        await(() -> panel.console(serverId).stream().anyMatch(entry -> String.valueOf(entry.get("message")).contains(text)) ? true : null);
    }

    /**
     * Non-null ends the wait, so Boolean probes return true or null, because a false would count
     * as an answer.
     */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (long end = System.nanoTime() + Duration.ofSeconds(20).toNanos(); System.nanoTime() < end; Thread.sleep(100)) {
            T value = probe.get();
            if (value != null) return value;
        }
        throw new AssertionError("timed out");
    }
}
