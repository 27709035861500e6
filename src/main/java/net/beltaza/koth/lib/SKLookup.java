package net.beltaza.koth.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Findet andere Plugins beim Namen.
 */
public final class SKLookup {
    private SKLookup() {
    }

    // fragt Bukkit jedes Mal neu, nichts wird zwischengespeichert
    public static Plugin find(String name) {
        // Returns null when no plugin by that name is loaded; callers check isEnabled themselves.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
