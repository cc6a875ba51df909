/*
 * Runs NexCore's start, reload, module, preset, Essentials import and permission commands in a
 * StandInServer and checks the console output, the files and the plugin state. Some tests start a
 * server more than once in the same temp folder, so the files written by one start are read by the
 * next. The field server holds the latest instance, and stop closes it after each test when it is
 * set. edit rewrites a file under plugins/NexCore/configs, but first asserts that the text to
 * replace is there, so a file without it fails the test instead of being left unchanged.
 */
package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The core jobs start, reload, modules, presets, Essentials import and /nexperm, in the stand-in server. */
class CoreJobTest {
    /**
     * Upper bound for every awaitOutput call in this class.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);

    @TempDir
    Path folder;

    private StandInServer server;

    @AfterEach
    void stop() {
        // The field is still null if a test fails before it starts a server.
        if (server != null) {
            server.stop();
        }
    }

    private void edit(String file, String from, String to) throws IOException {
        Path path = folder.resolve("plugins/NexCore/configs").resolve(file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), file + " lacks " + from);
        // replaceFirst reads from as a regular expression and replaces only the first match.
        Files.writeString(path, text.replaceFirst(from, to));
    }

    private void expect(String line, String text) {
        String out = server.run(line);
        assertTrue(out.contains(text), out);
    }

    /**
     * The whole console log of the current server, as one string.
     */
    private String all() {
        return String.join("\n", server.output());
    }

    @Test
    void startWritesConfigsOpensSqliteAndABrokenConfigStopsIt() throws IOException {
        server = StandInServer.start(folder);
        assertTrue(all().contains("NexCore is ready"), all());
        assertTrue(all().contains("Storage: SQLITE") && all().contains("Enabled module: Homes (homes)"), all());
        // Starting the server creates the SQLite file under plugins/NexCore/data.
        assertTrue(Files.isRegularFile(folder.resolve("plugins/NexCore/data/nexcore.db")));
        // The output of stop includes the clean shutdown line.
        expect("stop", "NexCore stopped cleanly");

        // Restarts in the same folder with an invalid storage type: the error names the key and
        // the rejected value, "NexCore is ready" is never printed, and the plugin is left
        // disabled.
        edit("storage.yml", "type: \"sqlite\"", "type: \"flatfile\"");
        server = StandInServer.start(folder);
        assertTrue(all().contains("storage.yml:storage.type must be one of") && all().contains("(got 'flatfile')"), all());
        assertFalse(all().contains("NexCore is ready"));
        // isEnabled is read on the server thread through callSync.
        assertFalse(server.callSync(() -> Bukkit.getPluginManager().getPlugin("NexCore").isEnabled()));
    }

    @Test
    void reloadAppliesGoodFilesAndKeepsTheOldConfigurationOnABadOne() throws IOException {
        server = StandInServer.start(folder);
        // debug set to true on disk takes effect on the next reload.
        edit("config.yml", "debug: false", "debug: true");
        expect("nexcore reload", "NexCore configuration reloaded.");
        expect("nexcore debug", "Debug mode: enabled");

        edit("config.yml", "debug: true", "debug: false");
        // 70000 is above 65535, the largest TCP port, so this reload fails; debug is set back to
        // false on disk as well, yet it stays enabled, which shows that none of the new files was
        // applied.
        edit("storage.yml", "port: 3306", "port: 70000");
        String failed = server.run("nexcore reload");
        assertTrue(failed.contains("Reload failed; the previous configuration stays active."), failed);
        expect("nexcore debug", "Debug mode: enabled");
    }

    @Test
    void moduleOnOffIsAppliedAndSavedToModulesYml() {
        server = StandInServer.start(folder);
        expect("nexcore modules", "Maintenance (maintenance) OFF");
        expect("nexcore module maintenance on", "Module Maintenance enabled.");
        // Turning on a module that is already enabled reports that and changes nothing.
        expect("nexcore module maintenance on", "Module Maintenance is already enabled.");
        expect("nexcore module homes off", "Module Homes disabled.");
        expect("nexcore module foo on", "Unknown module: foo");
        // Without on or off, the usage line is printed.
        expect("nexcore module homes", "Usage: /nexcore module <name> <on|off>");
        server.run("stop");

        // The restart reads the modules.yml saved by the commands above: Maintenance comes up
        // enabled and Homes does not.
        server = StandInServer.start(folder);
        assertTrue(all().contains("Enabled module: Maintenance (maintenance)"), all());
        assertFalse(all().contains("Enabled module: Homes (homes)"));
    }

    @Test
    void presetsPreviewAndApply() {
        server = StandInServer.start(folder);
        // Without apply, the preset only prints a preview.
        expect("nexcore preset lobby", "Preset Lobby: enable ");
        // apply on its own reports safe mode, while the minimal preset below is applied with
        // exact.
        expect("nexcore preset lobby apply", "Preset Lobby applied (safe)");
        expect("nexcore modules", "Holograms (holograms) ON");
        expect("nexcore preset lobby apply", "Preset Lobby is already applied.");
        expect("nexcore preset minimal exact", "Preset Minimal Core applied (exact)");
        String modules = server.run("nexcore modules");
        // After the exact apply, economy is OFF and homes is ON.
        assertTrue(modules.contains("Economy (economy) OFF") && modules.contains("Homes (homes) ON"), modules);
        expect("nexcore preset foo", "Unknown preset: foo");
    }

