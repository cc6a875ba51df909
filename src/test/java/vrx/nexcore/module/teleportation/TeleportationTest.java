package vrx.nexcore.module.teleportation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.nexcore.module.FakeHost;

class TeleportationTest {
    @TempDir
    Path folder;

    @Test
    void warmupIsCancelledByMovingToAnotherBlock() throws Exception {
        try (FakeHost host = new FakeHost(folder)) {
            TeleportWarmupService warmups = new TeleportWarmupService(host.plugin, host.configs, host.messages);
            Player alice = host.player("Alice", 0, 0, "nexcore.teleportation.cooldown.bypass"::equals);
            Location here = alice.getLocation();
            warmups.begin(alice, new Location(host.world, 100, 64, 100));
            warmups.handleMovement(alice, here, new Location(host.world, here.getX() + 0.3, 64, here.getZ(), 90f, 0f));
            host.runTasks();
            assertEquals(100, alice.getLocation().getBlockX(), "turning within the block keeps the warmup");

            here = alice.getLocation();
            warmups.begin(alice, new Location(host.world, 0, 64, 0));
            warmups.handleMovement(alice, here, here.clone().add(1, 0, 0));
            host.runTasks();
            assertEquals(100, alice.getLocation().getBlockX(), "a step to another block cancels it");
        }
    }

    @Test
    void requestIsDeniedThenAccepted() throws Exception {
        try (FakeHost host = new FakeHost(folder)) {
            TeleportWarmupService warmups = new TeleportWarmupService(host.plugin, host.configs, host.messages);
            TeleportSettingsService settings = new TeleportSettingsService(null);
            TeleportRequestService requests = new TeleportRequestService(host.plugin, host.configs, host.messages, settings, warmups, null);
            TeleportationCommand command = new TeleportationCommand(host.messages, requests, settings, new TeleportHistoryService(), warmups);
            Player alice = host.player("Alice", 0, 0, permission -> true);
            Player bob = host.player("Bob", 50, 0, permission -> true);

            run(command, alice, "tpa", "Bob");
            run(command, bob, "tpdeny");
            run(command, bob, "tpaccept");
            assertEquals(0, alice.getLocation().getBlockX(), "a denied request is gone");

            run(command, alice, "tpa", "Bob");
            run(command, bob, "tpaccept");
            assertEquals(50, alice.getLocation().getBlockX());
        }
    }

    private static void run(TeleportationCommand executor, Player sender, String name, String... args) {
        executor.onCommand(sender, new Command(name) {
            @Override
            public boolean execute(CommandSender commandSender, String label, String[] arguments) {
                return true;
            }
        }, name, args);
    }
}
