package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** One stand-in server with NexCore for all tests of a class, and the steps its job tests share. */
abstract class OneServer {
    static final Duration WAIT = Duration.ofSeconds(10);

    /**
     * Static, so one server and its state serve every test of a subclass; players, modules and
     * records carry over between tests.
     */
    @TempDir
    static Path folder;
    static StandInServer server;

    @BeforeAll
    static void start() {
        // Rules stay on here, unlike run, so joiners go through joinAccepting.
        server = StandInServer.start(folder);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static void has(String output, String line) {
        assertTrue(output.contains(line), () -> "missing '" + line + "' in:\n" + output);
    }

    /** Runs the line and waits for the reply (database replies come later). */
    static void reply(String line, String expected) {
        server.run(line);
        server.awaitOutput(expected, WAIT);
    }

    /** Starts a server in the folder with the rules screen off and the modules on, Steve (op) online, runs the job and stops. */
    static void run(Path folder, Job job, String... modules) throws Exception {
        // This local server shadows the shared one; has and reply still use the shared field.
        StandInServer server = StandInServer.start(folder);
        try {
            server.run("nexcore module rules off");
            for (String module : modules) {
                server.run("nexcore module " + module + " on");
            }
            server.run("join Steve op");
            job.accept(server);
        } finally {
            server.stop();
        }
    }

    interface Job {
        void accept(StandInServer server) throws Exception;
    }

    /** Joins, then reads the three rules pages and accepts, as a new player does. */
    static void joinAccepting(String name, boolean op) {
        server.run("join " + name + (op ? " op" : ""));
        // Gives the rules screen time to open before it is clicked.
        server.run("wait 30");
        // Six clicks in this order across the three pages; the slots have to match the rules
        // screen layout.
        for (String slot : "11 49 13 49 15 51".split(" ")) server.run("click " + name + " " + slot);
    }
}
