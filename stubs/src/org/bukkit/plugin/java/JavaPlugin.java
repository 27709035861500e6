// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plugin's folder, packaged files,
// logger and commands. init and setEnabled are the stand-in server's own hooks.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URL source;
    private Logger logger;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URL source, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.source = source;
        this.logger = logger;
    }

    /** Switches the plugin on or off, calling onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** A file packaged with the plugin (in its jar or classes folder), or null. */
    @Override
    public final InputStream getResource(String filename) {
        if (source == null) return null;
        try {
            String base = source.toString();
            URL url = base.endsWith(".jar") ? new URL("jar:" + base + "!/" + filename) : new URL(source, filename);
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException missing) {
            return null;
        }
    }

    @Override
    public final void saveResource(String resourcePath, boolean replace) {
        // An empty path is not rejected here; Bukkit throws IllegalArgumentException for a null or
        // empty one first.
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    /** A command of this plugin by name; the plugin:name form when another plugin took the name. */
    public PluginCommand getCommand(String name) {
        // The name is looked up as given here; Bukkit lowercases it before both lookups.
        PluginCommand command = server.getPluginCommand(name);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + name);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** The plugin whose jar or classes folder holds the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        // Found by matching the code location with each registered plugin's source here; Bukkit
        // asks the class's plugin class loader and throws different errors.
        String where = clazz.getProtectionDomain().getCodeSource().getLocation().toString();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin instanceof JavaPlugin java && java.source != null && where.equals(java.source.toString())) {
                return java;
            }
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plugin");
    }
}
