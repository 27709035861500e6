/*
 * Plays out rounds with four players: a timeout with nobody inside or a leader who wins on time,
 * the contested modes of the two hills, and progress kept or lost when a holder is replaced. Beta
 * gets a money reward so that a win on time pays out.
 */
package net.beltaza.koth;

import static net.beltaza.koth.Harness.has;
import static net.beltaza.koth.Harness.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RoundsTest extends ServerTest {

    @BeforeEach
    void start() throws Exception {
        // beta pays 5 so a win on time shows its reward
        h = new Harness(dir).file("koths.yml", Harness.HILLS + "    rewards: {money: 5}\n").start();
        h.run("join Steve", "join Alex", "join Bob", "join Carl");
    }

    int progress(String id) {
        // Strips the 7 characters of "[papi] " before parsing the percentage.
        return Integer.parseInt(h.run("papi Steve %skkoth_progress_" + id + "%").get(0).substring(7));
    }

    /**
     * Holds beta for 5 s and leaves; 5 + 54 seconds pass without an end, and the 60th second
     * reaches the one-minute limit.
     */
    List<String> leadThenLeave() {
        h.run("koth start beta", "move Steve world 102 64 102");
        h.pass(5);
        h.run("move Steve world 50 64 50");
        lacks(h.pass(54), "ended without", "wins!");
        return h.pass(1);
    }

    @Test
    void timeoutEndsWithoutWinnerOrGoesToTheLeader() throws Exception {
        List<String> nobody = leadThenLeave();
        has(nobody, "[INFO] [SKKoth] Beta ended without a winner.", "[Steve] &8[&#ffd900KOTH&8] &7Beta &7ended without");
        lacks(nobody, "wins!", "won hill");
        String p = "lang/EN/settings.yml";
        // Switches the timeout rule to hand the hill to the last leader.
        h.file(p, h.read(p).replace("on-timeout: nobody", "on-timeout: leader"));
        h.run("koth reload");
        has(leadThenLeave(), "Steve led Beta when time ran out and wins!", "Steve won hill 'beta' on time.");
        // The reward message arrives one second after the win.
        has(h.pass(1), "[Steve] &8[&#ffd900KOTH&8] &7&aYou received &f$5.00");
        Harness.await(() -> h.run("papi Steve %skkoth_wins%").contains("[papi] 1"));
    }

    @Test
    void contestedPausesAlphaWhileBetaHolderKeepsCapturing() {
        // One player holds each hill for 3 s before a challenger joins each.
        h.run("koth start alpha", "koth start beta", "move Steve world 2 64 2", "move Bob world 102 64 102");
        h.pass(3);
        h.run("move Alex world 3 64 3", "move Carl world 103 64 103");
        has(h.pass(5), "[Steve bossbar] &aAlpha &8| &cContested", "[Carl actionbar] &cContested! &7Clear Beta");
        // Alpha pauses while contested and stays at 20; beta keeps counting for its holder,
        // reaches 70, and captures 5 s later.
        assertEquals(20, progress("alpha"));
        assertEquals(70, progress("beta"));
        has(h.pass(5), "Bob captured Beta!");
    }

    @Test
    void aLostHillDropsItsProgressOnlyWithResetOnLoss() {
        h.run("koth start alpha", "koth start beta", "move Steve world 2 64 2", "move Bob world 102 64 102");
        h.pass(4);
        // The holders leave and new players take both hills.
        h.run("move Steve world 50 64 50", "move Bob world 50 64 50", "move Alex world 2 64 2", "move Carl world 102 64 102");
        h.pass(3);
        has(h.run("papi Steve %skkoth_holder_alpha%", "papi Steve %skkoth_holder_beta%"), "[papi] Alex", "[papi] Carl");
        h.run("move Alex world 50 64 50", "move Carl world 50 64 50", "move Steve world 2 64 2", "move Bob world 102 64 102");
        h.pass(1);
        // Alpha resets its progress on a change of holder; beta (reset-on-loss: false) goes back
        // to its first holder at 30.
        assertEquals(0, progress("alpha"));
        assertEquals(30, progress("beta"));
        has(h.run("papi Steve %skkoth_holder_beta%"), "[papi] Bob");
    }
}
