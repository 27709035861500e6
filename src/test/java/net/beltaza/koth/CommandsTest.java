/*
 * Runs the koth list, info, start and stop commands from the console and as a player. It uses the
 * hills in Harness.HILLS plus gamma, which lies in a nether world and has only a money reward.
 */
package net.beltaza.koth;

import static net.beltaza.koth.Harness.has;
import static net.beltaza.koth.Harness.lacks;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTest {

    @BeforeEach
    void start() throws Exception {
        // gamma's world is nether, so starting it is refused with "World nether is not loaded."
        h = new Harness(dir).file("koths.yml", Harness.HILLS + """
                  gamma:
                    world: nether
                    pos1: "0 0 0"
                    pos2: "1 1 1"
                    rewards: {money: 1}
                """).start();
    }

    @Test
    void listAndInfoShowIdleAndRunningHills() {
        // Zone bounds are inclusive: x 0 to 4 gives 5, y 64 to 67 gives 4, hence 5x4x5.
        has(h.run("koth list", "koth info alpha"), "Hills: 3 | Running: 0", "- Alpha (alpha) idle | next: never",
                "No hill is scheduled.", "--- Alpha (alpha) ---", "Zone: world 0 64 0 to 4 67 4 (5x4x5)",
                "Capture: 10s | At most: 1m 0s", "State: idle | Next: never | Last winner: none",
                "Schedule: manual only", "[KOTH] Rewards:", "[KOTH] - 20 pearls");
        // A hill without rewards shows no Rewards line at all.
        lacks(h.run("koth info beta"), "Rewards");
        // gamma's money-only reward is shown as a surprise instead of being listed.
        has(h.run("koth info gamma"), "Rewards: a surprise");
        // The number argument sets the longest run in minutes, replacing alpha's 1m 0s.
        has(h.run("koth start alpha 2"), "Started Alpha for at most 2m 0s.");
        has(h.run("koth list", "koth info alpha"), "Running: 1", "- Alpha (alpha) empty | holder: nobody | ends in: 2m 0s",
                "State: empty | Holder: nobody (0%) | Ends in: 2m 0s");
    }

    @Test
    void startRefusesWhatItCannotStart() {
        // The refusals come in order: an unknown name lists the known ids, gamma's world is
        // unloaded, 0 and abc are rejected, and a second start of alpha finds it running. Steve
        // lacks permission, and a bare koth prints the help.
        List<String> out = h.run("koth start nosuch", "koth start gamma", "koth start alpha 0", "koth start alpha abc",
                "koth start alpha", "koth start alpha", "join Steve", "as Steve koth start beta", "koth");
        has(out, "No hill named nosuch. Known: alpha, beta, gamma", "World nether is not loaded.",
                "'0' is not a valid number.", "'abc' is not a valid number.", "Started Alpha for at most 1m 0s.",
                "Alpha is already running.", "[Steve] &8[&#ffd900KOTH&8] &7&cYou do not have permission.",
                "[console] [KOTH] /koth list, /koth info <hill>", "Admin: /koth start", "Setup: /koth wand");
        // Neither refused start may report success.
        lacks(out, "'gamma' started", "'beta' started");
    }

    @Test
    void stopEndsOneOrAllRunningHills() {
        // Stopping one hill also logs that it was stopped.
        has(h.run("koth start alpha", "koth stop alpha"), "Stopped 1 hills.", "[INFO] [SKKoth] Alpha was stopped.");
        has(h.run("koth stop"), "No hill was running.");
        // stop all counts both running hills, so a later stop of beta finds it no longer running.
        has(h.run("koth start alpha", "koth start beta", "koth stop all"), "Stopped 2 hills.");
        has(h.run("koth stop beta"), "Beta is not running.");
    }
}