    @Test
    void essentialsDryRunThenRunImportsEveryCategory() throws IOException {
        server = StandInServer.start(folder);
        // Before any Essentials files exist, the dry-run reports that no data folder was found.
        expect("nexcore migrate essentials dry-run", "No Essentials data folder was found");

        Path essentials = folder.resolve("plugins/Essentials");
        Files.createDirectories(essentials.resolve("userdata"));
        Files.createDirectories(essentials.resolve("warps"));
        Files.createDirectories(folder.resolve("plugins/EssentialsSpawn"));
        // The same location is reused for the home, the warp, the jail and the spawn written
        // below.
        String place = "{world: world, x: 10.5, y: 70.0, z: -3.5}";
        Files.writeString(essentials.resolve("userdata/36532b5e-c442-3dbb-a24c-c7e55d0f979a.yml"), // Alex's offline UUID
                "last-account-name: Alex\nmoney: '1500.5'\nnickname: Ally\nhomes: {base: " + place + "}\n");
        Files.writeString(essentials.resolve("warps/market.yml"), place);
        Files.writeString(essentials.resolve("kits.yml"), "kits: {tools: {delay: 10, items: [stone_pickaxe 1]}}");
        Files.writeString(essentials.resolve("jail.yml"), "jails: {cell: " + place + "}");
        Files.writeString(folder.resolve("plugins/EssentialsSpawn/spawn.yml"), "spawns: {default: " + place + "}");

        server.run("nexcore migrate essentials dry-run");
        // The dry-run counts 8 importable records, the run imports the same 8, and a later dry-run
        // sees all 8 as duplicates.
        server.awaitOutput("Essentials migration (dry-run) finished: 8 imported, 0 duplicates, 0 invalid", WAIT);
        server.run("nexcore migrate essentials run");
        server.awaitOutput("Essentials migration (import) finished: 8 imported, 0 duplicates, 0 invalid", WAIT);
        server.run("nexcore migrate essentials dry-run");
        server.awaitOutput("Essentials migration (dry-run) finished: 0 imported, 8 duplicates", WAIT);

        server.run("nexcore module rules off");
        server.run("join Alex");
        // The stored money of 1500.5 shows as 1,500.50, with grouping and two decimals.
        expect("as Alex /balance", "Your balance: 1,500.50 coins");
        expect("as Alex /realname Ally", "Ally is Alex.");
        server.run("as Alex /homes");
        // The imported home named base appears in Alex's homes GUI.
        expect("show Alex", "RED_BED x1 \"base\"");
    }

    @Test
    void nexpermGroupsNodesAndUserChecksApplyToTheOnlinePlayer() {
        server = StandInServer.start(folder, StandInServer.standInPlugins());
        server.run("nexcore module rules off");
        server.run("join Bob");
        // Bob has no heal permission before the builder group exists.
        expect("as Bob /heal", "[Bob] ✖ UTILITY  You do not have permission to do that.");
        server.run("nexperm group create builder Builder");
        server.awaitOutput("Group builder created.", WAIT);
        server.run("nexperm group parent add builder default");
        server.awaitOutput("Group builder now inherits from default.", WAIT);
        server.run("nexperm group permission set builder nexcore.utilities.heal allow");
        server.awaitOutput("nexcore.utilities.heal set to ALLOW for builder.", WAIT);
        // This test uses three command spellings (nexperm, nexcore user and nexcore perms), and
        // all three change the same permission data.
        server.run("nexcore user Bob group add builder");
        server.awaitOutput("Added Bob to group builder.", WAIT);
        expect("as Bob /heal", "[Bob] ✔ UTILITY  Healed Bob.");
        // Vault lists Bob's groups as builder and default.
        expect("vault permission groups Bob", "Permission NexCore: groups of Bob: [builder, default]");
        // A node added through Vault lets the /feed below succeed.
        expect("vault permission add Bob nexcore.utilities.feed", "Permission NexCore: add nexcore.utilities.feed to Bob: true");
        expect("vault permission has Bob nexcore.utilities.feed", "Permission NexCore: Bob has nexcore.utilities.feed: true");
        expect("as Bob /feed", "[Bob] ✔ UTILITY  Fed Bob.");

        server.run("nexperm user Bob check nexcore.utilities.heal");
        // ALLOW has one source, the grant on the builder group, which is Bob's only source for
        // this node.
        server.awaitOutput("Bob → nexcore.utilities.heal: ALLOW (1 source(s))", WAIT);
        // A user-level DENY then overrides the group's ALLOW, as the next /heal shows.
        server.run("nexcore perms user Bob permission set nexcore.utilities.heal deny");
        server.awaitOutput("nexcore.utilities.heal set to DENY for Bob.", WAIT);
        expect("as Bob /heal", "You do not have permission to do that.");
        expect("nexperm group info nosuch", "Permission error: Unknown group 'nosuch'.");
        // Deleting a group first asks for the word confirm.
        expect("nexperm group delete builder", "Type /nexperm group delete builder confirm to delete group builder.");
        // The search matches part of a node name.
        expect("nexperm search core.help", "nexcore.core.help (NexCore) default true");
    }
}
