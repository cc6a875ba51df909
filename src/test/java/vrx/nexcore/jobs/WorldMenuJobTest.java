package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import vrx.nexcore.api.MenuProvider;

/** Holograms, motd and menus, played in the stand-in server. */
class WorldMenuJobTest {
    @TempDir
    Path folder;

    @Test
    void hologramsAreEditedAndShownInRange() throws Exception {
        OneServer.run(folder, server -> {
            server.run("join Alex");
            server.run("move Alex 300 64 300");
            // Steve is never joined in this lambda. The {player} placeholder is filled per viewer:
            // Hello Steve for him, Hello Alex later.
            assertTrue(server.run("as Steve /hologram create lobby &aHello {player}").contains("Hologram lobby created."));
            server.run("as Steve /hologram edit lobby addline Second");
            server.run("as Steve /hologram edit lobby addline Third");
            server.run("as Steve /hologram edit lobby line 2 Middle");
            assertTrue(server.run("as Steve /hologram edit lobby line 9 x").contains("Line must be between 1 and 3."));
            assertTrue(server.run("as Steve /hologram edit lobby interval abc").contains("Hologram error: /hologram edit interval has invalid duration 'abc'."));
            server.run("as Steve /hologram edit lobby removeline 3");
            assertTrue(server.run("as Steve /hologram edit lobby interval 2s").contains("Hologram lobby updated."));
            server.run("wait 30");
            assertEquals(List.of("Hello Steve", "Middle"), texts(server, "Steve"));
            // Alex stands at 300 64 300 and gets no hologram lines. After the hologram moves to 20
            // 64 20, he sees them from 25 64 25.
            assertEquals(List.of(), texts(server, "Alex"));

            server.run("move Steve 20 64 20");
            assertTrue(server.run("as Steve /hologram move lobby").contains("Hologram lobby moved to your position."));
            assertTrue(server.run("as Steve /hologram reload").contains("Holograms reloaded."));
            server.run("move Alex 25 64 25");
            server.run("wait 30");
            assertEquals(List.of("Hello Alex", "Middle"), texts(server, "Alex"));
            // A confirm with no pending request is reported as expired. The plain delete arms the
            // request, and the next confirm deletes.
            assertTrue(server.run("as Steve /hologram delete lobby confirm").contains("confirmation for lobby expired"));
            assertTrue(server.run("as Steve /hologram delete lobby").contains("/hologram delete lobby confirm within"));
            assertTrue(server.run("as Steve /hologram delete lobby confirm").contains("Hologram lobby deleted."));
            server.run("wait 30");
            assertEquals(List.of(), texts(server, "Steve"));
            assertTrue(server.run("as Steve /hologram list").contains("Holograms: <none>"));
        }, "holograms");
    }

    @Test
    void motdFollowsLayoutIconAndMaintenance() throws Exception {
        OneServer.run(folder, server -> {
            Path data = folder.resolve("plugins/NexCore");
            Files.createDirectories(data.resolve("icons"));
            // A 64 by 64 PNG is written into icons so that red can be set as the icon. The ping
            // output then carries its absolute path.
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", data.resolve("icons/red.png").toFile());
            server.run("nexcore module motd on");
            assertTrue(server.run("ping").contains("MOTD: NexCore Server | 1/20 players online"));
            assertTrue(server.run("motd preview").contains("Layout default:"));
            assertTrue(server.run("motd preview nope").contains("MOTD error: Unknown layout: nope"));
            assertTrue(server.run("motd icon set nope").contains("MOTD error: Unknown icon: nope"));
            assertTrue(server.run("motd icon set red").contains("Server icon set to red."));
            assertTrue(server.run("ping").contains("Icon: ServerIcon[" + data.resolve("icons/red.png").toAbsolutePath()));
            Path modules = data.resolve("configs/modules.yml");
            // Ping first reported 1/20. After max-players-override becomes 50 and motd reload
            // runs, both the player count and the MOTD text read 1/50.
            Files.writeString(modules, Files.readString(modules).replace("max-players-override: 0", "max-players-override: 50"));
            assertTrue(server.run("motd reload").contains("MOTD reloaded."));
            assertTrue(server.run("ping").contains("Players: 1/50"));
            assertTrue(server.run("ping").contains("1/50 players online"));
            server.run("nexcore module maintenance on");
            server.run("maintenance on");
            // Once maintenance is on, its MOTD replaces the layout text.
            assertTrue(server.run("ping").contains("MOTD: Maintenance Mode | Please try again later."));
        });
    }

    @Test
    void menusOpenAndRunTheirActions() throws Exception {
        OneServer.run(folder, server -> {
            Path gui = folder.resolve("plugins/NexCore/configs/gui.yml");
            // The text block goes in right after the existing menus: key. With 2 paginated items
            // and the single page slot 0, the more menu has 2 pages: DIAMOND on page 1, and
            // EMERALD on page 2 after the ARROW in slot 7. The vip menu carries a permission
            // condition.
            Files.writeString(gui, Files.readString(gui).replace("    menus:\n", """
                        menus:
                          more:
                            title: "More {page}/{pages}"
                            rows: 1
                            page-slots: [0]
                            items:
                              a: {material: "DIAMOND", paginated: true}
                              b: {material: "EMERALD", paginated: true}
                              next: {material: "ARROW", slots: [7], actions: ["[PAGE] next"]}
                              vip: {material: "NETHER_STAR", slots: [8], actions: ["[OPEN] vip"]}
                          vip: {rows: 1, conditions: {permissions: ["nexcore.rank.vip"]}, items: {star: {slots: [0]}}}
                    """));
            server.run("nexcore reload");
            server.run("join Alex");
            server.run("as Alex /menu");
            assertTrue(server.run("show Alex").contains("open inventory: Server Menu (27 slots)"));
            // In the default Server Menu, slot 16 sends a chat line with placeholders filled, slot
            // 12 opens the homes inventory, and slot 22 closes the menu.
            assertTrue(server.run("click Alex 16").contains("[Alex] Hello Alex, you are in world."));
            server.run("click Alex 12");
            assertTrue(server.run("show Alex").contains("open inventory: Homes of Alex"));
            server.run("as Alex /menu");
            server.run("click Alex 22");
            assertTrue(server.run("show Alex").contains("open inventory: none"));

            // The more menu is opened through the MenuProvider service on the server thread, and
            // open must return true.
            assertTrue(server.callSync(() -> Bukkit.getServicesManager().load(MenuProvider.class).open(server.player("Alex"), "more")));
            String first = server.run("show Alex");
            assertTrue(first.contains("More 1/2") && first.contains("0: DIAMOND"), first);
            server.run("click Alex 7");
            String second = server.run("show Alex");
            assertTrue(second.contains("More 2/2") && second.contains("0: EMERALD"), second);
            // Alex's click on vip in slot 8 is refused, and the view stays at 2/2.
            assertTrue(server.run("click Alex 8").contains("You cannot use this right now."));
            assertTrue(server.run("show Alex").contains("More 2/2"));
        }, "menus", "custom-commands");
    }

    /** The hologram texts "show" prints for the player. */
    private static List<String> texts(StandInServer server, String viewer) {
        // substring(12) drops the 12-character prefix (two spaces, hologram: and a space), leaving
        // only the text.
        return server.run("show " + viewer).lines().filter(line -> line.startsWith("  hologram: ")).map(line -> line.substring(12)).toList();
    }
}
