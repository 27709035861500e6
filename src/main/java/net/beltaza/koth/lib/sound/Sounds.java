/*
 * Parses the sounds section once into a map from key to sound name, volume and pitch; play looks
 * the key up and does nothing for keys not in the map.
 */
package net.beltaza.koth.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Die Klaenge aus dem Abschnitt {@code sounds}: je Schluessel "klang [lautstaerke] [tonhoehe]".
 */
public final class Sounds {

    private record Klang(String name, float volume, float pitch) {
    }

    private final Map<String, Klang> klaenge = new HashMap<>();

    public Sounds(ConfigurationSection sounds) {
        // Without a section the map stays empty and every play is silent.
        if (sounds == null) return;
        for (String key : sounds.getKeys(false)) {
            String raw = sounds.getString(key, "");
            // A blank value plays nothing.
            if (raw == null || raw.isBlank()) continue;
            // "entity.x 0.5" gives volume 0.5 and the default pitch 1.
            String[] parts = raw.trim().split("\\s+");
            klaenge.put(key, new Klang(parts[0], zahl(parts, 1), zahl(parts, 2)));
        }
    }

    /**
     * A missing or unparsable number falls back to 1.
     */
    private static float zahl(String[] parts, int index) {
        try {
            return parts.length > index ? Float.parseFloat(parts[index]) : 1F;
        } catch (NumberFormatException e) {
            return 1F;
        }
    }

    /** Spielt den Klang dieses Schluessels; ungesetzt passiert nichts. */
    public void play(Player player, String key) {
        Klang klang = klaenge.get(key);
        if (klang != null) player.playSound(player.getLocation(), klang.name(), klang.volume(), klang.pitch());
    }
}
