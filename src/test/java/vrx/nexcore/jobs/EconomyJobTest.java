/*
 * Drives NexCore's economy, bank and kit features through a StandInServer by feeding it
 * console-style lines ("as Name /cmd", "click Name slot", "show Name") and matching the printed
 * output. Each test calls start() to get a fresh server rooted in its own temporary folder, and
 * stops it in a finally block so a failed assertion still shuts it down. Replies from database
 * work can arrive later, so most steps go through expect(), which waits for the text instead of
 * reading what run() returns. Within a test the expected balances form one chain, so each number
 * depends on every earlier step.
 */
package vrx.nexcore.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Economy with its Vault provider, banking and kits, played in the stand-in server. */
class EconomyJobTest {
    /**
     * Upper bound for each awaitOutput call; a reply not printed within this time fails the test.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);

    /**
     * JUnit gives each test method a fresh directory, and it is the server root, so configs,
     * database and balances never carry over between tests.
     */
    @TempDir
    Path folder;

    /** Runs a line and waits for its reply (replies may come back from the database executor). */
    private static void expect(StandInServer server, String line, String reply) {
        // The text returned by run is ignored; awaitOutput matches the reply whenever it appears,
        // including replies printed after run has returned.
        server.run(line);
        server.awaitOutput(reply, WAIT);
    }

    /** Starts the server (Vault and PlaceholderAPI installed) with Steve (op) and Alex online and rules acceptance off. */
    private StandInServer start() {
        StandInServer server = StandInServer.start(folder, StandInServer.standInPlugins());
        // Done before any player joins, so both players join with the module already off.
        server.run("nexcore module rules off");
        // Steve joins as an operator for the admin commands below; Alex joins without it and is
        // refused /bankadmin at the end of the bank test.
        server.run("join Steve op");
        server.run("join Alex");
        return server;
    }

