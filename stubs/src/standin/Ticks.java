// Stand-in for the server's schedulers: Bukkit's main-thread scheduler and Folia's global and
// region schedulers, all run by the stand-in server's ticks (20 a second).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps one task list for all three scheduler kinds. Each tick() raises the count, runs due tasks
 * outside the lock, then drops cancelled ones.
 */
final class Ticks implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private int ids;

    Ticks(StandInServer server) {
        this.server = server;
    }

    final class Task implements ScheduledTask {
        final int id;
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Consumer<ScheduledTask> body, long next, long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override
        public Plugin getOwningPlugin() {
            return plugin;
        }

        @Override
        public CancelledState cancel() {
            // Gives only CANCELLED_ALREADY or CANCELLED_BY_CALLER, even for a task that has
            // already run or is running, unlike Folia, which reports those states separately.
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            return CancelledState.CANCELLED_BY_CALLER;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        BukkitTask bukkit() {
            return new BukkitTask() {
                @Override
                public int getTaskId() {
                    return id;
                }

                @Override
                public boolean isCancelled() {
                    return cancelled;
                }

                @Override
                public void cancel() {
                    Task.this.cancel();
                }
            };
        }
    }

    /** Runs the body after delay ticks (at least one), then every period ticks when period is above 0. */
    synchronized Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is not enabled");
        Task task = new Task(++ids, plugin, body, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Tasks still waiting for the plugin. */
    synchronized long pending(Plugin plugin) {
        return tasks.stream().filter(t -> t.plugin == plugin && !t.cancelled).count();
    }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Task task : tasks) {
                if (!task.cancelled && task.next <= tick) due.add(task);
            }
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (!task.plugin.isEnabled()) {
                task.cancel();
                continue;
            }
            try {
                task.body.accept(task);
            } catch (RuntimeException | Error e) {
                server.getLogger().warning("Task #" + task.id + " for " + task.plugin.getName() + " generated an exception: " + e);
                e.printStackTrace();
            }
            if (task.period > 0) {
                task.next = tick + task.period;
            } else {
                task.cancelled = true;
            }
        }
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled);
        }
    }

    synchronized void cancelAll(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) task.cancel();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, t -> task.run(), 1, 0).bukkit();
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), delay, period).bukkit();
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        schedule(plugin, t -> run.run(), 1, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1 || periodTicks < 1) throw new IllegalArgumentException("Delay and period must be at least 1 tick");
        return schedule(plugin, task, initialDelayTicks, periodTicks);
    }

    @Override
    public void execute(Plugin plugin, Location location, Runnable run) {
        // Ignores the location and runs on the shared tick, unlike Folia, which runs the task on
        // the region that owns that location.
        schedule(plugin, t -> run.run(), 1, 0);
    }
}
