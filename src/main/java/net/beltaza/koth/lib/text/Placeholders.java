package net.beltaza.koth.lib.text;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Menuetexte an PlaceholderAPI, wenn es laeuft und {@code menus.placeholderapi} in config.yml an ist.
 */
public final class Placeholders {

    private Placeholders() {
    }

    public static String imMenue(String text) {
        // A line without a percent sign costs nothing.
        if (text == null || text.indexOf('%') < 0 || !an()) return text;
        return PlaceholderAPI.setPlaceholders((OfflinePlayer) null, text);
    }

    public static List<String> imMenue(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(imMenue(line));
        return out;
    }

    private static boolean an() {
        Plugin api = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (api == null || !api.isEnabled()) return false;
        // config.yml is read each time, so a changed switch counts from the next menu on.
        File toggle = new File(JavaPlugin.getProvidingPlugin(Placeholders.class).getDataFolder(), "config.yml");
        return !toggle.isFile() || YamlConfiguration.loadConfiguration(toggle).getBoolean("menus.placeholderapi", true);
    }
}
