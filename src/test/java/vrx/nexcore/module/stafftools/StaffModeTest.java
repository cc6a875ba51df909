/*
 * Starts NexCore and turns on the staff-tools module, then gives an op player a known item, game
 * mode and flight setting. It runs /staffmode twice and checks that all three are back as they
 * were.
 */
package vrx.nexcore.module.stafftools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** /staffmode on NexCore started in the stand-in server. */
class StaffModeTest {
    @TempDir
    Path folder;

    @Test
    void leavingStaffModeRestoresInventoryGameModeAndFlight() {
        StandInServer server = StandInServer.start(folder);
        try {
            // The module is switched on from the console before Alice joins.
            server.run("nexcore module staff-tools on");
            server.run("join Alice op");
            Player alice = server.player("Alice");
            // The state is set on the server thread: slot 0 holds 5 diamonds, the game mode is
            // adventure and flight is off.
            server.callSync(() -> {
                alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
                alice.setGameMode(GameMode.ADVENTURE);
                alice.setAllowFlight(false);
                return null;
            });

            server.run("as Alice /staffmode");
            // The first /staffmode enters staff mode and the second leaves it, and leaving is when
            // the saved state must come back.
            server.run("as Alice /staffmode");
            // Read on the server thread; the stack must have the same type and amount as before.
            ItemStack restored = server.callSync(() -> alice.getInventory().getItem(0));
            assertEquals(Material.DIAMOND, restored.getType());
            assertEquals(5, restored.getAmount());
            assertEquals(GameMode.ADVENTURE, server.callSync(alice::getGameMode));
            assertFalse(server.callSync(alice::getAllowFlight));
        } finally {
            server.stop();
        }
    }
}
