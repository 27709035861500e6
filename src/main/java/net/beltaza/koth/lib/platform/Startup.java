package net.beltaza.koth.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * Die Startmeldung eines Plugins.
 */
public final class Startup {

    private Startup() {
    }

    /** Meldet, dass das Plugin laeuft - nach einem gelungenen Start. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " is enabled.");
    }
}
