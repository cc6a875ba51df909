package vrx.nexcore.module.whitelist;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The whitelist module on NexCore started in the stand-in server. */
class WhitelistModuleTest {
    @TempDir
    Path folder;

    @Test
    void joinIsRefusedUntilTheKnownPlayerIsWhitelisted() {
        StandInServer server = StandInServer.start(folder);
        try {
            server.run("join Dave");
            server.run("quit Dave");
            server.run("nexcore module whitelist on");

            String refused = server.run("join Dave");
            assertTrue(refused.contains("[Dave] [refused]"), refused);
            assertNull(server.player("Dave"));

            server.run("whitelist add Dave");
            server.awaitOutput("Added Dave", Duration.ofSeconds(10));
            server.run("join Dave");
            assertNotNull(server.player("Dave"));
        } finally {
            server.stop();
        }
    }
}
