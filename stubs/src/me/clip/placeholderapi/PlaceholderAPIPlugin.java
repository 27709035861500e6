// Stand-in for PlaceholderAPI's plugin class: keeps the registered expansions.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    private static volatile PlaceholderAPIPlugin instance;

    final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }

    /** Registers the expansion unless its identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        // This method exists only in this stub; real expansions register themselves through
        // PlaceholderExpansion.register().
        return isEnabled() && expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    }
}
