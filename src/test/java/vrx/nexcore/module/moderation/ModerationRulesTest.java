package vrx.nexcore.module.moderation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Bans and mutes given with the commands, on NexCore started in the stand-in server. */
class ModerationRulesTest {
    private static final Duration WAIT = Duration.ofSeconds(10);

    @TempDir
    static Path folder;
    private static StandInServer server;

    @BeforeAll
    static void start() {
        server = StandInServer.start(folder);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void bannedPlayerIsRefusedAtLogin() {
        server.run("join Bob");
        server.run("ban Bob griefing");
        server.awaitOutput("Banned Bob", WAIT);

        String login = server.run("join Bob");

        assertTrue(login.contains("[Bob] [refused]") && login.contains("griefing"), login);
        assertNull(server.player("Bob"));
    }

    @Test
    void mutedPlayersChatIsBlockedBeforeTheChatModuleDeliversIt() {
        server.run("join Alice");
        server.run("join Carl");
        server.run("mute Carl spam");
        server.awaitOutput("Muted Carl", WAIT);

        String muted = server.run("as Carl hello everyone");
        String free = server.run("as Alice hello Carl");

        assertFalse(muted.lines().anyMatch(line -> line.startsWith("[Alice]") && line.contains("hello everyone")), muted);
        assertTrue(muted.lines().anyMatch(line -> line.startsWith("[Carl]") && line.contains("spam")), muted);
        assertTrue(free.lines().anyMatch(line -> line.startsWith("[Carl]") && line.contains("hello Carl")), free);
    }
}
