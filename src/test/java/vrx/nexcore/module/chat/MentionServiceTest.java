package vrx.nexcore.module.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.nexcore.module.FakeHost;

class MentionServiceTest {
    @TempDir
    Path folder;

    @Test
    void namedOnlinePlayersAreFoundAsWholeWordsOnce() throws Exception {
        try (FakeHost host = new FakeHost(folder)) {
            Player alice = host.player("Alice", 0, 0, permission -> true);
            Player bob = host.player("Bob", 0, 0, permission -> true);
            host.player("Carl", 0, 0, permission -> true);
            MentionService mentions = new MentionService(host.plugin, ChatSettings.load(host.configs));

            assertEquals(List.of(alice, bob), mentions.findMentions("hey @alice, BOB! and alice again, not bobby or carlos@x"));
        }
    }
}
