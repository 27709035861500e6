/*
 * Checks that reload re-reads the settings and koths.yml while a hill keeps running, that tab
 * completion follows permissions and running hills, and that placeholders follow a round,
 * including a holder who quits or dies.
 */
package net.beltaza.koth;

import static net.beltaza.koth.Harness.has;
import static net.beltaza.koth.Harness.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReloadTabPapiTest extends ServerTest {

    @BeforeEach
    void start() throws Exception {
        h = new Harness(dir).file("koths.yml", Harness.HILLS).start();
    }

    @Test
    void reloadRereadsBothFilesAndKeepsRunningHills() throws Exception {
        h.run("koth start alpha");
        // The settings file holds only one message; the missing keys come from the defaults.
        h.file("lang/EN/settings.yml", "messages:\n  list-header: \"Now %count% hills\"\n")
                .file("koths.yml", Harness.HILLS.replace("name: Beta", "name: Bravo"));
        has(h.run("koth reload"), "Reloaded: 2 hills");
        // Reload leaves two scheduled tasks, so the running round goes on.
        assertEquals(2, h.server.pendingTasks(h.plugin));
        h.pass(2);
        // Two seconds into alpha's one-minute limit, 58 s remain.
        has(h.run("koth list"), "Now 2 hills", "- Bravo (beta) idle", "- Alpha (alpha) empty | holder: nobody | ends in: 58s");
    }

    @Test
    void tabCompletionFollowsPermissionsAndRunningHills() {
        h.run("join Steve", "join Op op", "koth start beta");
        // A plain player sees only list and info; an operator sees every subcommand.
        List<String> out = h.run("tab Steve koth ", "tab Op koth ", "tab console koth start a", "tab console koth stop ",
                "tab console koth delete alpha ");
        // start offers only idle hills that match the prefix (beta is running); stop offers all
        // plus the running hills.
        assertEquals(List.of("[tab] list, info",
                "[tab] list, info, start, stop, wand, pos1, pos2, create, setzone, delete, tp, reload", "[tab] alpha",
                "[tab] all, beta", "[tab] confirm"), out.stream().filter(line -> line.startsWith("[tab]")).toList());
    }

    @Test
    void placeholdersFollowTheRound() {
        // With nothing running: 0 active, name none, -1 for the next start (no schedule), and
        // empty progress; an unknown placeholder comes back unchanged.
        has(h.run("join Steve", "papi Steve %skkoth_active%|%skkoth_name%|%skkoth_next_seconds%|%skkoth_state_alpha%|"
                + "%skkoth_progress_alpha%|%skkoth_foo%"), "[papi] 0|none|-1|&7idle||%skkoth_foo%");
        h.run("koth start alpha", "move Steve world 2 64 2");
        h.pass(4);
        // After four seconds on alpha's 10 second capture, the progress reads 30.
        has(h.run("papi Steve %skkoth_active%|%skkoth_name%|%skkoth_holder_alpha%|%skkoth_progress_alpha%|"
                + "%skkoth_state_alpha%"), "[papi] 1|&aAlpha|Steve|30|&ebeing captured");
    }

    @Test
    void aPlayerWhoQuitsOrDiesStopsCounting() {
        String papi = "papi Other %skkoth_holder_alpha% %skkoth_state_alpha%";
        h.run("join Steve", "join Other", "koth start alpha", "move Steve world 2 64 2");
        h.pass(3);
        // Quitting hides the bar for the quitter, and no later bar update reaches him.
        has(h.run(papi, "quit Steve"), "[papi] Steve &ebeing captured", "[Steve bossbar] hidden: &aAlpha");
        lacks(h.pass(1), "[Steve bossbar]");
        // After rejoining, the hill is empty again, so quitting dropped him as holder.
        has(h.run(papi, "join Steve", "move Steve world 2 64 2"), "[papi] nobody &7empty");
        h.pass(3);
        // the hill ticks before the next presence check, so only the death event can drop him
        h.server.tick(10);
        h.run("kill Steve");
        h.pass(1);
        has(h.run(papi), "[papi] nobody &7empty");
    }
}
