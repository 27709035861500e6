package net.beltaza.koth.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Basis eines SK-Plugins.
 */
public abstract class SKModule extends JavaPlugin {

    // schaltet das Plugin ueber den PluginManager ab
    protected final void disableSelf() {
        // Runs the normal Bukkit disable path for this plugin.
        getServer().getPluginManager().disablePlugin(this);
    }

    // ob der Befehl zu diesem Plugin gehoert
    protected final boolean owns(PluginCommand command) {
        // A null command counts as not owned.
        return command != null && equals(command.getPlugin());
    }
}
