/*
 * Plays one full capture of alpha by a player on team red whose inventory is nearly full. It
 * checks every reward message, the overflow drops and that no raw token remains. After the player
 * quits and rejoins, it checks the win placeholders and the balance.
 */
package net.beltaza.koth;

import static net.beltaza.koth.Harness.has;
import static net.beltaza.koth.Harness.lacks;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CaptureTest extends ServerTest {

    @BeforeEach
    void start() throws Exception {
        h = new Harness(dir).file("koths.yml", Harness.HILLS).start();
    }

    @Test
    void aWonCapturePaysEverythingAndCountsTheWin() throws Exception {
        h.run("join Steve", "team Steve red Red", "koth start alpha", "move Steve world 2 64 2");
        // 35 of the 36 slots full: one stack of 16 pearls fits, 4 pearls and the trophy drop
        h.server.player("Steve").getInventory().addItem(new ItemStack(Material.STONE, 35 * 64));
        List<String> won = h.pass(12);
        // Of 20 pearls, 16 fit in the one free slot; the other 4 and the trophy drop, which makes
        // the "5 items did not fit" line.
        has(won, "Steve (Red) is capturing Alpha!", "[Steve] &8[&#ffd900KOTH&8] &7&6Steve &7(&6Red&7) captured &aAlpha",
                "[Steve title] &6Steve", "You received &f$12.50", "You received: &f20x Ender Pearl, 1x Trophy",
                "Reward: &f&b20 pearls", "[say] [CONSOLE] Steve took Alpha", "Team red now has 10 points.",
                "[Steve sound] ui.toast.challenge_complete", "[world] dropped 4x ENDER_PEARL",
                "[world] dropped 1x NETHER_STAR", "&e5 &7items did not fit");
        // No line may keep an unfilled token.
        lacks(won, "%player%", "%koth%", "%plain%");
        h.run("quit Steve");
        h.run("join Steve");
        // Checking after the quit and rejoin ties the win count and last winner to state that
        // outlives the session.
        Harness.await(() -> h.run("papi Steve %skkoth_wins%").contains("[papi] 1"));
        has(h.run("papi Steve %skkoth_last_winner_alpha%"), "[papi] Steve");
        // The balance equals the money reward shown above, with two decimals.
        has(h.run("balance Steve"), "Steve has 12.50");
    }
}
