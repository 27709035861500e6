package net.beltaza.koth;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Haelt die Startzeiten mit einem Eintrag pro Hill.
 */
final class Timetable {

    /**
     * Die Startzeiten einer Hill: {@code next} ist das Fruehere aus Intervall und Tageszeit,
     * {@code warned} die bereits angekuendigten Vorwarnungen in Minuten.
     */
    private static final class Slot {
        /**
         * Long.MAX_VALUE means no interval start is pending.
         */
        volatile long nextInterval = Long.MAX_VALUE;
        volatile long next = Long.MAX_VALUE;
        final Set<Double> warned = new HashSet<>();
    }

    private final KothPlugin plugin;

    private final Map<String, Slot> slots = new ConcurrentHashMap<>();

    Timetable(KothPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Baut die Startzeiten neu und uebernimmt die gespeicherten Intervalle.
     *
     * @param stored    gespeicherte naechste Intervallstarts je Hill
     * @param catchUp   Abstand fuer Hills, deren gespeicherter Start schon vorbei ist
     * @param preserved Hills, deren Intervall hier nicht neu gesetzt wird
     */
    void reset(Collection<KothDef> all, long now, Map<String, Long> stored, long catchUp, Set<String> preserved) {
        // Inactive hills get no slot, so next() reports Long.MAX_VALUE for them and tick skips
        // them.
        slots.clear();
        for (KothDef def : all) {
            if (!def.schedule.active()) continue;

            Slot slot = new Slot();
            // Preserved hills keep nextInterval at Long.MAX_VALUE here, so only their time of day
            // counts.
            if (def.schedule.everyMinutes() > 0D && !preserved.contains(def.id)) {
                Long saved = stored.get(def.id);
                if (saved == null) {
                    // Without a stored value, the first start is one full interval of the hill's
                    // own schedule away.
                    slot.nextInterval = now + def.schedule.everyMillis();
                } else if (saved <= now) {
                    // A stored start that has already passed is not run at once but moved by the
                    // catch-up time.
                    slot.nextInterval = now + catchUp;
                } else {
                    slot.nextInterval = saved;
                }
            }
            slot.next = Math.min(slot.nextInterval, def.schedule.nextTimeOfDay(now));
            slots.put(def.id, slot);
        }
        // Only slots with a pending interval are written back.
        persistAll();
    }

    /**
     * Wann eine Hill dran ist, oder {@link Long#MAX_VALUE}.
     */
    long next(String hill) {
        Slot slot = slots.get(hill);
        return slot == null ? Long.MAX_VALUE : slot.next;
    }

    /**
     * Die Hill, die als naechste dran ist.
     */
    KothDef soonest(Collection<KothDef> all) {
        KothDef best = null;
        long soonest = Long.MAX_VALUE;
        for (KothDef def : all) {
            long next = next(def.id);
            // Strict comparison: on a tie the earlier hill in iteration order wins, and the result
            // is null when no hill has a time.
            if (next < soonest) {
                soonest = next;
                best = def;
            }
        }
        return best;
    }

    /**
     * Eine Hill ist angelaufen: das Intervall ruht bis zu ihrem Ende, der gespeicherte Wert wird geleert.
     */
    void started(KothDef def, long now) {
        Slot slot = slots.get(def.id);
        if (slot == null) return;
        // The interval is paused while the hill runs; ended() starts it again.
        slot.nextInterval = Long.MAX_VALUE;
        slot.next = def.schedule.nextTimeOfDay(now);
        slot.warned.clear();
        // The stored Long.MAX_VALUE is read back by reset() as a start in the future, so the
        // interval stays paused.
        plugin.state().setNext(def.id, Long.MAX_VALUE);
    }

    /**
     * Eine Hill ist vorbei: das Intervall laeuft von jetzt an weiter.
     */
    void ended(KothDef def, long now) {
        Slot slot = slots.get(def.id);
        if (slot == null) return;
        if (def.schedule.everyMinutes() > 0D) {
            // The interval counts from the end, not the start: a 60-minute interval ending at
            // 12:40 gives 13:40.
            slot.nextInterval = now + def.schedule.everyMillis();
        }
        slot.next = Math.min(slot.nextInterval, def.schedule.nextTimeOfDay(now));
        slot.warned.clear();
        // This writes Long.MAX_VALUE for a hill without an interval.
        plugin.state().setNext(def.id, slot.nextInterval);
    }

    /**
     * Ein Planerschritt: startet faellige Hills und kuendigt bevorstehende an.
     */
    void tick(long now, Collection<KothDef> all, int online) {
        for (KothDef def : all) {
            Slot slot = slots.get(def.id);
            if (slot == null) continue;

            Schedule schedule = def.schedule;
            if (now < slot.next) {
                // jede erreichte Vorwarnung nur einmal melden
                boolean warn = false;
                for (double minutes : schedule.warnMinutes()) {
                    // Example: next at 12:00 with a 5-minute warning gives 11:55, and 0.5 minutes
                    // gives 30,000 ms before.
                    long at = slot.next - Math.round(minutes * 60_000L);
                    // add returns false for a warning that was already announced, so a tick
                    // passing several thresholds announces only once.
                    if (now >= at && slot.warned.add(minutes)) warn = true;
                }
                // Warnings are marked even when they are not announced, so they do not fire later
                // for the same start.
                if (warn && online >= schedule.minPlayers() && !plugin.koths().running(def.id)) {
                    // Rounds up to whole seconds and is at least 1: 1,500 ms left gives 2.
                    long left = Math.max(1L, (slot.next - now + 999L) / 1000L);
                    plugin.announceWarning(def, left);
                }
                continue;
            }

            if (plugin.koths().running(def.id)) {
                plugin.getLogger().info("Scheduled start of '" + def.id + "' skipped: it is still running.");
                // A running hill is not started again; only the next time is moved forward.
                slot.next = Math.min(slot.nextInterval, schedule.nextTimeOfDay(now));
            } else if (online >= schedule.minPlayers()) {
                plugin.getLogger().info("Scheduled hill '" + def.id + "' starts now.");
                plugin.koths().start(def, now, null);
            } else {
                plugin.getLogger().info("Scheduled hill '" + def.id + "' skipped: " + online + " player(s) online, "
                        + schedule.minPlayers() + " needed.");
                // ein abgelaufenes Intervall neu ansetzen
                if (slot.nextInterval <= now && schedule.everyMinutes() > 0D) {
                    slot.nextInterval = now + schedule.everyMillis();
                    plugin.state().setNext(def.id, slot.nextInterval);
                }
                slot.next = Math.min(slot.nextInterval, schedule.nextTimeOfDay(now));
            }
            // Warnings belong to the old start time and are reset for the new one.
            slot.warned.clear();
        }
    }

    private void persistAll() {
        for (var entry : slots.entrySet()) {
            long at = entry.getValue().nextInterval;
            // Long.MAX_VALUE is not written, so a paused interval leaves the stored value
            // untouched.
            if (at != Long.MAX_VALUE) plugin.state().setNext(entry.getKey(), at);
        }
    }
}
