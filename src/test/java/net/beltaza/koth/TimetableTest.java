/*
 * Checks scheduled hill starts. hills() builds a koths.yml in which each id gets an upper-case
 * name, the same box in world and a UTC schedule made from the given fragment. Each test then
 * advances the harness one pass at a time and matches the logged lines. By the numbers below, a
 * pass is one second.
 */
package net.beltaza.koth;

import static net.beltaza.koth.Harness.has;
import static net.beltaza.koth.Harness.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TimetableTest extends ServerTest {

    /**
     * Arguments alternate between id and schedule fragment, so an odd count fails on the missing
     * last fragment.
     */
    static String hills(String... idAndSchedule) {
        StringBuilder yml = new StringBuilder("koths:\n");
        for (int i = 0; i < idAndSchedule.length; i += 2) {
            yml.append("  ").append(idAndSchedule[i]).append(": {name: ").append(idAndSchedule[i].toUpperCase())
                    .append(", world: world, pos1: \"0 64 0\", pos2: \"4 67 4\", schedule: {timezone: UTC, ")
                    .append(idAndSchedule[i + 1]).append("}}\n");
        }
        return yml.toString();
    }

    @Test
    void hillsStartByIntervalDayAndTimeWithWarningsAndMinPlayers() throws Exception {
        // By these numbers the clock starts at 12:00 UTC on a Monday. few is skipped at 12:01
        // because only one player is online, ivl fires at 120 s, wrn warns at 12:03 and starts at
        // 12:04, and mon starts at 12:05.
        h = new Harness(dir).file("koths.yml", hills("ivl", "every-minutes: 2, min-players: 0",
                "mon", "times: [\"12:05\"], days: [MONDAY]", "tue", "times: [\"12:05\"], days: [TUESDAY]",
                "few", "times: [\"12:01\"], min-players: 2", "wrn", "times: [\"12:04\"], warn-minutes: [1]")).start();
        h.run("join Steve");
        List<String> early = h.pass(119);
        has(early, "Scheduled hill 'few' skipped: 1 player(s) online, 2 needed.");
        lacks(early, "Scheduled hill 'ivl'", "FEW has started", "WRN starts in");
        List<String> atTwo = h.pass(1);
        has(atTwo, "Scheduled hill 'ivl' starts now.", "[Steve] &8[&#ffd900KOTH&8] &7IVL &7has started!");
        // 179 s have passed, one second short of the 12:03 warning.
        lacks(h.pass(59), "WRN starts in");
        has(h.pass(1), "[Steve] &8[&#ffd900KOTH&8] &7WRN &7starts in &f1m 0s");
        has(h.pass(60), "Scheduled hill 'wrn' starts now.");
        // The warning is sent only once over the whole run.
        assertEquals(1, h.all().stream().filter(l -> l.startsWith("[Steve]") && l.contains("WRN &7starts in")).count());
        List<String> five = h.pass(60);
        has(five, "Scheduled hill 'mon' starts now.", "MON &7has started!");
        lacks(five, "'tue'", "TUE &7has started");
        // tue's next start is Tuesday 12:05, exactly one day after the current time.
        has(h.run("koth list"), "TUE (tue) idle | next: 1d 0h");
    }

    @Test
    void intervalKeepsItsNextStartAcrossARestart() throws Exception {
        h = new Harness(dir).file("koths.yml", hills("ivl", "every-minutes: 10")).start();
        // After 240 s of a ten-minute interval, 360 s remain until the next start. After the
        // restart, the count resumes from that point instead of starting a fresh ten minutes.
        h.pass(240);
        h.stop();
        h.start();
        lacks(h.pass(359), "Scheduled hill 'ivl'");
        has(h.pass(1), "Scheduled hill 'ivl' starts now.", "IVL has started!");
    }
}
