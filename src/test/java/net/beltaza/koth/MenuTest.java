/*
 * Checks the hill menu: what it shows, how clicks are handled, and closing on click, on reload and
 * on missing permission. Each case starts with alpha running and one player online.
 */
package net.beltaza.koth;

import static net.beltaza.koth.Harness.has;
import static net.beltaza.koth.Harness.lacks;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MenuTest extends ServerTest {

    @BeforeEach
    void start() throws Exception {
        h = new Harness(dir).file("koths.yml", Harness.HILLS).start();
        h.run("join Steve", "koth start alpha");
    }

    @Test
    void menuShowsTheHillsAndAClickShowsInfoAndCloses() {
        has(h.run("as Steve koth"), "[Steve sound] block.chest.open", "[Steve] (opens \"&8Hills &7(1 running)\")");
        List<String> inv = h.run("inv Steve");
        // Slots 10 and 11 hold the hills, 21 the summary clock and 23 the close button.
        has(inv, "10: 1x BEACON \"&aAlpha\" lore [&7State: &7empty, &7Holder: &fnobody &8(&f0%&8), &7Ends in: &f1m 0s",
                "&8- &f&b20 pearls, &eClick for details] glowing", "11: 1x BEACON \"Beta\" lore [&7State: &7idle, "
                + "&7Next start: &fnever", "21: 1x CLOCK \"&eHills\" lore [&7Running: &f1 &7of &f2",
                "23: 1x BARRIER \"&cClose\"");
        // Only the running hill glows.
        lacks(inv.stream().filter(line -> line.contains("\"Beta\"")).toList(), "glowing");
        // An empty slot and the clock do nothing; the hill slot prints its info, without closing
        // the menu or letting the item be taken.
        List<String> click = h.run("menuclick Steve 0", "menuclick Steve 21", "menuclick Steve 10");
        has(click, "[Steve] &8[&#ffd900KOTH&8] &7&8--- &aAlpha &8(&7alpha&8) ---", "Ends in: &f1m 0s");
        lacks(click, "(closes", "(takes");
        // The close happens one tick later, so nothing of the menu is left after a tick.
        h.server.tick(1);
        lacks(h.run("inv Steve"), "[Steve open]", "menu-item");
        // The close button opens nothing new and closes after a tick.
        has(h.run("as Steve koth", "menuclick Steve 23"), "(opens");
        h.server.tick(1);
        lacks(h.run("inv Steve"), "[Steve open]", "menu-item");
    }

    @Test
    void reloadClosesTheMenuAndThePermissionIsChecked() {
        h.run("as Steve koth");
        // Reload closes any open menu.
        has(h.run("koth reload"), "[Steve] (closes \"&8Hills &7(1 running)\")");
        // Without skkoth.menu, the command is refused and no menu opens.
        List<String> denied = h.run("perm Steve skkoth.menu false", "as Steve koth");
        has(denied, "[Steve] &8[&#ffd900KOTH&8] &7&cYou do not have permission.");
        lacks(denied, "(opens");
    }
}
