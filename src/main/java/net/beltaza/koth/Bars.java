package net.beltaza.koth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * The boss bars shown to players. Bar keys are {@code uuid|hill-id} - every
 * player keeps their own view of the hill. Bars that are no longer supposed
 * to be displayed are removed by {@link #hideOthers}.
 */
final class Bars {

    /**
     * Concurrent map. hideOthers and forget loop over a copy of the keys, so removing entries
     * while looping is fine.
     */
    private final Map<String, BossBar> bars = new ConcurrentHashMap<>();

    private static String key(UUID uuid, String id) {
        return uuid + "|" + id;
    }

    /** Shows or updates the bar of hill {@code id} for the player. */
    void show(Player player, String id, String title, double progress, BarColor color, BarStyle style) {
        if (!player.isOnline()) return;
        // A bar is created only on the first show for this player and hill. Later calls update the
        // same bar.
        BossBar bar = bars.computeIfAbsent(key(player.getUniqueId(), id),
            k -> Bukkit.createBossBar(title, color, style));
        if (!title.equals(bar.getTitle())) bar.setTitle(title);
        if (bar.getColor() != color) bar.setColor(color);
        if (bar.getStyle() != style) bar.setStyle(style);
        // Progress is clamped to 0..1, because Bukkit rejects values outside that range. For
        // example, 1.3 becomes 1.0 and -0.2 becomes 0.0.
        bar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
        if (!bar.getPlayers().contains(player)) {
            try {
                bar.addPlayer(player);
            } catch (RuntimeException e) {
                // A failed attach is only logged at fine level. The bar stays stored and is still
                // made visible.
                Bukkit.getLogger().fine("[SKKoth] boss bar not attached to " + player.getName() + ": " + e);
            }
        }
        if (!bar.isVisible()) bar.setVisible(true);
    }

    /** Takes the hill bar of the player away. */
    void hide(Player player, String id) {
        BossBar bar = bars.remove(key(player.getUniqueId(), id));
        if (bar != null) bar.removeAll();
    }

    /** Takes down all hill bars of the player except the given hill ids. */
    void hideOthers(Player player, Set<String> keep) {
        String prefix = player.getUniqueId() + "|";
        for (String k : List.copyOf(bars.keySet())) {
            // The prefix ends in "|", so only this player's keys match. The rest of the key is the
            // hill id.
            if (k.startsWith(prefix) && !keep.contains(k.substring(prefix.length()))) {
                BossBar bar = bars.remove(k);
                if (bar != null) bar.removeAll();
            }
        }
    }

    /** Forgets all bars of one player. */
    void forget(UUID uuid) {
        String prefix = uuid + "|";
        for (String k : List.copyOf(bars.keySet())) {
            if (k.startsWith(prefix)) {
                BossBar bar = bars.remove(k);
                if (bar != null) bar.removeAll();
            }
        }
    }

    /** Returns the bar of the hill for the player, or null. */
    BossBar bar(UUID uuid, String id) {
        return bars.get(key(uuid, id));
    }

    /** Number of bars kept. */
    int size() {
        return bars.size();
    }

    /** Removes all bars from all players. */
    void clearAll() {
        // Values are copied before clear(). Each removeAll is guarded, so one failing bar does not
        // stop the others.
        List<BossBar> list = new ArrayList<>(bars.values());
        bars.clear();
        for (BossBar bar : list) {
            try { bar.removeAll(); } catch (RuntimeException ignored) {}
        }
    }
}
