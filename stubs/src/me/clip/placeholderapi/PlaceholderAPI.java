// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: fills %identifier_params%
// tokens from the registered expansions and leaves the others as they are.
package me.clip.placeholderapi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Pattern TOKEN = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        if (text == null || plugin == null) return text;
        Matcher token = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (token.find()) {
            PlaceholderExpansion expansion = plugin.expansions.get(token.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, token.group(2));
            token.appendReplacement(out, Matcher.quoteReplacement(value == null ? token.group() : value));
        }
        token.appendTail(out);
        return out.toString();
    }

    public static List<String> setPlaceholders(OfflinePlayer player, List<String> text) {
        List<String> out = new ArrayList<>();
        for (String line : text) out.add(setPlaceholders(player, line));
        return out;
    }
}
