package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Homes, warps, spawn, teleportation, rtp and time-weather, played in the stand-in server. */
class TravelJobTest {
    @TempDir
    Path folder;
    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.start(folder);
        server.run("nexcore module rules off");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private void ask(String line, String reply) {
        server.run(line);
        server.awaitOutput(reply, Duration.ofSeconds(10));
    }

    private Location at(String player) {
        // callSync reads the location on the server thread, so positions reflect moves the server
        // has already processed.
        return server.callSync(() -> server.player(player).getLocation());
    }

    @Test
    void homes() {
        server.run("join Alex");
        server.run("join Steve op");
        ask("as Alex /sethome a", "Home a set.");
        server.run("move Alex 10 64 10");
        ask("as Alex /sethome b", "Home b set.");
        ask("as Alex /sethome c", "Home c set.");
        // Homes a, b and c fill the limit of 3, so d is refused.
        ask("as Alex /sethome d", "You have reached your home limit of 3.");
        server.run("move Alex 50 64 50");
        ask("as Alex /home a", "Teleporting to a in 3s. Do not move.");
        // Moving from x 50 to 51 during the 3s warm-up cancels it, so after the wait Alex is still
        // at x 51.
        assertTrue(server.run("move Alex 51 64 50").contains("Teleport cancelled because you moved."));
        server.run("wait 70");
        assertEquals(51, at("Alex").getX());
        server.run("as Alex /homes");
        // b sits in slot 1 of the homes GUI, so slot 0 is a. Clicking it goes to the join
        // position, whose block centre is x 0.5.
        assertTrue(server.run("show Alex").contains("1: RED_BED x1 \"b\""));
        ask("click Alex 0", "Teleporting to a in 3s.");
        server.run("wait 70");
        assertEquals(0.5, at("Alex").getX());
        // Steve reaches another player's home with owner:name with no warm-up wait, and lands at x
        // 10.5, the centre of the block at 10 where b was set.
        ask("as Steve /home Alex:b", "Teleported to home b.");
        assertEquals(10.5, at("Steve").getX());
        ask("as Alex /delhome a", "Home a deleted.");
        ask("as Alex /home a", "Home a does not exist.");
    }

    @Test
    void warps() throws Exception {
        server.run("join Alex");
        server.run("join Steve op");
        server.run("move Steve 20 64 30");
        ask("as Steve /setwarp shop", "Warp shop set.");
        server.run("as Alex /warps");
        server.run("click Alex 0");
        // The first click on slot 0 is followed by the shop pearl being listed at slot 0, and the
        // second click on that slot starts the warp.
        assertTrue(server.run("show Alex").contains("0: ENDER_PEARL x1 \"shop\""));
        ask("click Alex 0", "Teleporting to shop in 3s.");
        server.run("wait 70");
        assertEquals(20.5, at("Alex").getX());

        Path modules = folder.resolve("plugins/NexCore/configs/modules.yml");
        // This turns warp economy costs on; if the replace misses the exact default text, the cost
        // checks below fail.
        Files.writeString(modules, Files.readString(modules).replace("economy-costs:\n      enabled: false", "economy-costs:\n      enabled: true"));
        server.run("nexcore reload");
        server.run("as Steve /warpadmin");
        server.run("click Steve 0");
        server.run("click Steve 13 shift-left");
        // Shift-left on slot 13 of the admin menu leads to a shop cost of 10.00, read back from
        // the gold ingot's name.
        assertTrue(server.run("show Steve").contains("GOLD_INGOT x1 \"Cost: 10.00\""));
        server.run("move Alex 0 64 0");
        server.run("as Alex /warp shop");
        server.run("wait 70");
        server.awaitOutput("Teleported to warp shop (cost 10", Duration.ofSeconds(10));
        // Alex starts at 100.00, the balance also seen in the rtp test, and the 10 cost leaves
        // 90.00.
        ask("as Alex /balance", "Your balance: 90.00");

        server.run("click Steve 12");
        // After slot 12 is clicked in the admin menu, Alex is refused access to the warp.
        ask("as Alex /warp shop", "You do not have access to this warp.");
        ask("as Steve /delwarp shop", "Warp shop deleted.");
    }

    @Test
    void spawn() {
        server.run("join Steve op");
        server.run("join Bob");
        ask("as Bob /spawn", "No spawn has been set.");
        server.run("move Steve 40 64 40");
        ask("as Steve /setspawn", "Spawn set for scope global.");
        ask("as Bob /spawn", "Teleporting to spawn in 3s...");
        server.run("wait 70");
        // Spawn was set at block 40, so x is 40.5. A later join and a respawn after kill both land
        // there too.
        assertEquals(40.5, at("Bob").getX());
        server.run("join Alex");
        assertEquals(40.5, at("Alex").getX());
        server.run("move Bob 5 64 5");
        server.run("kill Bob");
        assertEquals(40.5, at("Bob").getX());
    }

