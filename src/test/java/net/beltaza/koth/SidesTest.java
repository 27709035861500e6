/*
 * Checks who counts as a capturer on a hill. The first test checks that teammates pool into one
 * side unless teams are turned off. The second checks that missing permission, creative or
 * spectator mode, vanish and death each keep a player from counting.
 */
package net.beltaza.koth;

import static net.beltaza.koth.Harness.has;
import static net.beltaza.koth.Harness.lacks;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SidesTest extends ServerTest {

    @BeforeEach
    void start() throws Exception {
        // Every test starts with Steve and Alex both on team red (shown as Red) and hill alpha
        // already active.
        h = new Harness(dir).file("koths.yml", Harness.HILLS).start();
        h.run("join Steve", "join Alex", "team Steve red Red", "team Alex red Red", "koth start alpha");
    }

    @Test
    void teammatesCaptureAsOneSideUnlessTeamsAreOff() throws Exception {
        // The two stand at different points inside the hill. With teams on they form one side, so
        // the capture goes through under Alex's name with the team label and no Contested message
        // appears.
        h.run("move Steve world 1 64 1", "move Alex world 3 64 3");
        List<String> won = h.pass(12);
        has(won, "Alex (Red) is capturing Alpha!", "Alex (Red) captured Alpha!", "[Steve actionbar] &aYou hold",
                "[console] Team red now has 10 points.");
        lacks(won, "Contested");
        String p = "lang/EN/settings.yml";
        // Setting the teams option from auto to false and then reloading turns the same two
        // players into rivals. The hill therefore shows Contested to both and nobody captures.
        h.file(p, h.read(p).replace("enabled: auto", "enabled: false"));
        h.run("koth reload", "koth start alpha");
        List<String> off = h.pass(3);
        has(off, "[Steve actionbar] &cContested!", "[Alex actionbar] &cContested!");
        lacks(off, "is capturing");
    }

    @Test
    void onlyLivingVisibleSurvivalPlayersWithThePermissionCount() {
        // Each player is excluded in a different way: Steve loses the capture permission, Alex is
        // creative, Bob is a spectator, Carl is vanished and Dave is killed below.
        h.run("join Bob", "join Carl", "join Dave", "perm Steve skkoth.capture false", "gamemode Alex CREATIVE",
                "gamemode Bob SPECTATOR", "vanish Carl true");
        for (String name : List.of("Steve", "Alex", "Bob", "Carl", "Dave")) h.run("move " + name + " world 2 64 2");
        h.run("kill Dave");
        lacks(h.pass(4), "is capturing", "Contested", "You hold");
        // With no one qualifying, the holder placeholder for alpha reads nobody.
        has(h.run("papi Steve %skkoth_holder_alpha%"), "[papi] nobody");
        // Unvanishing Carl makes him the only qualifying player, so he captures alone.
        h.run("vanish Carl false");
        has(h.pass(2), "Carl is capturing Alpha!");
    }
}
