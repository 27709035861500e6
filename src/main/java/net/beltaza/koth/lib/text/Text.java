package net.beltaza.koth.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Texte: Platzhalter einsetzen, Farbcodes umsetzen und entfernen, Actionbar.
 */
public final class Text {

    private static final char SECTION = '\u00A7';

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    // beide Formen: &c / &#RRGGBB wie geschrieben, §c / §x§R§R§G§G§B§B wie uebersetzt
    private static final Pattern CODES = Pattern.compile(
            "[&\u00A7]#[0-9a-fA-F]{6}|\u00A7x(?:\u00A7[0-9a-fA-F]){6}|[&\u00A7][0-9a-fk-orA-FK-OR]");

    private Text() {
    }

    /**
     * Setzt {@code %key%} ein. Unbekannte Tokens bleiben stehen, damit PlaceholderAPI sie spaeter fuellen kann.
     */
    public static String apply(String template, Map<String, String> values) {
        if (template == null) return "";
        StringBuilder out = new StringBuilder(template.length() + 16);
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            // Example: "%d%d" is the token d followed by a literal d.
            int end = c == '%' ? template.indexOf('%', i + 1) : -1;
            String value = end < 0 ? null : values.get(template.substring(i + 1, end));
            if (value == null) {
                out.append(c);
                i++;
            } else {
                out.append(value);
                i = end + 1;
            }
        }
        return out.toString();
    }

    /**
     * {@code &}-Codes und {@code &#RRGGBB} in Minecraft-Farbcodes.
     */
    public static String chat(String text) {
        if (text == null || text.isEmpty()) return "";
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        while (hex.find()) {
            StringBuilder code = new StringBuilder().append(SECTION).append('x');
            for (char digit : hex.group(1).toLowerCase().toCharArray()) code.append(SECTION).append(digit);
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);
        char[] chars = out.toString().toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(chars[i + 1]) >= 0) {
                chars[i] = SECTION;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /**
     * Entfernt Farbcodes beider Formen.
     */
    public static String strip(String text) {
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }

    /** Ein Anzeigename fuer ein Item. */
    public static String item(String text) {
        return chat(text);
    }

    /** Lorezeilen fuer ein Item. */
    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) out.add(chat(line));
        }
        return out;
    }

    /** Zeigt den Text in der Actionbar des Spielers. */
    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(text));
    }
}
