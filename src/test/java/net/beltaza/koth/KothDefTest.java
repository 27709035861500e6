/*
 * Checks KothDef.readAll and Rewards.read: broken hills are skipped with a warning, values out of
 * range are clamped, and ids are validated. The hill YAML is parsed with ScheduleTest.yaml, and
 * warnings are collected through ScheduleTest.log so that their text and number can be checked.
 */
package net.beltaza.koth;

import static net.beltaza.koth.KothDef.Contested.*;
import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class KothDefTest {

    final List<String> warn = new ArrayList<>();
    final Logger log = ScheduleTest.log(warn);

    /**
     * Wraps the body under key r so Rewards.read gets a section and the path prefix r for its
     * warnings.
     */
    Rewards rewards(String body) throws Exception {
        return Rewards.read(ScheduleTest.yaml("r: " + body).getConfigurationSection("r"), "r", log);
    }

    @Test
    void readAllSkipsBrokenHillsAndClampsValues() throws Exception {
        Map<String, KothDef> all = KothDef.readAll(ScheduleTest.yaml("""
                koths:
                  off: {enabled: false}
                  bad id: {world: w, pos1: 0 0 0, pos2: 1 1 1}
                  nopos: {world: w, pos1: 0 0 0}
                  noworld: {pos1: 0 0 0, pos2: 1 1 1}
                  Hill: {world: ' w ', pos1: 5 70 5, pos2: 0 64 0, capture-seconds: 2.5, max-minutes: 0.1, contested: x, icon: air}
                  b: {world: w, pos1: 0 0 0, pos2: 1 1 1, capture-seconds: 7.25, contested: Holder, icon: diamond}
                """), log);
        // Disabled and invalid hills are dropped; Hill becomes hill, and file order is kept.
        assertEquals(List.of("hill", "b"), List.copyOf(all.keySet()));
        KothDef h = all.get("hill"), b = all.get("b");
        assertEquals(Cuboid.of("w", 0, 64, 0, 5, 70, 5), h.zone);
        // Capture 2.5 s is raised to 5000 ms, max 0.1 minutes to 15000 ms, an unknown contested
        // value to PAUSE, and icon air to BEACON.
        assertEquals(List.of(5000L, 15000L, PAUSE, BEACON), List.of(h.captureMillis, h.maxMillis, h.contested, h.icon));
        // 7.25 s gives 7250 ms, a missing max-minutes gives 900000 (15 min), and Holder matches
        // regardless of case.
        assertEquals(List.of(7250L, 900000L, HOLDER, DIAMOND), List.of(b.captureMillis, b.maxMillis, b.contested, b.icon));
        Harness.has(warn, "koths.bad id: a hill name", "koths.nopos: world, pos1", "koths.noworld: world",
                "capture-seconds 2.5 is below 5", "max-minutes is shorter", "contested 'X'", "hill.icon is not");
        // The disabled hill adds no warning; the seven come from the other broken or clamped
        // values.
        assertEquals(7, warn.size());
        // withMaxMillis keeps the same floor as readAll, so 1000 rises to 15000 and 60000 stays.
        assertEquals(15000, h.withMaxMillis(1000).maxMillis);
        assertEquals(60000, h.withMaxMillis(60000).maxMillis);
        // 32 characters from letters, digits, - and _ are valid; 33 characters, empty and null are
        // not.
        assertTrue(KothDef.validId("a-_9Z".repeat(6) + "ab"));
        assertFalse(KothDef.validId("a".repeat(33)) || KothDef.validId("") || KothDef.validId(null));
    }

    @Test
    void rewardsFloorMoneyCleanCommandsAndSkipBadItems() throws Exception {
        Rewards r = rewards("""
                {money: 1.239, commands: ['//say hi', ' /give x ', ' ', '/'], team-points: -4,
                 items: [{material: diamond, amount: 2}, {material: NOPE}, {material: STONE, amount: 0}, STONE]}
                """);
        // Money floors to cents: 1.239 gives 1.23.
        assertEquals(1.23, r.money());
        // One leading slash and outer spaces are removed, and blank or bare / entries are dropped.
        assertEquals(List.of("/say hi", "give x"), r.commands());
        // Negative team points become 0.
        assertEquals(0, r.teamPoints());
        // Only the first entry is a valid item; the others warn by their 1-based position.
        assertEquals("[2x DIAMOND]", r.items().toString());
        Harness.has(warn, "r.items entry 2: material 'NOPE'", "r.items entry 3: amount '0'", "r.items entry 4 is not a map");
        // 0.29 stays 0.29 and does not floor to 0.28.
        assertEquals(0.29, rewards("{money: 0.29}").money());
        assertEquals(0, rewards("{money: -1}").money());
        assertEquals(0, rewards("{money: .nan}").money());
        Harness.has(warn, "r.money -1 is not an amount", "r.money NaN is not");
        assertTrue(Rewards.NONE.empty());
        // 0.001 floors to 0, and a description alone does not make a reward non-empty.
        assertTrue(rewards("{money: 0.001, description: [x]}").empty());
        assertFalse(rewards("{team-points: 1}").empty());
    }
}
