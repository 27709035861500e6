/*
 * Checks where the boss bar and action bar appear, using the show-to and radius settings. Players
 * are placed in another world, 55 blocks away and 15 blocks away from alpha, and set() edits the
 * settings file as text and reloads after each change.
 */
package net.beltaza.koth;

import static net.beltaza.koth.Harness.has;
import static net.beltaza.koth.Harness.lacks;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DisplaysTest extends ServerTest {

    @BeforeEach
    void start() throws Exception {
        h = new Harness(dir).file("koths.yml", Harness.HILLS).start();
        // Far is in another world, Mid is 55 blocks from alpha and Close is 15 blocks away.
        h.run("world other", "join Far", "join Mid", "join Close", "move Far other 2 64 2", "move Mid world 55 64 2",
                "move Close world 15 64 2", "koth start alpha");
    }

    /**
     * String.replace changes nothing if from is missing, so from must match the default text
     * exactly.
     */
    void set(String from, String to) throws Exception {
        String p = "lang/EN/settings.yml";
        h.file(p, h.read(p).replace(from, to));
        h.run("koth reload");
    }

    @Test
    void bossBarGoesWhereShowToSays() throws Exception {
        // show-to: server reaches all three players.
        has(h.pass(2), "[Far bossbar] &aAlpha", "[Mid bossbar] &aAlpha", "[Close bossbar] &aAlpha");
        set("show-to: server", "show-to: world");
        // show-to: world hides the bar for the player in the other world.
        List<String> world = h.pass(2);
        has(world, "[Far bossbar] hidden", "[Mid bossbar] &aAlpha");
        lacks(world, "[Far bossbar] &a");
        set("radius: 100.0", "radius: 20.0");
        set("show-to: world", "show-to: nearby");
        // Radius was cut to 20 first, so nearby keeps Close (15 blocks) and hides Mid (55 blocks).
        List<String> nearby = h.pass(2);
        has(nearby, "[Mid bossbar] hidden", "[Close bossbar] &aAlpha");
        lacks(nearby, "[Mid bossbar] &a");
    }

    @Test
    void actionBarForHolderContestedAndNearbyAndBarsGoAtTheEnd() throws Exception {
        h.run("join Steve", "move Steve world 2 64 2");
        // With the default radius 0, only the holder gets an action bar.
        List<String> own = h.pass(3);
        has(own, "[Steve actionbar] &aYou hold &aAlpha");
        lacks(own, "[Close actionbar]");
        set("radius: 0.0", "radius: 20.0");
        // Radius 20 reaches Close and not Mid or Far.
        List<String> nearby = h.pass(2);
        has(nearby, "[Close actionbar] &aAlpha &7is running nearby");
        lacks(nearby, "[Mid actionbar]", "[Far actionbar]");
        // A second player inside the zone makes alpha contested for both.
        h.run("move Close world 3 64 3");
        has(h.pass(2), "[Close actionbar] &cContested!", "[Steve actionbar] &cContested!");
        // Stopping the hill hides every bar.
        has(h.run("koth stop alpha"), "[Far bossbar] hidden", "[Mid bossbar] hidden", "[Close bossbar] hidden",
                "[Steve bossbar] hidden");
    }
}
