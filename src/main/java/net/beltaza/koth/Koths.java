package net.beltaza.koth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.beltaza.koth.lib.platform.Players;
import net.beltaza.koth.lib.text.Text;

import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Owns the hills for the whole server: which ones run, who holds them,
 * and what is shown to the players.
 *
 * <h3>Concurrency model</h3>
 * <ul>
 *   <li>{@link Session#occupants} is a concurrent map written by the
 *       thread of whichever player just moved,</li>
 *   <li>starting, stopping and ticking are {@code synchronized},</li>
 *   <li>{@link #running} is republished as an immutable snapshot on every
 *       start/stop and read without locking,</li>
 *   <li>{@link #displays} is a complete immutable image of every hill's
 *       progress, written by the tick and read by the display loop.</li>
 * </ul>
 */
final class Koths
{
    private final KothPlugin plugin;

    /**
     * WON also ends a hill on timeout when the leader is given the win; finish then receives
     * timedOut true and picks the timeout message keys.
     */
    enum End { WON, TIMEOUT, STOPPED }

    /**
     * One hill's current state for the display loop. Progress fraction,
     * bar title and the fixed action-bar texts are resolved once per tick;
     * the loop itself is then one geometry check and a string paste per player.
     */
    record Display(Session session, String id, String world, Cuboid zone,
                   String barTitle, double progress, BarColor color,
                   String own, String other, String contested, String nearby) {}

    /** The sessions that currently run, by definition id, in start order. */
    private final Map<String, Session> active = new LinkedHashMap<>();

    /** Last broadcast of 'capturing', per definition id, against the spam cooldown. */
    private final Map<String, Long> capturedAnnounced = new HashMap<>();

    /** The live boss bars. */
    private final Bars bars = new Bars();

    /** Snapshot read without locking. Replaced as a whole on start/stop. */
    private volatile List<Session> running = List.of();

    /** What the display loop reads - replaced as a whole every tick. */
    private volatile List<Display> displays = List.of();

    Koths(KothPlugin plugin)
    {
        this.plugin = plugin;
    }

    /** The live boss bars. */
    Bars bars()
    {
        return bars;
    }

    /**
     * Whether a hill with this definition id currently runs, answered
     * from the snapshot.
     */
    boolean running(String id)
    {
        // Reads the unlocked snapshot. A hill started or stopped on another thread at this moment
        // may not be reflected yet.
        for (Session session : running)
        {
            if (session.def.id.equals(id)) return true;
        }
        return false;
    }

    /** The running session for an id, or {@code null}. */
    Session session(String id)
    {
        for (Session session : running)
        {
            if (session.def.id.equals(id)) return session;
        }
        return null;
    }

    /** The view of a running hill, or {@code null}. */
    Session.View view(String id)
    {
        Session session = session(id);
        return session == null ? null : session.view;
    }

    /** A snapshot of the running hills. */
    List<Session> sessions()
    {
        return running;
    }

    /** The ids of all running hills. */
    Set<String> runningIds()
    {
        // A new set is built on every call, so changing it never touches the snapshot.
        Set<String> ids = new HashSet<>();
        for (Session s : running) ids.add(s.def.id);
        return ids;
    }

    /**
     * Starts a hill under its definition.
     *
     * @param sender who asked, or {@code null} when the schedule starts it
     * @return the new session, or {@code null} if it is running already
     */
    synchronized Session start(KothDef def, long now, CommandSender sender)
    {
        // One session per definition id. A second start is refused rather than replacing the
        // running session, so that session keeps its progress.
        if (active.containsKey(def.id)) return null;

        Session session = new Session(def, now);
        active.put(def.id, session);
        // Published before anything is announced, so unlocked readers already see the hill as
        // running.
        snapshot();

        plugin.timetable().started(def, now);

        Map<String, String> meta = plugin.sessionValues(session.view, null, now);
        plugin.announce("started", meta, def.zone.world());
        plugin.title("start", meta, def.zone.world());

        // Durations print in whole seconds, truncated; a captureMillis of 90500 prints as 90s.
        plugin.getLogger().info("Hill '" + def.id + "' started"
                + (sender == null ? " by the schedule" : " by " + sender.getName())
                + " - capture " + def.captureMillis / 1000L + "s, ends in "
                + def.maxMillis / 1000L + "s at the latest.");
        return session;
    }

    /**
     * Stops a running hill. Does not count as a win.
     */
    synchronized boolean stop(String id, CommandSender sender, long now)
    {
        Session session = active.get(id);
        if (session == null) return false;

        // timedOut false: a manual stop never uses the timeout message keys.
        finish(session, End.STOPPED, null, now, false);
        plugin.getLogger().info("Hill '" + id + "' stopped by "
                + (sender == null ? "the plugin" : sender.getName()) + ".");
        return true;
    }

    /** Stops all running hills. @return how many */
    synchronized int stopAll(CommandSender sender, long now)
    {
        int stopped = 0;
        // Iterates a copy because stop reaches finish, which removes from active; the live key set
        // would throw ConcurrentModificationException.
        for (String id : new ArrayList<>(active.keySet()))
        {
            if (stop(id, sender, now)) stopped++;
        }
        return stopped;
    }

    /** Ends everything without announcement and clears all bars. */
    synchronized void shutdown()
    {
        // Skips finish on purpose: no announcements, rewards or timetable updates happen on
        // shutdown.
        active.clear();
        snapshot();
        // Emptied too, so the display loop cannot repaint a bar after clearAll.
        displays = List.of();
        bars.clearAll();
    }

    /** Republishes the snapshot after the set of running hills changed. */
    private void snapshot()
    {
        // The LinkedHashMap keeps start order, and the copy is immutable, so readers never see it
        // change under them.
        running = List.copyOf(active.values());
    }

    // ----------------------------------------------------------------- //
    //  Observing presence                                                //
    // ----------------------------------------------------------------- //

    /**
     * Books the player on their side for every hill they are inside, or
     * drops them from hills they are no longer in or no longer qualify for.
     */
    void observe(Player player, long now)
    {
        // The volatile field is read once, so the whole loop works on one consistent set of hills.
        List<Session> snapshot = running;
        if (snapshot.isEmpty()) return;

        UUID id = player.getUniqueId();
        Location at = player.getLocation();
        String world = at.getWorld() == null ? "" : at.getWorld().getName();
        // An ineligible player counts as outside everywhere and is dropped from every hill below.
        boolean eligible = plugin.eligible(player);

        // The side is the same for all hills, so it is looked up only once.
        String side = null;
        String team = null;

        for (Session session : snapshot)
        {
            // Players already counted get a wider zone, so they do not
            // flicker in and out at the edge.
            boolean counted = session.occupants.containsKey(id);
            boolean inside = eligible && session.def.zone.contains(
                    world, at.getX(), at.getY(), at.getZ(),
                    counted ? Cuboid.JUMPING : Cuboid.STANDING);

            if (!inside)
            {
                session.occupants.remove(id);
                continue;
            }

            // Players who are outside every hill never trigger a team lookup.
            if (side == null)
            {
                String teamId = plugin.teamsActive() ? plugin.teams().teamId(id) : null;
                // The prefixes keep a player key and a team key from ever colliding.
                side = teamId == null ? "p:" + id : "t:" + teamId;
                team = teamId == null ? null : plugin.teams().teamName(id);
            }

            // The entry time is only reset when the player's side changes.
            final String s = side;
            final String t = team;
            // compute is atomic per key on the ConcurrentHashMap, so an entry is not lost between
            // reading it and replacing it.
            session.occupants.compute(id, (k, old) -> old == null
                    ? new Session.Occupant(player, id, player.getName(),
                            s, t, now, now)
                    : old.seenAgain(now, s, t));
        }
    }

    /** Removes the player from all hills. */
    void forget(UUID id)
    {
        // Works on the snapshot. An entry left in a hill that started at the same moment is
        // removed later, once it goes stale in evaluate.
        for (Session session : running)
        {
            session.occupants.remove(id);
        }
    }

    /**
     * Evaluates every hill, announces changes and ends hills that are
     * won or timed out.
     */
    synchronized void tick(long now)
    {
        if (active.isEmpty())
        {
            // Cleared only once, so the display loop can hide leftover bars and idle ticks
            // allocate nothing.
            if (!displays.isEmpty()) displays = List.of();
            return;
        }

        long stale = plugin.staleMillis();

        // Iterates a copy because finish removes sessions from active during the loop.
        for (Session session : new ArrayList<>(active.values()))
        {
            Session.Change change = session.evaluate(now, stale);

            // The win is checked before the timeout, so a capture completed on the last tick
            // counts as a normal win.
            if (change.winner() != null)
            {
                finish(session, End.WON, change.winner(), now, false);
                continue;
            }

            if (session.timedOut(now))
            {
                // Optionally the side with the most progress wins on timeout;
                // otherwise the hill ends without a winner.
                Session.Holder leader =
                        plugin.timeoutGoesToLeader() ? session.leader() : null;
                // timedOut true selects the "won-timeout" message keys.
                finish(session, leader == null ? End.TIMEOUT : End.WON,
                        leader, now, true);
                continue;
            }

            // Reached only by hills that did not end this tick.
            if (change.started() != null)
            {
                announceCapture(session, change.started(), now);
            }
        }

        // Rebuilt after the evaluation, so the fractions are the ones of this tick.
        List<Display> next = new ArrayList<>();
        // Hills that ended this tick have already left active, so they get no entry and showTo
        // hides their bar.
        for (Session session : active.values()) next.add(display(session, now));
        displays = List.copyOf(next);
    }

    /** The capture announcement, limited by the spam cooldown. */
    private void announceCapture(Session session, Session.Holder holder, long now)
    {
        long cooldown = plugin.captureAnnounceCooldown();
        // A negative cooldown turns capture announcements off; zero announces every takeover.
        if (cooldown < 0L) return;

        Long last = capturedAnnounced.get(session.def.id);
        // The cooldown is per hill id. With a cooldown of 30000 and the last announcement at
        // 100000, a takeover at 120000 stays silent and one at 130000 is announced.
        if (last != null && now - last < cooldown) return;

        capturedAnnounced.put(session.def.id, now);

        Map<String, String> meta = plugin.sessionValues(session.view, holder, now);
        plugin.announce(holder.team() == null ? "capturing" : "capturing-team",
                meta, session.def.zone.world());
    }

    /**
     * Images one running hill for the display loop - fraction, bar title
     * and the action-bar texts, already colour-translated.
     */
    private Display display(Session session, long now)
    {
        Session.View view = session.view;
        Map<String, String> meta = plugin.sessionValues(view, null, now);

        String stateKey;
        BarColor color;
        double progress;

        switch (view.state())
        {
            case CAPTURING ->
            {
                stateKey = "bar-capturing";
                color = plugin.barColor("capturing");
                // Guards against division by zero. View progress is capped at capture, so the
                // fraction stays within 0 to 1.
                progress = view.capture() <= 0 ? 0D
                        : (double) view.progress() / view.capture();
            }
            case CONTESTED ->
            {
                stateKey = "bar-contested";
                color = plugin.barColor("contested");
                // Without a holder the bar shows the time left instead.
                progress = view.holder() == null
                        ? remaining(view, now)
                        : (double) view.progress() / Math.max(1, view.capture());
            }
            default ->
            {
                stateKey = "bar-empty";
                color = plugin.barColor("empty");
                progress = remaining(view, now);
            }
        }

        return new Display(session, session.def.id, session.def.zone.world(), session.def.zone,
                Text.chat(plugin.text(stateKey, meta)), progress, color,
                Text.chat(plugin.text("actionbar-own", meta)),
                Text.chat(plugin.text("actionbar-other", meta)),
                Text.chat(plugin.text("actionbar-contested", meta)),
                Text.chat(plugin.text("actionbar-nearby", meta)));
    }

    /** The fraction of a hill's time still left, between 0 and 1. */
    private static double remaining(Session.View view, long now)
    {
        // The span is at least 1 ms. Example: a 60000 ms hill with 15000 ms left gives 0.25, and
        // the result is clamped to 0 to 1.
        long span = Math.max(1L, view.endsAt() - view.startedAt());
        return Math.max(0D, Math.min(1D, (double) (view.endsAt() - now) / span));
    }

    /**
     * Keeps one player's bars and action bar in sync with the running hills.
     */
    void showTo(Player player)
    {
        // Local copy, so the tick swapping the field mid-loop has no effect on this call.
        List<Display> displays = this.displays;
        if (displays.isEmpty())
        {
            // Nothing runs: hide every bar this player still has.
            if (bars.size() > 0) bars.hideOthers(player, Set.of());
            return;
        }

        UUID id = player.getUniqueId();
        // The permission gates only the boss bars; the action bar below ignores it.
        boolean notified = player.hasPermission("skkoth.notify");
        Location at = player.getLocation();
        String world = at.getWorld() == null ? "" : at.getWorld().getName();

        Set<String> visible = new HashSet<>();
        String actionBar = null;
        String nearby = null;

        for (Display display : displays)
        {
            boolean counted = display.session().occupants.containsKey(id);
            // Other worlds get an infinite distance, so they never show a distance-based bar or
            // the "nearby" text.
            boolean sameWorld = world.equals(display.world());
            // Horizontal distance to the zone, used by both the boss bar
            // and the action bar.
            double distance = sameWorld
                    ? display.zone().distance(at.getX(), at.getZ())
                    : Double.MAX_VALUE;

            // Only players with the permission see the bar.
            if (notified && plugin.barsEnabled()
                    && plugin.barVisible(sameWorld, distance))
            {
                bars.show(player, display.id(), display.barTitle(),
                        display.progress(), display.color(), plugin.barStyle());
                visible.add(display.id());
            }

            // Priority for the action bar: counting beats hovering near.
            if (actionBar != null || !plugin.actionBarEnabled()) continue;

            // Hills are checked in start order, and the first match takes the action bar; a hill
            // the player is counted on beats an earlier one he is only near.
            if (counted)
            {
                // Contested takes precedence over the own/other texts.
                actionBar = display.session().view.state() == Session.State.CONTESTED
                        ? display.contested()
                        : display.session().holds(id) ? display.own() : display.other();
            }
            else if (nearby == null && sameWorld && distance <= plugin.actionBarRadius())
            {
                nearby = display.nearby();
            }
        }
        if (actionBar == null) actionBar = nearby;

        // Hills that have ended or are out of range remove their bar again.
        bars.hideOthers(player, visible);

        // An empty message text disables that action bar.
        if (actionBar != null && !actionBar.isEmpty()) Text.actionBar(player, actionBar);
    }

    /**
     * Pushes every online player's displays. No-op when nothing runs and
     * no bar is left to clean up.
     */
    void pushDisplays()
    {
        // Keeps pushing while bars remain, so the final pass can hide them.
        if (displays.isEmpty() && bars.size() == 0) return;
        Players.each(plugin, this::showTo);
    }

    private void finish(Session session, End end, Session.Holder winner,
                        long now, boolean timedOut)
    {
        // Removed and republished first, so the hill no longer counts as running while it is
        // announced and rewarded.
        active.remove(session.def.id);
        snapshot();
        // Resets the cooldown, so the next run of this id announces its first capture.
        capturedAnnounced.remove(session.def.id);

        plugin.timetable().ended(session.def, now);

        Map<String, String> meta = plugin.sessionValues(session.view, winner, now);
        String world = session.def.zone.world();

        switch (end)
        {
            case WON ->
            {
                // winner is non-null here, because both WON callers pass a holder.
                String key = winner.team() == null
                        ? (timedOut ? "won-timeout" : "won")
                        : (timedOut ? "won-timeout-team" : "won-team");
                plugin.announce(key, meta, world);
                plugin.title("win", meta, world);

                plugin.reward(session.def, winner, meta);

                plugin.getLogger().info(winner.name()
                        + (winner.team() == null ? "" : " (team " + winner.team() + ")")
                        + " won hill '" + session.def.id + "'"
                        + (timedOut ? " on time" : "") + ".");
            }
            case TIMEOUT ->
            {
                plugin.announce("timeout", meta, world);
                plugin.getLogger().info("Hill '" + session.def.id + "' ended without a winner.");
            }
            case STOPPED -> plugin.announce("stopped-broadcast", meta, world);
        }

        // Pull the bar from every screen.
        // Every online player loses the bar immediately, instead of waiting for their next showTo.
        Players.each(plugin, player -> bars.hide(player, session.def.id));
    }
}
