package net.beltaza.koth.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Baut den Speicher nach dem Abschnitt {@code storage}: eine YAML-Datei im Plugin-Ordner.
 */
public final class StorageFactory {

    private static final String DATEI = "data/storage.yml";

    private StorageFactory() {
    }

    /** Der Abschnitt darf fehlen; dann gilt data/storage.yml. */
    public static Storage baue(Plugin plugin, ConfigurationSection storage) {
        String path = storage == null ? DATEI : storage.getString("file", DATEI);
        return new YamlStorage(new File(plugin.getDataFolder(), path == null || path.isBlank() ? DATEI : path),
                plugin.getLogger());
    }
}
