/*
 * Checks Schedule.read: out-of-range values are clamped, bad entries are skipped with warnings,
 * and nextTimeOfDay finds the next start. log() and yaml() are static helpers that the other tests
 * also use to catch warnings and to parse YAML text.
 */
package net.beltaza.koth;

import static java.time.DayOfWeek.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ScheduleTest {

    final List<String> warn = new ArrayList<>();

    /**
     * The logger has no parent handlers, so nothing is printed; each record's raw message text
     * goes into out.
     */
    static Logger log(List<String> out) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord r) {
                out.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return log;
    }

    static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(text);
        return y;
    }

    /**
     * Wraps the body under key s so read gets a section and the path prefix s.
     */
    Schedule read(String body) throws Exception {
        return Schedule.read(yaml("s: " + body).getConfigurationSection("s"), "s", log(warn));
    }

    @Test
    void readClampsAndSkipsWithWarnings() throws Exception {
        Schedule s = read("{every-minutes: 0.5, timezone: Mars/Base, times: ['9:15', '25:00'], days: [TU, sonntag, MI, S],"
                + " warn-minutes: [1, '10', 2.5, .nan, -2, '-1', 'NaN', abc]}");
        // 0.5 is raised to the minimum of 1, with a warning.
        assertEquals(1, s.everyMinutes());
        // An unknown zone falls back to the system default.
        assertEquals(ZoneId.systemDefault(), s.zone());
        assertEquals(List.of(LocalTime.of(9, 15)), s.times());
        // German day names are accepted (sonntag, MI), and S is rejected.
        assertEquals(Set.of(TUESDAY, SUNDAY, WEDNESDAY), s.days());
        // Only parseable non-negative finite values are kept, sorted from largest to smallest; NaN
        // and negatives are dropped without a warning, while abc warns.
        assertEquals(List.of(10.0, 2.5, 1.0), s.warnMinutes());
        Harness.has(warn, "every-minutes 0.5 is below", "timezone 'Mars/Base' is unknown", "'25:00' is not HH:mm",
                "'S' is not a day", "'abc' is not a number");
        assertEquals(5, warn.size());
        // A negative every-minutes gives 0.
        assertEquals(0, read("{every-minutes: -3}").everyMinutes());
        // A missing section returns the shared NONE.
        assertSame(Schedule.NONE, Schedule.read(null, "s", log(warn)));
    }

    @Test
    void nextTimeOfDayIsTheEarliestStrictlyLaterStart() throws Exception {
        // mon is a Monday at 12:00 UTC, and h is one hour in milliseconds.
        long mon = 1767614400000L, h = 3_600_000L;
        Schedule s = read("{timezone: UTC, times: ['13:00', '09:00']}");
        // The next start is 13:00 today, one hour ahead.
        assertEquals(mon + h, s.nextTimeOfDay(mon));
        // From 13:00 the search is strictly later, so the next start is 09:00 tomorrow, 21 h
        // ahead.
        assertEquals(mon + 21 * h, s.nextTimeOfDay(mon + h));
        // With only Monday allowed, the next start is 09:00 on the following Monday: 7 × 24 − 3 =
        // 165 h.
        assertEquals(mon + 165 * h, read("{timezone: UTC, times: ['09:00'], days: [MO]}").nextTimeOfDay(mon));
        // With no times of day, the result is Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, read("{every-minutes: 5}").nextTimeOfDay(mon));
    }
}
