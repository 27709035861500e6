/*
 * Checks how TimeText formats durations with its built-in templates and with a configured section,
 * and how Text fills tokens, converts colour codes and strips them.
 */
package net.beltaza.koth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.beltaza.koth.lib.text.Text;

import org.junit.jupiter.api.Test;

class TimeTextTest {

    @Test
    void largestUnitPicksTheTemplate() throws Exception {
        TimeText t = new TimeText(null);
        // 90061 s is 1 day, 1 hour, 1 minute and 1 second. Days, the largest unit, choose a
        // template that shows days and hours only.
        assertEquals("1d 1h", t.format(90061));
        assertEquals("1h 1m", t.format(3661));
        assertEquals("1m 1s", t.format(61));
        assertEquals("0s", t.format(0));
        // A negative duration formats the same as zero.
        assertEquals("0s", t.format(-5));
        // Only hours and seconds templates are configured. 3609 s gives zero-padded 01:00:09, 5 s
        // gives 05, and 123 s, with no minutes template, falls back to 2m 3s.
        t = new TimeText(ScheduleTest.yaml("t: {hours: '%hh%:%mm%:%ss%', seconds: '%ss%'}").getConfigurationSection("t"));
        assertEquals("01:00:09", t.format(3609));
        assertEquals("10:10:10", t.format(36610));
        assertEquals("05", t.format(5));
        assertEquals("2m 3s", t.format(123));
    }

    @Test
    void textTokensColoursAndStrip() {
        // The known token %d% is filled, while the unknown %x% and the lone % stay as written.
        assertEquals("5d %x% 100%", Text.apply("%d%d %x% 100%", Map.of("d", "5")));
        // Upper-case &A is accepted, &#FFD900 becomes §x followed by each digit in lower case
        // after its own §, and &z is not a colour code, so it stays.
        assertEquals("\u00a7a\u00a7x\u00a7f\u00a7f\u00a7d\u00a79\u00a70\u00a70Hi &z", Text.chat("&A&#FFD900Hi &z"));
        assertEquals("Hi &z", Text.strip("&a&#FFD900Hi &z"));
        assertEquals("Hi", Text.strip(Text.chat("&l&#ffd900Hi")));
    }
}
