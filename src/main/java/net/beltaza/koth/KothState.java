package net.beltaza.koth;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Persistent state: when each repeating hill comes next and who won last.
 * Lives in data/koth-state.yml; if the file is missing or unreadable,
 * repeating hills count from now.
 * <p>
 * Written on a single background thread, so saves happen in order and off
 * the caller's thread. Once the worker is shut down, saves are written
 * directly.
 */
final class KothState {

    private final Plugin plugin;
    private final File file;

    /** Next start per repeating key - epoch milliseconds. */
    private final Map<String, Long> nextInterval = new ConcurrentHashMap<>();

    /** Winner of the last round per hill. */
    private final Map<String, String> lastWinner = new ConcurrentHashMap<>();
    private volatile String lastWinnerAny = "";

    private final ExecutorService worker = Executors.newSingleThreadExecutor(
        r -> new Thread(r, "SKKoth-State"));

    KothState(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/koth-state.yml");
        load();
    }

    private void load() {
        if (!file.isFile()) return;
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("data/koth-state.yml could not be read (" + e.getMessage()
                + ") - repeating hills count from now. The file is replaced on the next change.");
            return;
        }
        ConfigurationSection next = cfg.getConfigurationSection("next");
        if (next != null) {
            for (String id : next.getKeys(false)) {
                long at = next.getLong(id, 0);
                if (at > 0) nextInterval.put(id, at);
            }
        }
        ConfigurationSection winners = cfg.getConfigurationSection("last-winner");
        if (winners != null) {
            for (String id : winners.getKeys(false)) {
                String who = winners.getString(id, "");
                if (who != null && !who.isEmpty()) lastWinner.put(id, who);
            }
        }
        lastWinnerAny = cfg.getString("last-winner-any", "");
    }

    /** All known next starts at once. */
    Map<String, Long> nextIntervals() {
        return Map.copyOf(nextInterval);
    }

    /** Sets the next start, or clears it for values &lt;= 0 and Long.MAX_VALUE. */
    void setNext(String id, long epochMillis) {
        if (epochMillis == Long.MAX_VALUE || epochMillis <= 0) {
            nextInterval.remove(id);
        } else {
            nextInterval.put(id, epochMillis);
        }
        save();
    }

    /** Who won the last round of the hill - "" if there has never been one. */
    String lastWinner(String id) {
        return lastWinner.getOrDefault(id, "");
    }

    /** Who won the last round of any hill - "" if unknown. */
    String lastWinner() {
        return lastWinnerAny == null ? "" : lastWinnerAny;
    }

    void won(String id, String playerName) {
        lastWinner.put(id, playerName);
        lastWinnerAny = playerName;
        save();
    }

    private void save() {
        Map<String, Long> next = new HashMap<>(nextInterval);
        Map<String, String> winners = new HashMap<>(lastWinner);
        String any = lastWinner();
        try {
            worker.execute(() -> write(next, winners, any));
        } catch (RejectedExecutionException e) {
            write(next, winners, any);
        }
    }

    private void write(Map<String, Long> next, Map<String, String> winners, String any) {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.options().setHeader(List.of(
            "Written by SKKoth - when each repeating hill comes next (epoch ms) and who won last.",
            "Do not edit while the server runs; delete the file to start every repeat from now."));
        next.forEach((id, at) -> cfg.set("next." + id, at));
        winners.forEach((id, who) -> cfg.set("last-winner." + id, who));
        cfg.set("last-winner-any", any);
        try {
            file.getParentFile().mkdirs();
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write data/koth-state.yml: " + e);
        }
    }

    /**
     * Waits up to 5s for pending writes. If they do not finish, the newest
     * state may be missing on disk.
     */
    void shutdown() {
        worker.shutdown();
        try {
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("data/koth-state.yml did not finish writing within 5s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
