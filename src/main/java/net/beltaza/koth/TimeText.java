/*
 * Turns a number of seconds into display text: the constructor reads four templates from a config
 * section, and format picks one by the largest non-zero unit and fills it with plain and
 * zero-padded values through Text.apply.
 */
package net.beltaza.koth;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.koth.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Stellt eine Frist als Text dar: eine eigene Form pro Groessenordnung, so dass 14 Stunden nicht als "840m 0s" erscheinen.
 */
final class TimeText {

    private final String days;
    private final String hours;
    private final String minutes;
    private final String seconds;

    TimeText(ConfigurationSection cfg) {
        days = read(cfg, "days", "%d%d %h%h");
        hours = read(cfg, "hours", "%h%h %m%m");
        minutes = read(cfg, "minutes", "%m%m %s%s");
        seconds = read(cfg, "seconds", "%s%s");
    }

    private static String read(ConfigurationSection cfg, String key, String fallback) {
        // Without a section, or with a null result, the built-in template is used.
        String value = cfg == null ? null : cfg.getString(key, fallback);
        return value == null ? fallback : value;
    }

    /**
     * Eine Frist in Sekunden, hoechste belegte Einheit zuerst.
     */
    String format(long seconds) {
        // Negative input is treated as zero.
        long remaining = Math.max(0L, seconds);
        long d = remaining / 86400, h = remaining % 86400 / 3600, m = remaining % 3600 / 60, s = remaining % 60;
        // For 50400 seconds, d=0 and h=14, so the hours template is chosen; zero falls through to
        // the seconds template.
        String template = d > 0 ? days : h > 0 ? hours : m > 0 ? minutes : this.seconds;
        Map<String, String> map = new HashMap<>(12);
        map.put("d", String.valueOf(d));
        map.put("h", String.valueOf(h));
        map.put("m", String.valueOf(m));
        map.put("s", String.valueOf(s));
        // The doubled keys carry two-digit values, for example 5 becomes 05.
        map.put("dd", pad(d));
        map.put("hh", pad(h));
        map.put("mm", pad(m));
        map.put("ss", pad(s));
        return Text.apply(template, map);
    }

    private static String pad(long value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