    @Test
    void teleportation() {
        for (String name : new String[] {"Alex", "Bob", "Cid", "Dan", "Eve"}) {
            server.run("join " + name);
        }
        server.run("move Bob 30 64 30");
        ask("as Cid /tptoggle", "Teleport requests disabled.");
        ask("as Alex /tpa Cid", "Cid does not accept teleport requests.");
        ask("as Cid /tptoggle", "Teleport requests enabled.");
        ask("as Alex /tpa Bob", "Teleport request sent to Bob.");
        ask("as Bob /tpdeny", "You denied the teleport request of Alex.");
        server.awaitOutput("[Alex] ✖ TELEPORT  Bob denied your teleport request.", Duration.ofSeconds(10));
        ask("as Cid /tpa Bob", "Teleport request sent to Bob.");
        ask("as Cid /tpacancel", "Cancelled 1 teleport request(s).");
        ask("as Bob /tpaccept", "You have no pending teleport request.");
        ask("as Bob /tpahere Cid", "Cid may teleport to you.");
        ask("as Cid /tpaccept", "Teleporting in 3s; don't move.");
        // x 0.9 z 0.1 stays inside the block at 0, 0, so Cid's warm-up is not cancelled and he
        // still ends at Bob's 30.5. Eve moving to x 2 leaves her block and cancels hers.
        server.run("move Cid 0.9 64 0.1");
        ask("as Eve /tpa Bob", "Teleport request sent to Bob.");
        ask("as Bob /tpaccept", "You accepted the teleport request of Eve.");
        assertTrue(server.run("move Eve 2 64 0").contains("[Eve] ✖ TELEPORT  Teleport cancelled because you moved."));
        ask("as Dan /tpa Bob", "Teleport request sent to Bob.");
        ask("as Bob /tpaccept", "You accepted the teleport request of Dan.");
        server.run("wait 70");
        assertEquals(30.5, at("Cid").getX());
        assertEquals(30.5, at("Dan").getX());
        assertEquals(2, at("Eve").getX());
        // Dan's first /back comes too soon after his teleport and is refused; after wait 100 it
        // runs and takes him back to 0.5.
        ask("as Dan /back", "before teleporting again.");
        server.run("wait 100");
        ask("as Dan /back", "Teleporting in 3s; don't move.");
        server.run("wait 70");
        assertEquals(0.5, at("Dan").getX());
        // Alex never moved because Bob denied his request, so he stays at 0.5.
        assertEquals(0.5, at("Alex").getX());
    }

    @Test
    void rtp() throws Exception {
        Path modules = folder.resolve("plugins/NexCore/configs/modules.yml");
        // This sets an rtp cost of 25, so the balance falls from 100.00 to 75.00 after one /rtp.
        Files.writeString(modules, Files.readString(modules).replace("economy-enabled: false\n    economy-cost: 0.0", "economy-enabled: true\n    economy-cost: 25"));
        server.run("nexcore reload");
        server.run("join Alex");
        ask("as Alex /balance", "Your balance: 100.00");
        ask("as Alex /rtp", "(cost 25.00)");
        ask("as Alex /balance", "Your balance: 75.00");
        Location landed = at("Alex");
        // The distance is measured on the x-z plane from the block centre 0.5, 0.5 and must lie
        // between 499 and 5001. The landing must be at y 64 with grass at y 63.
        double distance = Math.hypot(landed.getX() - 0.5, landed.getZ() - 0.5);
        assertTrue(distance >= 499 && distance <= 5001, "distance " + distance);
        assertEquals(64, landed.getY());
        assertEquals(Material.GRASS_BLOCK, server.callSync(() -> landed.getWorld().getBlockAt(landed.getBlockX(), 63, landed.getBlockZ()).getType()));
        // A second /rtp hits the cooldown, and Alex's x stays unchanged.
        ask("as Alex /rtp", "before using random teleport again.");
        assertEquals(landed.getX(), at("Alex").getX());
        ask("as Alex /rtp zzz", "Unknown world or player: zzz");
    }

    @Test
    void timeWeather() {
        server.run("join Steve op");
        World world = server.getWorld("world");
        ask("as Steve /night", "Time in world set to night.");
        // Night, noon and day are checked by getTime minus 13000, 6000 and 1000 being under 100,
        // which allows for ticks that pass after the command.
        assertTrue(world.getTime() - 13000 < 100);
        ask("as Steve /time noon", "Time in world set to noon.");
        assertTrue(world.getTime() - 6000 < 100);
        ask("as Steve /day", "Time in world set to day.");
        assertTrue(world.getTime() - 1000 < 100);
        ask("as Steve /thunder", "Weather in world set to thunder.");
        assertTrue(world.hasStorm() && world.isThundering());
        ask("as Steve /rain", "Weather in world set to rain.");
        assertTrue(world.hasStorm() && !world.isThundering());
        ask("as Steve /sun", "Weather in world set to sun.");
        assertFalse(world.hasStorm());
        ask("as Steve /rain nowhere", "Unknown world: nowhere");
    }
}
