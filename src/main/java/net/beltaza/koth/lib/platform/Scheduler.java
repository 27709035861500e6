package net.beltaza.koth.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Aufgaben planen: auf Folia ueber die Region-, Entity- und globalen Planer, sonst ueber den Bukkit-Planer.
 */
public final class Scheduler {

    private static final boolean FOLIA = vorhanden("io.papermc.paper.threadedregions.RegionizedServer");

    /** Eine geplante Aufgabe. */
    public interface Task {
        void cancel();
    }

    private Scheduler() {
    }

    private static boolean vorhanden(String klasse) {
        try {
            Class.forName(klasse);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Ob der Server Folia ist. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Wiederholt die Aktion: erst nach {@code delay}, dann alle {@code period} Ticks. */
    public static Task timer(Plugin plugin, Runnable action, long delay, long period) {
        if (FOLIA) {
            // Folia's global scheduler needs at least one tick for both values.
            ScheduledTask task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, ignored -> action.run(),
                    Math.max(1L, delay), Math.max(1L, period));
            return task::cancel;
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, action, delay, period);
        return task::cancel;
    }

    /**
     * Auf dem Thread des Entities. Wirft eine RuntimeException, wenn das Entity keine Aufgabe mehr annimmt.
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable action) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, action);
            return;
        }
        if (entity.getScheduler().run(plugin, ignored -> action.run(), null) == null) {
            throw new IllegalStateException(entity.getName() + " is gone and takes no tasks");
        }
    }

    /** Auf dem Thread, dem der Ort gehoert. */
    public static void atLocation(Plugin plugin, Location location, Runnable action) {
        if (FOLIA) {
            Bukkit.getRegionScheduler().execute(plugin, location, action);
        } else {
            Bukkit.getScheduler().runTask(plugin, action);
        }
    }

    /** Auf dem globalen Thread. */
    public static void global(Plugin plugin, Runnable action) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, action);
        } else {
            Bukkit.getScheduler().runTask(plugin, action);
        }
    }
}
