/*
 * Tests how ConfigFile chooses a language folder, moves flat files from the plugin folder into it,
 * fills in missing keys, and refuses to overwrite a file it could not parse. plugin() builds a
 * fresh JavaPlugin on a temporary folder, gives it a logger that records every message into log,
 * and writes any starting files. load() then reads a path with defaults enabled, and count()
 * checks how many times a warning was logged. Each case calls plugin() again before moving on, so
 * every scenario starts with an empty data folder.
 */
package net.beltaza.koth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.beltaza.koth.lib.config.ConfigFile;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    /**
     * The prefix the bundled settings file supplies; the tests expect it whenever a file was built
     * from the defaults rather than from a user's text.
     */
    static final String PREFIX = "&8[&#FFD900KOTH&8] &7";
    @TempDir
    File dir;
    /**
     * Filled by the handler from ScheduleTest.log, so warnings from ConfigFile can be counted.
     */
    final List<String> log = new ArrayList<>();
    JavaPlugin p;

    // a new name each time: ConfigFile caches the language per plugin name
    void plugin(String folder, String... files) throws Exception {
        // JavaPlugin is abstract, so an empty anonymous subclass is enough to get a plugin object.
        p = new JavaPlugin() {
        };
        // The folder argument is also the data folder name, so plugin("de") gets a folder named
        // de.
        p.init(null, new PluginDescriptionFile(folder + System.nanoTime(), "1", "x"), new File(dir, folder),
                new File("target/classes").toURI().toURL(), ScheduleTest.log(log));
        // Files come as path/text pairs; an odd count makes files[i + 1] throw.
        for (int i = 0; i < files.length; i += 2) write(files[i], files[i + 1]);
    }

    void write(String path, String text) throws Exception {
        // Paths are relative to the data folder, and parents are created so that lang/EN/... paths
        // work.
        File f = new File(p.getDataFolder(), path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    String read(String path) throws Exception {
        return Files.readString(new File(p.getDataFolder(), path).toPath());
    }

    /**
     * own names sections whose entries belong to the user; the defaults are not merged into them
     * while they have content.
     */
    ConfigFile load(String path, String... own) {
        return new ConfigFile(p, path).load(true, own);
    }

    long count(String fragment) {
        return log.stream().filter(l -> l.contains(fragment)).count();
    }

    @Test
    void languageChoiceAndOldFlatFiles() throws Exception {
        // A flat settings.yml without a language key leads to EN, and its values end up under
        // lang/EN.
        plugin("en", "settings.yml", "prefix: mine\n");
        ConfigFile f = load("settings.yml");
        assertTrue(read("config.yml").contains("language: EN"));
        assertEquals("lang/EN/settings.yml", f.realPath());
        assertEquals("mine", f.yaml().getString("prefix"));
        // Once lang/EN exists, a new flat file is ignored: two more loads give one warning and
        // leave it untouched.
        write("settings.yml", "prefix: old\n");
        load("settings.yml");
        assertEquals("mine", load("settings.yml").yaml().getString("prefix"));
        assertEquals(1, count("settings.yml in the plugin folder is NOT read any more"));
        assertEquals("prefix: old\n", read("settings.yml"));

        // A language key inside the old flat file selects DE; the flat content goes to EN, and DE
        // is built fresh from the defaults.
        plugin("de", "settings.yml", "language: de\nprefix: mine\n");
        f = load("settings.yml");
        assertTrue(read("config.yml").contains("language: DE"));
        assertEquals("lang/DE/settings.yml", f.realPath());
        assertEquals(PREFIX, f.yaml().getString("prefix"));
        assertTrue(read("lang/EN/settings.yml").contains("prefix: mine"));
        // No DE resource exists for this file, so it warns once.
        load("menu-koths.yml");
        assertEquals(1, count("No DE translation"));
        Harness.has(log, "You run language: DE, so lang/DE/settings.yml was created fresh");
    }

    @Test
    void missingKeysAreAddedOnceButNotToOwnSectionsOrBrokenFiles() throws Exception {
        plugin("p");
        String stripped = new String(getClass().getResourceAsStream("/lang/EN/settings.yml").readAllBytes());
        // Cuts everything up to the first blank line and changes one message, so the file lacks
        // its header but keeps a user edit.
        stripped = stripped.substring(stripped.indexOf("\n\n") + 2).replace("&cContested!", "&cBusy!");
        write("lang/EN/settings.yml", stripped);
        load("settings.yml");
        String saved = read("lang/EN/settings.yml");
        // The missing keys came back above prefix, and the edited message survived.
        assertTrue(saved.contains("hex work.\nprefix:") && saved.contains("&cBusy!"), saved);
        // Writing the same stripped text again gives no second rewrite: the file stays as written
        // and the notice was logged once.
        write("lang/EN/settings.yml", stripped);
        assertEquals(PREFIX, load("settings.yml").yaml().getString("prefix"));
        assertEquals(stripped, read("lang/EN/settings.yml"));
        assertEquals(1, count("Added new options to lang/EN/settings.yml"));

        write("lang/EN/menu-koths.yml", "items:\n  '#': {material: STONE}\n");
        ConfigFile m = load("menu-koths.yml", "items");
        assertEquals("STONE", m.yaml().getString("items.#.material"));
        assertNull(m.yaml().get("items.i"));
        assertNotNull(m.yaml().get("menu.title"));
        // An empty own section counts as having no content, so the defaults fill it.
        write("lang/EN/menu-koths.yml", "items: {}\n");
        assertEquals("CLOCK", load("menu-koths.yml", "items").yaml().getString("items.i.material"));
        // Unparsable YAML: the defaults are used in memory, and save() leaves the broken text on
        // disk.
        write("lang/EN/settings.yml", "prefix: [oops\n");
        ConfigFile f = load("settings.yml");
        assertEquals(PREFIX, f.yaml().getString("prefix"));
        f.save();
        assertEquals("prefix: [oops\n", read("lang/EN/settings.yml"));
        assertEquals(1, count("Not writing lang/EN/settings.yml"));
        write("lang/EN/settings.yml", "prefix: fixed\n");
        // After the file is fixed, load(true) re-reads it and save() writes again.
        f.load(true).yaml().set("prefix", "saved");
        f.save();
        assertTrue(read("lang/EN/settings.yml").startsWith("prefix: saved\n"));
    }
}
