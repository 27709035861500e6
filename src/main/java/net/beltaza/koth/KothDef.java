package net.beltaza.koth;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The definition of one hill (koths.yml): where it is, how long the capture
 * lasts, how long a round lasts at most, what happens when several people
 * are in the zone and who gets rewarded with what. Runtime status of a round
 * lives in {@link Session}.
 */
final class KothDef {

    /** What happens while several players stand in the zone. */
    enum Contested {
        /** The capture pauses - nobody makes progress. */
        PAUSE,
        /** The current holder keeps the flag - everybody else is ignored. */
        HOLDER
    }

    final String id;
    final String name;
    final Material icon;
    final Cuboid zone;

    /** How long one player has to stand in the zone - milliseconds. */
    final long captureMillis;

    /** How long a round may last at most before it times out - ms. */
    final long maxMillis;

    final boolean resetOnLoss;
    final Contested contested;
    final Schedule schedule;
    final Rewards rewards;

    private KothDef(String id, ConfigurationSection s, Cuboid zone, Logger log) {
        String where = "koths.yml koths." + id;
        this.id = id;
        this.name = s.getString("name", id);

        // The icon name is trimmed and uppercased first. Unknown names, air and non-items fall
        // back to BEACON.
        Material mat = Material.matchMaterial(s.getString("icon", "BEACON").trim().toUpperCase(Locale.ROOT));
        if (mat == null || !mat.isItem() || mat.isAir()) {
            log.warning(where + ".icon is not an item - using BEACON.");
            mat = Material.BEACON;
        }
        this.icon = mat;
        this.zone = zone;

        double capture = s.getDouble("capture-seconds", 60);
        // The negated check also rejects NaN and infinity. For example, 2.5 becomes 5.
        if (!(capture >= 5) || !Double.isFinite(capture)) { // also catches NaN
            log.warning(where + ".capture-seconds " + s.get("capture-seconds") + " is below 5 - using 5.");
            capture = 5;
        }
        // Seconds are rounded to milliseconds, so 7.25 becomes 7250.
        this.captureMillis = Math.round(capture * 1000);

        double max = s.getDouble("max-minutes", 15);
        // Zero, negative, NaN and infinite values fall back to 15 minutes, which is 900000 ms.
        if (!(max > 0) || !Double.isFinite(max)) {
            log.warning(where + ".max-minutes " + s.get("max-minutes") + " is not above 0 - using 15.");
            max = 15;
        }
        long maxMillis = Math.round(max * 60_000);
        // A round lasts at least the capture time plus 10 s. With capture 120 s and max-minutes 1,
        // maxMillis becomes 130000.
        if (maxMillis < captureMillis + 10_000) {
            log.warning(where + ": max-minutes is shorter than capture-seconds"
                + " - a round lasts capture-seconds plus 10 seconds.");
            maxMillis = captureMillis + 10_000;
        }
        this.maxMillis = maxMillis;

        this.resetOnLoss = s.getBoolean("reset-on-loss", true);

        String contestedName = s.getString("contested", "pause").trim().toUpperCase(Locale.ROOT);
        Contested contested;
        try {
            // valueOf on the uppercased text, so "Holder" and "HOLDER" both work.
            contested = Contested.valueOf(contestedName);
        } catch (IllegalArgumentException e) {
            log.warning(where + ".contested '" + contestedName + "' is neither pause nor holder - using pause.");
            contested = Contested.PAUSE;
        }
        this.contested = contested;

        this.schedule = Schedule.read(s.getConfigurationSection("schedule"), where + ".schedule", log);
        this.rewards = Rewards.read(s.getConfigurationSection("rewards"), where + ".rewards", log);
    }

    /**
     * The same definition with a different limit. The limit never goes below
     * the capture time plus 10 seconds.
     */
    private KothDef(KothDef base, long requestedMillis) {
        this.id = base.id;
        this.name = base.name;
        this.icon = base.icon;
        this.zone = base.zone;
        this.captureMillis = base.captureMillis;
        // This applies the same floor as the config constructor, so a requested limit can never
        // undercut capture plus 10 s.
        this.maxMillis = Math.max(requestedMillis, base.captureMillis + 10_000);
        this.resetOnLoss = base.resetOnLoss;
        this.contested = base.contested;
        this.schedule = base.schedule;
        this.rewards = base.rewards;
    }

    /** Same hill, different limit. */
    KothDef withMaxMillis(long requestedMillis) {
        return new KothDef(this, requestedMillis);
    }

    /** A hill name may only hold letters, digits, - and _ (at most 32). */
    static boolean validId(String id) {
        // Between 1 and 32 characters from the set A-Z, a-z, 0-9, _ and -.
        return id != null && id.matches("[A-Za-z0-9_-]{1,32}");
    }

    /**
     * Reads all enabled hills from koths.yml. Broken entries (bad name,
     * without a world, without a zone) are logged and skipped.
     */
    static Map<String, KothDef> readAll(YamlConfiguration cfg, Logger log) {
        Map<String, KothDef> all = new LinkedHashMap<>();
        ConfigurationSection root = cfg.getConfigurationSection("koths");
        if (root == null) return all; // no hill defined yet
        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            // Disabled entries are skipped without any warning.
            if (s == null || !s.getBoolean("enabled", true)) continue;
            if (!KothDef.validId(key)) {
                log.warning("koths.yml koths." + key
                    + ": a hill name may only hold letters, digits, - and _ (at most 32)"
                    + " - skipped.");
                continue;
            }
            // Ids are lowercased. Keys that differ only in case collide, and the later entry
            // replaces the earlier one in its position.
            String id = key.toLowerCase(Locale.ROOT);
            String world = s.getString("world", "");
            int[] pos1 = Cuboid.point(s.getString("pos1", ""));
            int[] pos2 = Cuboid.point(s.getString("pos2", ""));
            if (world == null || world.isBlank() || pos1 == null || pos2 == null) {
                log.warning("koths.yml koths." + key
                    + ": world, pos1 and pos2 ('x y z') are needed - skipped."
                    + " Mark it with /koth wand and /koth setzone " + id + ".");
                continue;
            }
            // World names are trimmed. Corner order does not matter because Cuboid.of sorts them.
            Cuboid zone = Cuboid.of(world.trim(), pos1[0], pos1[1], pos1[2], pos2[0], pos2[1], pos2[2]);
            all.put(id, new KothDef(id, s, zone, log));
        }
        return all;
    }
}
