package net.beltaza.koth;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * When one hill starts.
 *
 * <ul>
 *   <li>{@link #everyMillis} - every N minutes,</li>
 *   <li>{@link #times} - daily at fixed times (optionally only on
 *       {@link #days days of the week}), in the schedule's timezone,</li>
 *   <li>{@link #minPlayers} - the minimum number of players,</li>
 *   <li>{@link #warnMinutes} - how many minutes before a start
 *       warnings go out.</li>
 * </ul>
 */
record Schedule(double everyMinutes,
                List<LocalTime> times,
                Set<DayOfWeek> days,
                ZoneId zone,
                int minPlayers,
                List<Double> warnMinutes)
{
    /** A schedule without any start times of its own. */
    static final Schedule NONE = new Schedule(0D, List.of(), Set.of(),
            ZoneId.systemDefault(), 0, List.of());

    /** Whether this schedule has start times of its own at all. */
    boolean active()
    {
        return everyMinutes > 0D || !times.isEmpty();
    }

    /** Interval between two starts, in milliseconds. */
    long everyMillis()
    {
        // Example: 1.5 minutes gives 90000 ms.
        return Math.round(everyMinutes * 60_000L);
    }

    /**
     * The next point in time at which one of the {@link #times} lies
     * strictly after {@code nowMillis}, or {@code Long.MAX_VALUE} if there
     * is none.
     */
    long nextTimeOfDay(long nowMillis)
    {
        if (times.isEmpty()) return Long.MAX_VALUE;

        ZonedDateTime now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMillis), zone);
        long best = Long.MAX_VALUE;

        // Today plus the next seven days cover every weekday.
        for (int plus = 0; plus <= 7; plus++)
        {
            // plusDays keeps the local time of day, even across a daylight-saving change.
            ZonedDateTime day = now.plusDays(plus);
            // An empty day set means every day.
            if (!days.isEmpty() && !days.contains(day.getDayOfWeek())) continue;

            for (LocalTime time : times)
            {
                // The time is applied in the schedule's zone; a time that falls in a
                // daylight-saving gap is shifted forward by java.time.
                ZonedDateTime candidate = day.with(time).withNano(0);
                // Strictly after, so a start equal to now is not returned a second time.
                if (candidate.isAfter(now))
                {
                    best = Math.min(best, candidate.toInstant().toEpochMilli());
                }
            }

            // The first day with a hit wins - later days only deliver greater values.
            if (best != Long.MAX_VALUE) break;
        }
        return best;
    }

    /**
     * Parses the schedule section of one hill. An absent section yields
     * {@link #NONE}. Invalid entries get a warning and are skipped.
     */
    static Schedule read(ConfigurationSection section, String origin, Logger log)
    {
        if (section == null) return NONE;

        // Negative values become 0, which means no interval.
        double every = Math.max(0D, section.getDouble("every-minutes", 0D));
        if (every > 0D && every < 1D)
        {
            log.warning(origin + ".every-minutes " + every + " is below one minute - using 1.");
            every = 1D;
        }

        ZoneId zone = ZoneId.systemDefault();
        String zoneName = section.getString("timezone", "");
        // A blank or missing value keeps the machine's zone.
        if (zoneName != null && !zoneName.isBlank())
        {
            try
            {
                zone = ZoneId.of(zoneName.trim());
            }
            catch (DateTimeException e)
            {
                log.warning(origin + ".timezone '" + zoneName + "' is unknown - using "
                        + "the machine's zone " + zone + ".");
            }
        }

        List<LocalTime> times = new ArrayList<>();
        for (String raw : section.getStringList("times"))
        {
            String value = raw.trim();
            try
            {
                // The parser expects two-digit hours, so 9:15 becomes 09:15.
                times.add(LocalTime.parse(value.length() == 4 ? "0" + value : value));
            }
            catch (DateTimeException e)
            {
                log.warning(origin + ".times: '" + raw + "' is not HH:mm - skipped.");
            }
        }

        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (String raw : section.getStringList("days"))
        {
            DayOfWeek day = day(raw);
            if (day == null)
            {
                log.warning(origin + ".days: '" + raw + "' is not a day (MONDAY ... SUNDAY) - skipped.");
                continue;
            }
            days.add(day);
        }

        List<Double> warn = new ArrayList<>();
        for (Object value : section.getList("warn-minutes", List.of()))
        {
            double minutes;
            try
            {
                // Strings such as "2.5" are accepted; "NaN" and "Infinity" parse but are filtered
                // below.
                minutes = value instanceof Number n
                        ? n.doubleValue()
                        : Double.parseDouble(value.toString().trim());
            }
            catch (NumberFormatException e)
            {
                log.warning(origin + ".warn-minutes: '" + value + "' is not a number - skipped.");
                continue;
            }
            // Only positive, finite warning periods count.
            if (minutes > 0D && Double.isFinite(minutes)) warn.add(minutes);
        }
        // Example: [1, 10, 5] becomes [10, 5, 1].
        warn.sort((a, b) -> Double.compare(b, a)); // furthest warning first

        return new Schedule(every, List.copyOf(times), Set.copyOf(days), zone,
                Math.max(0, section.getInt("min-players", 0)), List.copyOf(warn));
    }

    /** German day names in {@link DayOfWeek#getValue()} order - the parser's fallback. */
    private static final String[] GERMAN_DAYS = {"MONTAG", "DIENSTAG", "MITTWOCH", "DONNERSTAG",
            "FREITAG", "SAMSTAG", "SONNTAG"};

    /**
     * Resolves a day written as e.g. MONDAY/tue/sonntag - any prefix of at
     * least two characters that matches a day name (English or German),
     * otherwise {@code null}. A single letter would be ambiguous.
     */
    private static DayOfWeek day(String raw)
    {
        String name = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        // "TU" resolves to TUESDAY, while "T" or "S" alone are rejected.
        if (name.length() < 2) return null;

        for (DayOfWeek day : DayOfWeek.values())
        {
            // English is tried first; the German names only add prefixes such as "DI", "MI", "DO"
            // or "SO".
            if (day.name().startsWith(name)) return day;
        }
        for (int i = 0; i < GERMAN_DAYS.length; i++)
        {
            // DayOfWeek.of counts from 1 for Monday, hence i + 1.
            if (GERMAN_DAYS[i].startsWith(name)) return DayOfWeek.of(i + 1);
        }
        return null;
    }

}
