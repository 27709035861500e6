/*
 * Runs whole server starts: a first start into an empty folder, and a stop followed by a restart
 * that must remember the last winner and the win count.
 */
package net.beltaza.koth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTest {

    @Test
    void aFirstStartWritesTheDefaultFilesAndReportsReadyThenEnabled() throws Exception {
        h = new Harness(dir).start();
        for (String file : List.of("config.yml", "lang/EN/settings.yml", "lang/EN/menu-koths.yml", "koths.yml")) {
            assertTrue(new File(dir, "plugins/SKKoth/" + file).isFile(), file);
        }
        // Keeps only the plugin's own lines, which must be exactly ready then enabled, in that
        // order.
        List<String> log = h.all().stream().filter(line -> line.contains("[SKKoth] SKKoth ")).toList();
        assertEquals(2, log.size(), log::toString);
        assertTrue(log.get(0).contains("SKKoth ready - 1 hill(s)") && log.get(1).matches(".*SKKoth v.+ is enabled\\."),
                log::toString);
    }

    @Test
    void theDisableSavesWinnerAndWinsForTheNextStart() throws Exception {
        h = new Harness(dir).file("koths.yml", Harness.HILLS).start();
        // Twelve seconds on alpha is enough for its 10 second capture, so the player wins.
        h.run("join Steve", "koth start alpha", "move Steve world 2 64 2");
        h.pass(12);
        // the server cancels what a plugin leaves behind, so the plugin's own disable is asked first
        h.plugin.onDisable();
        // After onDisable, no scheduled task is left for the server to cancel.
        assertEquals(0, h.server.pendingTasks(h.plugin));
        h.stop();
        assertTrue(h.read("data/koth-state.yml").contains("alpha: Steve"));
        assertTrue(h.read("data/storage.yml").contains("wins: '1'"));
        // Starting again on the same folder reads the saved state back.
        h.start();
        Harness.has(h.run("koth info alpha", "join Steve", "papi Steve %skkoth_last_winner%"),
                "Last winner: Steve", "[papi] Steve");
        // The win count arrives from a background read, so it is polled.
        Harness.await(() -> h.run("papi Steve %skkoth_wins%").contains("[papi] 1"));
    }
}
