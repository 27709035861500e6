package net.beltaza.koth;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * The run of a single hill - pure state, without any platform access.
 *
 * <p>A session is only evaluated by one thread at a time - the tick holds
 * the {@link Koths} lock. The presence map is a {@link ConcurrentHashMap}
 * because players are booked into it from other threads.
 */
final class Session
{
    final KothDef def;

    /** Clock value at the start. */
    final long startedAt;

    /** Clock value at which the time runs out. */
    final long endsAt;

    /** What is going on at the hill. */
    enum State { EMPTY, CAPTURING, CONTESTED }

    /** One counted player, as of their last detection. */
    record Occupant(Player player, UUID id, String name, String side, String team,
                    long entered, long seen)
    {
        /**
         * The detection found the player again. A side switch counts as
         * a new presence, so the entry time is reset.
         */
        Occupant seenAgain(long now, String newSide, String newTeam)
        {
            // Same side keeps the original entry time, so the earliest-entrant ordering in
            // evaluate stays stable.
            long entered = newSide.equals(side) ? this.entered : now;
            return new Occupant(player, id, name, newSide, newTeam, entered, now);
        }
    }

    /** The player who holds the hill for a side. */
    record Holder(Player player, UUID id, String name, String team) {}

    /** A snapshot of the state for readers on other threads. */
    record View(String id, String name, State state, String holder, String team,
                long progress, long capture, long startedAt, long endsAt, int occupants)
    {
        /** Seconds until the hill is won - rounded up and zero-floored. */
        long secondsLeftToCapture()
        {
            // Rounds up: 1500 ms still to go shows as 2 s.
            return Math.max(0, (capture - progress + 999) / 1000);
        }

        /** Seconds until the hill times out - rounded up and zero-floored. */
        long secondsToEnd(long now)
        {
            // Past the end the value is negative; adding 999 and dividing gives 0 or less, and the
            // floor makes it 0.
            return Math.max(0, (endsAt - now + 999) / 1000);
        }

        /** The progress as a whole percentage. */
        int percent()
        {
            // Example: 45000 of 60000 gives 75.
            return capture <= 0 ? 0 : (int) Math.min(100, progress * 100 / capture);
        }
    }

    /**
     * What an evaluation produced - turned into announcements and rewards.
     *
     * @param winner  the holder who just won, {@code null} while nobody has won
     * @param started the holder of a side that just took control, or {@code null}
     * @param lost    the holder of the side that just lost control, or {@code null}
     */
    record Change(Holder winner, Holder started, Holder lost)
    {
        static final Change NONE = new Change(null, null, null);
    }

    /**
     * Keyed by player UUID, so each player has at most one entry per hill.
     */
    final Map<UUID, Occupant> occupants = new ConcurrentHashMap<>();

    /** The side that currently controls the hill. */
    private volatile String controlling;

    /** The current holder of the controlling side. */
    private Holder holder;

    /** Accumulated capture milliseconds per side key. */
    private final Map<String, Long> progress = new HashMap<>();

    /** The last known holder of each side - still needed when the player has left the hill. */
    private final Map<String, Holder> lastHolder = new HashMap<>();

    /** Clock value at the last evaluation - the capture increment is measured from this. */
    private long lastTick;

    private State state = State.EMPTY;

    /** The latest snapshot. */
    volatile View view;

    Session(KothDef def, long startedAt)
    {
        this.def = def;
        this.startedAt = startedAt;
        this.endsAt = startedAt + def.maxMillis;
        // The first increment is measured from the start, not from the epoch.
        this.lastTick = startedAt;
        this.view = makeView();
    }