    /**
     * Adds up stack sizes over every inventory slot holding the material and skips empty (null)
     * slots; for example, stacks of 2 and 1 diamonds give 3.
     */
    private static int count(Player player, Material material) {
        return Arrays.stream(player.getInventory().getContents()).filter(item -> item != null && item.getType() == material)
                .mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void economyPaysWithTaxAdministersBalancesAndAnswersVault() throws Exception {
        StandInServer server = start();
        try {
            Path modules = folder.resolve("plugins/NexCore/configs/modules.yml");
            // The multiline regex finds the four-space-indented tax block with "enabled: false"
            // and "percent: '0.00'" and rewrites it to true and '10.00'; $1 keeps everything up to
            // "enabled: ". If the bundled layout differs, nothing matches, the file is written
            // back unchanged and the tax assertions below fail.
            Files.writeString(modules, Files.readString(modules)
                    .replaceFirst("(?m)^(    tax:\\n      enabled: )false\\n      percent: '0.00'", "$1true\n      percent: '10.00'"));
            // The edited file only takes effect after this reload.
            server.run("nexcore reload");

            // Both players start at 100; Alex pays 30 plus a 10% tax of 3, leaving 100 - 30 - 3 =
            // 67, while Steve receives the full 30.
            expect(server, "as Alex /pay Steve 30", "to Steve (tax 3.00 coins). Your balance: 67.00 coins");
            server.awaitOutput("[Steve] ℹ ECONOMY  You received 30.00 coins from Alex.", WAIT);
            expect(server, "as Alex /pay Alex 5", "You cannot pay yourself.");
            expect(server, "as Alex /pay Steve 5000", "Insufficient funds.");
            // Steve has 100 + 30 = 130 and Alex 67, so the ranking is highest first.
            expect(server, "as Alex /baltop", "#1 Steve: 130.00 coins");
            server.awaitOutput("#2 Alex: 67.00 coins", WAIT);

            // 67 + 50 = 117, then the take below gives 117 - 20 = 97.
            expect(server, "as Steve /eco give Alex 50", "Gave 50.00 coins to Alex. New balance: 117.00 coins");
            expect(server, "as Steve /eco take Alex 20", "Took 20.00 coins from Alex. New balance: 97.00 coins");
            expect(server, "as Steve /eco set Steve 999", "Set the balance of Steve to 999.00 coins");
            // The first reset only prompts and leaves the balance alone; the confirmed one
            // restores the 100 starting balance.
            expect(server, "as Steve /eco reset Alex", "Run /eco reset Alex confirm to go ahead.");
            expect(server, "as Steve /eco reset Alex confirm", "Reset the balance of Alex to 100.00 coins");
            // The admin give is still listed after the reset.
            expect(server, "as Alex /moneyhistory", "ADMIN_GIVE 50.00 coins - /eco give by Steve");
            server.run("as Steve /economyadmin");
            String gui = server.run("show Steve");
            // The admin GUI shows the reloaded 10% rate with a flat part of 0.00.
            assertTrue(gui.contains("open inventory: Economy Admin") && gui.contains("Vault provider: enabled")
                    && gui.contains("Tax: 10% + 0.00 coins"), gui);

            // These lines go through the Vault provider: after the reset Alex has 100, so 100 + 25
            // = 125. The 1000 withdrawal fails and leaves 125, and the 5 withdrawal leaves 120,
            // which /balance then reports, so Vault and the plugin read the same balance.
            expect(server, "vault economy deposit Alex 25", "Economy NexCore: SUCCESS, amount 25.0, balance 125.0");
            expect(server, "vault economy withdraw Alex 1000", "Economy NexCore: FAILURE, amount 1000.0, balance 125.0, error Insufficient funds.");
            expect(server, "vault economy withdraw Alex 5", "Economy NexCore: SUCCESS, amount 5.0, balance 120.0");
            expect(server, "as Alex /balance", "Your balance: 120.00 coins");
        } finally {
            server.stop();
        }
    }

    @Test
    void bankMovesMoneyByCommandAndGuiAndAdminsChangeIt() {
        StandInServer server = start();
        try {
            // Alex starts with 100 in the wallet: depositing 40 leaves bank 40 and wallet 60, and
            // withdrawing 10 below gives bank 30 and wallet 70.
            expect(server, "as Alex /bank deposit 40", "Bank: 40.00 coins, wallet: 60.00 coins.");
            // The overdraft is refused and both balances stay as they were, which the numbers on
            // the next line confirm.
            expect(server, "as Alex /bank withdraw 500", "Insufficient bank balance.");
            expect(server, "as Alex /bank withdraw 10", "Bank: 30.00 coins, wallet: 70.00 coins.");
            // A bank-to-bank transfer with no fee in this fresh configuration: 30 - 5 = 25.
            expect(server, "as Alex /bank transfer Steve 5", "Sent 5.00 coins to Steve (fee 0.00 coins). Bank: 25.00 coins.");
            server.awaitOutput("[Steve] ✔ BANK  Alex sent 5.00 coins to your bank account.", WAIT);
            expect(server, "as Alex /bank history", "DEPOSIT 40.00 coins (BANK_DEPOSIT) balance 40.00 coins");
            // Paid from the wallet with tax off in this folder: 70 - 10 = 60.
            expect(server, "as Alex /pay Steve 10", "Your balance: 60.00 coins");

            server.run("as Alex /bank");
            // Gives the GUI time to open before its contents are shown.
            server.waitTicks(10);
            String gui = server.run("show Alex");
            assertTrue(gui.contains("open inventory: Bank - Alex") && gui.contains("Wallet: 60.00 coins | Bank: 25.00 coins"), gui);
            // Slot 29 moves the whole wallet: bank 25 + 60 = 85, wallet 0.
            expect(server, "click Alex 29", "Bank: 85.00 coins, wallet: 0.00 coins.");

            server.run("as Steve /bankadmin Alex");
            server.waitTicks(10);
            // In Steve's admin view of Alex's bank, slot 29 raises the bank balance from 85 to
            // 185.
            expect(server, "click Steve 29", "Bank balance of Alex is now 185.00 coins.");
            expect(server, "as Alex /bankadmin Steve", "[Alex] ✖ NEXCORE  You do not have permission");
        } finally {
            server.stop();
        }
    }

    @Test
    void kitsAreCreatedClaimedOnceEditedGivenOnFirstJoinAndDeleted() {
        StandInServer server = start();
        try {
            Player steve = server.player("Steve");
            // callSync runs on the server thread and gives Steve the 3 diamonds and 5 bread that
            // kit create then copies from his inventory.
            server.callSync(() -> steve.getInventory().addItem(new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.BREAD, 5)));
            expect(server, "as Steve /kit create starter", "Kit starter created from your inventory.");
            Player leaving = server.player("Alex"); // claims and disconnects before the database has answered
            // The claim and the kick happen in one server-thread call, so the player is gone
            // before any database answer; the later successful claim with exactly 3 diamonds shows
            // that the interrupted claim left no cooldown.
            server.callSync(() -> { leaving.performCommand("kit starter"); leaving.kickPlayer("Left"); return null; });
            server.run("join Alex");
            // Fetched again because the earlier Player object belongs to the kicked session.
            Player alex = server.player("Alex");
            expect(server, "as Alex /kit starter", "You received kit starter.");
            assertEquals(3, count(alex, Material.DIAMOND));
            server.run("as Alex /kits");
            server.waitTicks(10);
            assertTrue(server.run("show Alex").contains("0: CHEST x1 \"starter\""));
            // The claim above started the 24-hour cooldown, so clicking the kit only reports the
            // remaining time and the diamond count stays at 3.
            expect(server, "click Alex 0", "You can use this kit again in 23h 59m.");
            assertEquals(3, count(alex, Material.DIAMOND));

            server.run("as Steve /kit edit starter");
            server.waitTicks(10);
            // Slot 47 toggles the first-join setting, as the show check below confirms.
            server.run("click Steve 47");
            server.waitTicks(10);
            assertTrue(server.run("show Steve").contains("\"First join: true\""));
            server.run("click Steve 54");
            server.run("click Steve 10");
            // callSync closes the inventory on the server thread before the count below is taken.
            server.callSync(() -> { steve.closeInventory(); return null; });
            assertEquals(3, count(steve, Material.DIAMOND)); // placed in the editor, closed unsaved: given back
            // An admin give delivers the kit even though Alex's own claim is on cooldown: 3 + 3 =
            // 6 diamonds.
            expect(server, "as Steve /kit give Alex starter", "Gave kit starter to Alex.");
            assertEquals(6, count(alex, Material.DIAMOND));

            // Bob joins for the first time, and with first join set to true he receives the kit's
            // 5 bread; the 20-tick wait allows for the delivery.
            server.run("join Bob");
            server.waitTicks(20);
            assertEquals(5, count(server.player("Bob"), Material.BREAD));

            // As with the economy reset, deleting needs a second call with "confirm".
            expect(server, "as Steve /kit delete starter", "to delete kit starter.");
            expect(server, "as Steve /kit delete starter confirm", "Kit starter deleted.");
            expect(server, "as Alex /kit starter", "Kit starter does not exist.");
        } finally {
            server.stop();
        }
    }
}
