package vrx.nexcore.hook.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** NexCore started beside a Vault plug-in answers Vault economy calls from its EconomyService. */
class VaultEconomyAdapterTest {
    @TempDir
    Path folder;

    @Test
    void depositSucceedsAndOverdraftIsRefusedThroughTheRegisteredProvider() throws Exception {
        Path vault = Files.createDirectories(folder.resolve("vault"));
        Files.writeString(vault.resolve("plugin.yml"), "name: Vault\nversion: test\nmain: " + FakeVault.class.getName() + "\n");
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        StandInServer server;
        try (URLClassLoader loader = new URLClassLoader(new URL[] {vault.toUri().toURL()}, previous)) {
            thread.setContextClassLoader(loader);
            server = StandInServer.start(folder.resolve("server"));
        } finally {
            thread.setContextClassLoader(previous);
        }
        try {
            server.run("join Alice");
            Economy economy = Bukkit.getServicesManager().load(Economy.class);
            assertNotNull(economy);
            Player alice = server.player("Alice");
            EconomyResponse deposit = server.callSync(() -> economy.depositPlayer(alice, 25));
            EconomyResponse overdraft = server.callSync(() -> economy.withdrawPlayer(alice, 1_000_000));
            assertTrue(deposit.transactionSuccess());
            assertEquals(125D, deposit.balance);
            assertFalse(overdraft.transactionSuccess());
            assertEquals(125D, server.callSync(() -> economy.getBalance(alice)));
        } finally {
            server.stop();
        }
    }

    /** The Vault plug-in as the server sees it. */
    public static final class FakeVault extends JavaPlugin {
    }
}
