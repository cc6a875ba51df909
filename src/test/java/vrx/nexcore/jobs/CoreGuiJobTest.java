/*
 * Drives /nexcore and its GUIs as the op player Steve and checks the printed text. Before each
 * test a new StandInServer starts in the temp folder with the rules module off and Steve joined,
 * and after each test it is stopped. expect runs one line and asserts that its output contains a
 * text. clicks clicks Steve's open inventory slot by slot and returns "show Steve", so each GUI
 * step reads as a path of slot numbers ending in the screen it reaches.
 */
package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The core jobs an op player drives: /nexcore, doctor and Health Center, Setup Wizard, Config Editor. */
class CoreGuiJobTest {
    @TempDir
    Path folder;

    /**
     * The server for the current test, set in start and stopped in stop.
     */
    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.start(folder);
        server.run("nexcore module rules off");
        server.run("join Steve op");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private void expect(String line, String text) {
        String out = server.run(line);
        assertTrue(out.contains(text), out);
    }

    /**
     * The output of the clicks themselves is discarded; only the output of the final show is
     * returned.
     */
    private String clicks(int... slots) {
        for (int slot : slots) {
            server.run("click Steve " + slot);
        }
        return server.run("show Steve");
    }

    @Test
    void nexcoreHelpVersionStatusAndDebug() {
        server.run("join Bob");
        expect("as Steve /nexcore", "[Steve] ℹ NEXCORE  Type /nexcore help for the command list.");
        expect("as Steve /nexcore help", "[Steve]   • /nexcore doctor");
        expect("as Steve /nexcore version", "NexCore version 1.0.0");
        String status = server.run("as Steve /nexcore status");
        // Both parts must appear in the same status output.
        assertTrue(status.contains("Storage: sqlite") && status.contains("Database: enabled"), status);
        expect("as Steve /nexcore debug", "Debug mode: disabled");
        // Bob joined without op, so status is refused.
        expect("as Bob /nexcore status", "[Bob] ✖ NEXCORE  You do not have permission to do that.");
        expect("as Bob /nexcore foo", "Unknown subcommand. Type /nexcore help.");
    }

    @Test
    void doctorReportsToTheConsoleAndOpensTheHealthCenterForAPlayer() {
        String report = server.run("nexcore doctor");
        assertTrue(report.contains("✔ DOCTOR  ✔ Database: sqlite connected"), report);
        // (?s) lets .* span line breaks, so the summary line may sit anywhere in the multi-line
        // report; the warning count and the score may be any digits.
        assertTrue(report.matches("(?s).*NexCore works with \\d+ warning\\(s\\)\\. Score \\d+\\..*"), report);

        server.run("as Steve /nexcore doctor");
        String center = server.run("show Steve");
        assertTrue(center.contains("open inventory: NexCore Health Center") && center.contains("Health score: "), center);
        // Slot 19 of the Health Center leads to the Database page.
        assertTrue(clicks(19).contains("open inventory: Health Center » Database"));
        server.run("click Steve 49");
        // After the click on 49, slot 31 prints the database check line to Steve.
        expect("click Steve 31", "[Steve] ✔ DOCTOR  ✔ Database: sqlite connected");
        server.run("join Bob");
        expect("as Bob /nexcore doctor", "[Bob] ✖ NEXCORE  You do not have permission to do that.");
    }

    @Test
    void setupWizardAppliesTheChosenPresetToModulesYml() {
        server.run("as Steve /nexcore setup");
        // Six clicks from the first wizard page reach the Review page with Lobby chosen.
        String review = clicks(12, 26, 45, 53, 26, 26);
        assertTrue(review.contains("open inventory: Setup » Review") && review.contains("Lobby"), review);
        // Slot 22 on Review applies the preset; afterwards holograms is on and homes is off.
        String applied = server.run("click Steve 22");
        assertTrue(applied.contains("[Steve] ✔ SETUP  Setup applied:"), applied);
        String modules = server.run("nexcore modules");
        assertTrue(modules.contains("Holograms (holograms) ON") && modules.contains("Homes (homes) OFF"), modules);

        server.run("as Steve /nexcore setup");
        // A second pass reaches Review in four clicks, and slot 26 on Review then cancels without
        // changes.
        assertTrue(clicks(26, 53, 26, 26).contains("open inventory: Setup » Review"));
        expect("click Steve 26", "Setup cancelled; nothing was changed.");
    }

    @Test
    void configEditorAppliesTheDraftTransactionally() throws Exception {
        server.run("as Steve /nexcore config");
        // Five clicks reach the homes default-limit setting, whose draft shows 4.
        String homes = clicks(10, 14, 49, 11, 0);
        assertTrue(homes.contains("Current draft: 4 | Path: modules.homes.default-limit"), homes);
        // Slot 53 shows 2 pending changes, and slot 13 applies both; one of them enables the
        // Maintenance module.
        assertTrue(clicks(53).contains("Pending changes: 2"));
        String applied = server.run("click Steve 13");
        assertTrue(applied.contains("Enabled module: Maintenance (maintenance)"), applied);
        assertTrue(applied.contains("[Steve] ✔ NEXCORE  Applied 2 configuration change(s)."), applied);

        server.run("as Steve /nexcore config");
        assertTrue(clicks(11).contains("Current draft: 4 | Path: modules.homes.default-limit"));
        // A second session stages one change, and after it is applied modules.yml holds
        // economy-cost: 20.
        clicks(49, 12, 7, 7, 53);
        expect("click Steve 13", "Applied 1 configuration change(s).");
        Path modules = folder.resolve("plugins/NexCore/configs/modules.yml");
        assertTrue(Files.readString(modules).contains("economy-cost: 20\n"));
        // Writes 2000 straight into the file and reloads, so the editor's next draft must come
        // from the reloaded file.
        Files.writeString(modules, Files.readString(modules).replace("default-limit: 4", "default-limit: 2000"));
        server.run("nexcore reload");
        server.run("as Steve /nexcore config");
        assertTrue(clicks(11).contains("Current draft: 2000 | Path: modules.homes.default-limit"));
    }
}