    /**
     * Evaluates the presence map and advances the capture clock.
     *
     * <p>The clock runs while exactly one side is on the hill. When
     * several sides are present, it freezes, unless the hill is set to
     * {@link KothDef.Contested#HOLDER}, in which case it keeps running
     * for the controlling side.
     *
     * <p>The elapsed time since the last call is credited, capped at
     * five seconds.
     *
     * @return the changes the plugin announces and rewards
     */
    Change evaluate(long now, long staleMillis)
    {
        // A 30 s stall credits only 5 s; a clock that runs backwards credits 0.
        long dt = Math.max(0, Math.min(5_000, now - lastTick));
        lastTick = now;

        // Entries not refreshed within staleMillis are dropped before sides are counted.
        occupants.values().removeIf(o -> now - o.seen() > staleMillis);

        // One representative per side. Sort before grouping, otherwise the
        // chosen one depends on ConcurrentHashMap iteration order. The
        // earliest entrant wins (ties by name).
        List<Occupant> present = new ArrayList<>(occupants.values());
        present.sort(Comparator.comparingLong(Occupant::entered).thenComparing(Occupant::name));

        Map<String, Occupant> sides = new LinkedHashMap<>();
        // putIfAbsent keeps the first occupant after sorting, which is the earliest entrant.
        for (Occupant o : present) sides.putIfAbsent(o.side(), o);

        String previousControlling = controlling;
        Holder started = null;

        if (sides.isEmpty())
        {
            state = State.EMPTY;
            drop();
        }
        else if (sides.size() == 1)
        {
            Occupant sole = sides.values().iterator().next();
            boolean backOnThePreviousSide = sole.side().equals(controlling);

            // Another side takes over - the previous claim is dropped.
            if (controlling != null && !backOnThePreviousSide)
            {
                // Runs before controlling is overwritten, so resetOnLoss clears the previous
                // side's progress, not the new one's.
                drop();
            }

            // Reported only on a side switch. Staying on the hill never re-announces.
            if (!backOnThePreviousSide) started = holderOf(sole);

            controlling = sole.side();
            holder = holderOf(sole);
            lastHolder.put(controlling, holder);

            // Time only counts from the second evaluation on.
            if (backOnThePreviousSide) progress.merge(controlling, dt, Long::sum);

            state = State.CAPTURING;
        }
        else
        {
            state = State.CONTESTED;

            // If the controlling side is still present, it keeps control.
            Occupant holding = controlling == null ? null : sides.get(controlling);
            if (holding != null)
            {
                holder = holderOf(holding);
                lastHolder.put(controlling, holder);
                if (def.contested == KothDef.Contested.HOLDER)
                {
                    progress.merge(controlling, dt, Long::sum);
                }
            }
            else
            {
                drop();
            }
        }

        // The side that controlled the hill before lost it.
        Holder lost = previousControlling != null
                && !previousControlling.equals(this.controlling)
                ? lastHolder.get(previousControlling) : null;

        // holder is set whenever controlling is, so a winner is never null once the threshold is
        // reached.
        Holder winner = controlling != null
                && progress.getOrDefault(controlling, 0L) >= def.captureMillis
                ? holder
                : null;

        view = makeView();
        // The shared NONE instance is returned when nothing changed, avoiding an allocation per
        // tick.
        return winner == null && started == null && lost == null
                ? Change.NONE
                : new Change(winner, started, lost);
    }

    /**
     * The hill is loose again - with {@link KothDef#resetOnLoss} the
     * progress of the side goes with it. The entry in {@link #lastHolder}
     * remains.
     */
    private void drop()
    {
        if (controlling != null && def.resetOnLoss)
        {
            // Without resetOnLoss the side keeps its progress and resumes when it comes back.
            progress.remove(controlling);
        }
        controlling = null;
        holder = null;
    }

    private static Holder holderOf(Occupant o)
    {
        return new Holder(o.player(), o.id(), o.name(), o.team());
    }

    /** Whether the hill's time has expired. */
    boolean timedOut(long now)
    {
        return now >= endsAt;
    }

    /**
     * The last holder of the side with the most progress, or {@code null}
     * if no side has any. Also applies when its players have left the hill.
     */
    Holder leader()
    {
        String best = null;
        // Starting at 0 means sides with no progress never lead. Because the test is strict, a tie
        // keeps whichever side HashMap iteration met first.
        long most = 0L;
        for (Map.Entry<String, Long> e : progress.entrySet())
        {
            if (e.getValue() > most)
            {
                most = e.getValue();
                best = e.getKey();
            }
        }
        // This may be a player who has already left the hill.
        return best == null ? null : lastHolder.get(best);
    }

    boolean holds(UUID playerId)
    {
        Occupant o = occupants.get(playerId);
        // Reads the volatile controlling field, so it is usable from the display thread.
        return o != null && o.side().equals(controlling);
    }

    State state()
    {
        return state;
    }

    private View makeView()
    {
        Holder current = holder;
        long accrued = controlling == null ? 0 : progress.getOrDefault(controlling, 0L);
        // Capped at capture, so percent never exceeds 100 and the bar fraction never exceeds 1.
        return new View(def.id, def.name, state,
                current == null ? null : current.name(),
                current == null ? null : current.team(),
                Math.min(accrued, def.captureMillis), def.captureMillis,
                startedAt, endsAt, occupants.size());
    }
}
