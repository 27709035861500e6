/*
 * Keeps the whole file in one in-memory YamlConfiguration that the synchronized methods share with
 * a changed flag. read and write touch only memory, and write sets the flag. flush saves the file
 * only while the flag is set, and close is one final flush.
 */
package net.beltaza.koth.lib.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Der Speicher als YAML-Datei: {@code <ns>.<key>.<feld>: wert}.
 */
final class YamlStorage implements Storage {

    private final File file;
    private final Logger log;
    private final YamlConfiguration yaml = new YamlConfiguration();
    private boolean geaendert;

    YamlStorage(File file, Logger log) {
        this.file = file;
        this.log = log;
        // Without a file the store starts empty; the file is created on the first flush after a
        // write.
        if (!file.isFile()) return;
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            log.warning(file.getName() + " could not be read (" + e.getMessage()
                    + ") - starting empty. The file is replaced on the next write.");
        }
    }

    @Override
    public synchronized Map<String, String> read(String ns, String key) {
        Map<String, String> row = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(ns + "." + key);
        if (section != null) {
            for (String field : section.getKeys(false)) row.put(field, section.getString(field));
        }
        return row;
    }

    @Override
    public synchronized void write(String ns, String key, Map<String, String> row) {
        // Clearing the row first drops fields missing from the new row: old fields a and b,
        // written {a}, leave only a.
        yaml.set(ns + "." + key, null);
        row.forEach((field, value) -> yaml.set(ns + "." + key + "." + field, value));
        geaendert = true;
    }

    @Override
    public synchronized void flush() {
        if (!geaendert) return;
        try {
            yaml.save(file);
            // The flag is cleared only after a successful save, so a failed save is tried again on
            // the next flush.
            geaendert = false;
        } catch (IOException e) {
            log.warning("Could not write " + file.getName() + ": " + e);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
