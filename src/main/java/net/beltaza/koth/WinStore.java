package net.beltaza.koth;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.koth.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Zaehlt die Siege der Spieler und speichert sie im Hintergrund.
 */
final class WinStore {

    /**
     * Namespace der Siegzahlen im Speicher.
     */
    static final String NS = "koth-wins";

    private static final String F_WINS = "wins";
    private static final String F_LAST = "last";
    private static final String F_NAME = "name";

    private final Plugin plugin;
    private final Storage storage;

    /**
     * nur Spieler, die jetzt online sind - der Rest wird erst abgefragt, wenn er hereinkommt.
     */
    private final Map<UUID, Integer> cache = new ConcurrentHashMap<>();

    /**
     * wer gerade online ist; der Worker fuellt den Cache nur fuer diese Spieler.
     */
    private final Set<UUID> online = ConcurrentHashMap.newKeySet();

    // ein einziger Thread: Lesen und Schreiben laufen der Reihe nach
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "SKKoth-Storage"));

    /**
     * @param plugin nur fuer den Logger
     */
    WinStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Die Siegzahl aus dem Cache, oder {@code null}, solange der Worker sie noch nicht geladen hat.
     */
    Integer cached(UUID uuid) {
        return cache.get(uuid);
    }

    /**
     * Ein Spieler ist wieder da: Zahl holen. Ist er inzwischen wieder weg, wird die Antwort verworfen.
     */
    void joined(UUID uuid) {
        online.add(uuid);
        // Because there is only one worker thread, a win counted after this call is read and
        // written only after this read has finished.
        submit(() -> {
            int wins = number(storage.read(NS, uuid.toString()).get(F_WINS));
            // A result that arrives after quit() is dropped, so the cache holds only players who
            // are online.
            if (online.contains(uuid)) cache.put(uuid, wins);
        }, "read the win count of " + uuid);
    }

    /**
     * Vergisst den Spieler; seine Siege sind bereits geschrieben.
     */
    void quit(UUID uuid) {
        online.remove(uuid);
        cache.remove(uuid);
    }

    /**
     * Zaehlt einen Sieg und speichert ihn mit Zeitpunkt ({@code last}) und Namen.
     *
     * @param name nur zur Anzeige
     */
    void add(UUID uuid, String name) {
        // This provisional count is replaced by the stored count once the worker task runs.
        cache.merge(uuid, 1, Integer::sum);
        // The time is taken here, so last records when the win happened, not when it was written.
        long stamp = System.currentTimeMillis();
        submit(() -> {
            // The stored row is read again and copied, so its other fields are kept and the count
            // builds on the stored value, not on the cache.
            Map<String, String> row = new HashMap<>(storage.read(NS, uuid.toString()));
            int wins = number(row.get(F_WINS)) + 1;
            row.put(F_WINS, String.valueOf(wins));
            row.put(F_LAST, String.valueOf(stamp));
            row.put(F_NAME, name == null ? "" : name);
            storage.write(NS, uuid.toString(), row);
            // sofort auf die Platte
            storage.flush();
            if (online.contains(uuid)) cache.put(uuid, wins);
        }, "count the win of " + name + " (" + uuid + ")");
    }

    /**
     * Zahl aus dem Feldinhalt - leer oder unlesbar ergibt 0.
     */
    private static int number(String raw) {
        if (raw == null || raw.isEmpty()) return 0;
        try {
            // Stored negative values become 0, and surrounding spaces are allowed.
            return Math.max(0, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void submit(Runnable action, String description) {
        try {
            worker.execute(() -> {
                try {
                    // A failing task is logged with its description and does not stop the tasks
                    // queued after it.
                    action.run();
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not " + description, e);
                }
            });
        } catch (RejectedExecutionException e) {
            // der Worker ist schon heruntergefahren
            plugin.getLogger().warning("Could not " + description + ": the plugin is shutting down.");
        }
    }

    /**
     * Wartet bis zu 5 Sekunden auf ausstehende Aufgaben, schreibt dann und schliesst den Speicher.
     */
    void shutdown() {
        // After this call, submit() logs new tasks as rejected instead of running them.
        worker.shutdown();
        try {
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Win counts did not finish saving within 5s.");
            }
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
        try {
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not write the win counts on shutdown", e);
        }
        // close() runs even if the flush failed.
        storage.close();
    }
}
