package net.beltaza.koth.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A YAML file in the plugin folder, by default under lang/<language>/, filled from the packaged
 * defaults. A file that failed to parse is never saved over.
 */
public class ConfigFile {

    /**
     * Ohne Sprache in {@code config.yml} laeuft das Plugin auf Englisch.
     */
    public static final String DEFAULT_LANGUAGE = "EN";

    private static final String TOGGLE = "config.yml";

    /**
     * Die Sprache je Plugin, nachgeschlagen genau einmal.
     */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /**
     * Plugin/Sprache-Paare, fuer die die fehlende Uebersetzung schon gemeldet wurde.
     */
    private static final Set<String> GEWARNT = ConcurrentHashMap.newKeySet();

    /**
     * Alte flache Dateien, die schon als nicht mehr gelesen gemeldet wurden.
     */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    private final String path;
    private final String realPath;
    private final File file;

    private boolean kaputt;   // Datei hat sich nicht einlesen lassen - speichern waere Datenverlust

    private YamlConfiguration config;

    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    /**
     * Eine Datei, die direkt im Plugin-Ordner liegt und nicht unter {@code lang/}.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // Example: language DE and messages.yml give lang/DE/messages.yml. Building the object can
        // already create config.yml.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * Die Sprache, in der dieses Plugin schreibt.  <p>
     * Sie liegt in {@code config.yml}; fehlt die Datei, wird sie angelegt.
     */
    public static String language(Plugin plugin) {
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> readLanguage(plugin));
    }

    private static String readLanguage(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);
        if (!toggle.exists()) {
            // The folder must exist before config.yml can be written into it.
            plugin.getDataFolder().mkdirs();

            // eine alte Sprachwahl aus settings.yml wird in die neue config.yml uebernommen
            String oldLanguage = carriedLanguage(plugin);
            if (plugin.getResource(TOGGLE) != null) {
                plugin.saveResource(TOGGLE, false);
                if (oldLanguage != null) {
                    // carryLanguage replaces the literal text "language: EN", so the packaged
                    // config.yml must contain exactly that line for the old choice to be kept.
                    carryLanguage(plugin, toggle, oldLanguage);
                }
            } else {
                // das Paket bringt keine config.yml mit: die Standardfassung schreiben
                writeDefaultToggle(plugin, toggle);
                if (oldLanguage != null) {
                    carryLanguage(plugin, toggle, oldLanguage);
                }
            }
        }
        String configured = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);
        // Example: " de " gives "DE"; a blank value gives EN.
        return configured == null || configured.isBlank()
                ? DEFAULT_LANGUAGE
                : configured.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Die Sprachwahl, wie sie vor config.yml in {@code settings.yml} stand.  <p>
     * {@code settings.yml} wird nur gelesen, nicht veraendert.
     */
    private static String carriedLanguage(Plugin plugin) {
        File old = new File(plugin.getDataFolder(), "settings.yml");
        if (!old.isFile()) return null;
        String configured = YamlConfiguration.loadConfiguration(old).getString("language");
        if (configured == null || configured.isBlank()) return null;
        String language = configured.trim().toUpperCase(Locale.ROOT);
        // Englisch ist ohnehin der Standard und muss nicht uebertragen werden
        return language.equals(DEFAULT_LANGUAGE) ? null : language;
    }

    /**
     * Traegt eine alte Sprachwahl in die frische config.yml hinueber.
     */
    private static void carryLanguage(
            Plugin plugin, File toggle, String language) {
        try {
            // ersetzt die Standardzeile "language: EN"
            String text = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            Files.writeString(toggle.toPath(),
                    text.replace("language: " + DEFAULT_LANGUAGE, "language: " + language),
                    StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + language + ") over into " + TOGGLE + ".");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + language + " in " + TOGGLE + " yourself.");
        }
    }

    /**
     * Die Sprachweiche, wenn das Paket keine mitbringt.
     */
    private static void writeDefaultToggle(Plugin plugin, File toggle) {
        // The line "language: EN" must stay as written, because carryLanguage looks for that exact
        // text.
        String text = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            Files.writeString(toggle.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning(TOGGLE + " liess sich nicht anlegen: " + e + " - ich bleibe auf " + DEFAULT_LANGUAGE + ".");
        }
    }

    /**
     * Set by load(boolean, String...) and kept for later load(boolean) calls on the same object.
     */
    private String[] eigeneAbschnitte = new String[0];

    public ConfigFile load(boolean aktualisieren, String... startzeilen) {
        // Null means no section is protected.
        this.eigeneAbschnitte = startzeilen == null ? new String[0] : startzeilen;
        return load(aktualisieren);
    }

    /**
     * Example: section "hills" protects "hills" and "hills.a.x", but not "hillsextra".
     */
    private static boolean gehoertDemKaeufer(String pfad, Set<String> abschnitte) {
        for (String a : abschnitte) {
            // der Abschnitt selbst oder ein Schluessel darunter
            if (pfad.equals(a) || pfad.startsWith(a + ".")) return true;
        }
        return false;
    }

    // je Plugin und Datei wird eine Ergaenzung hoechstens beim ersten Laden gemeldet und gespeichert
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    // ein geleerter Abschnitt zaehlt nicht als belegt
    private boolean istBelegt(String abschnitt) {
        if (!config.contains(abschnitt)) return false;
        var cs = config.getConfigurationSection(abschnitt);
        // A plain value counts as present. An emptied section is not protected, so the packaged
        // entries are written into it again.
        return cs == null || !cs.getKeys(false).isEmpty();
    }

    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> set = new HashSet<>();
        for (String e : eigeneAbschnitte) {
            // Only filled sections are protected, so the entries kept under them are exactly the
            // ones already written there.
            if (istBelegt(e)) {
                set.add(e);
            }
        }
        return set;
    }

    public ConfigFile load(boolean aktualisieren) {
        // This move must happen before the existence check, or a moved file would be recreated
        // from the defaults.
        holeAlteDatei();
        // fehlt die Datei, wird sie aus dem Paket angelegt
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String quelle = quelle();
            // Without a packaged source the file stays missing, and the config stays empty.
            if (quelle != null) schreibe(quelle);
        }
        config = new YamlConfiguration();
        // a fixed file counts as readable again when load() runs once more on this object
        kaputt = false;
        try {
            // A missing file gives an empty config instead of an exception.
            if (file.isFile()) config.load(file);
        } catch (InvalidConfigurationException e) {
            // kaputt blocks both save() and adding missing keys until this object loads a readable file.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");
            // config wird stattdessen mit den Vorgaben aus dem Paket gefuellt
            String defaults = quelle();
            if (defaults != null) {
                try (var in = plugin.getResource(defaults)) {
                    if (in != null) {
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ignored) {
                }
            }
        } catch (IOException e) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }
        // fehlende Schluessel nur ergaenzen, wenn die Datei lesbar war
        if (aktualisieren && !kaputt) ergaenze();
        return this;
    }

    /**
     * Woher die Vorgaben kommen: die eigene Sprache, dann Englisch, dann die Datei ohne {@code lang/}.
     */
    private String quelle() {
        // Lookup order, e.g. lang/DE/x.yml, then lang/EN/x.yml, then x.yml.
        if (plugin.getResource(realPath) != null) return realPath;

        String englisch = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // When the own language is EN and the first check missed, there is nothing to warn about.
        if (!realPath.equals(englisch) && plugin.getResource(englisch) != null) {
            String hinweis = plugin.getName() + "/" + language(plugin);
            // The warning appears once per plugin and language.
            if (GEWARNT.add(hinweis)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin - using English. Set language: EN in "
                        + TOGGLE + " to silence this.");
            }
            return englisch;
        }

        // eine Datei ohne Sprachordner im Paket
        return plugin.getResource(path) != null ? path : null;
    }

    private void schreibe(String quelle) {
        // saveResource writes under the same name it reads, so fallback sources are copied into
        // realPath instead.
        if (quelle.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (var in = plugin.getResource(quelle)) {
            if (in != null) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /**
     * Fuellt fehlende Schluessel auf: zuerst aus der eigenen Sprache, dann aus Englisch.
     */
    private void ergaenze() {
        // Calling quelle() again does not repeat its warning, because that warning is kept in
        // GEWARNT.
        boolean neu = ergaenzeAus(quelle());
        String englisch = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // When the own source already is the English file, the second pass is skipped.
        if (!englisch.equals(quelle())) neu |= ergaenzeAus(englisch);
        // The file is marked on first load even if nothing was added, so keys added by a later
        // load in the same run stay in memory only.
        boolean erstesMal = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (neu && erstesMal) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    private boolean ergaenzeAus(String quelle) {
        if (quelle == null) return false;
        var in = plugin.getResource(quelle);
        if (in == null) return false;

        var defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        Set<String> zuSchuetzen = vorhandeneEigeneAbschnitte();
        boolean geaendert = false;
        for (String key : defaults.getKeys(true)) {
            // Only leaf values are copied; the sections above them arise when those values are
            // set.
            if (defaults.isConfigurationSection(key)) continue;
            // Existing values are never overwritten.
            if (!config.contains(key) && !gehoertDemKaeufer(key, zuSchuetzen)) {
                config.set(key, defaults.get(key));
                // Comments are copied with each key, so new options arrive documented.
                config.setComments(key, defaults.getComments(key));
                geaendert = true;
            }
        }
        return geaendert;
    }

    /**
     * Holt eine alte flache Datei in den Unterordner {@code lang/EN/}.
     */
    private void holeAlteDatei() {
        // Files outside lang/ have nothing to move.
        if (realPath.equals(path)) return;
        File old = new File(plugin.getDataFolder(), path);
        if (!old.isFile()) return;

        // An old flat file always goes to the EN folder, whatever language is configured.
        File inNeu = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);
        if (inNeu.exists()) {
            // beide gibt es: die alte bleibt liegen und wird nur einmal gemeldet
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. Edit "
                        + realPath + " instead - your changes there are ignored.");
            }
            return;
        }

        try {
            inNeu.getParentFile().mkdirs();
            // If an atomic move is not possible, the IOException leaves the old file where it is,
            // and the packaged defaults are used.
            Files.move(old.toPath(), inNeu.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/" + DEFAULT_LANGUAGE + "/" + path
                    + " - that is where anything with text in it lives now.");
            // For another language realPath is not the moved file, so load() then creates it from
            // the defaults.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so "
                        + realPath + " was created fresh from the plugin. Anything you had changed is kept in lang/"
                        + DEFAULT_LANGUAGE + "/" + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    /**
     * Liefert die YAML - {@code load()} muss vorher gelaufen sein.
     */
    public YamlConfiguration yaml() {
        // Calling this before load() throws.
        if (config == null) throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    public void save() {
        if (kaputt) {
            // eine fehlerhafte Datei wird nicht ueberschrieben
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            // The folder is created again in case it was removed after loading.
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    /**
     * Der Name der Datei im Paket - was {@code getResource} braucht.
     */
    public String path() {
        return path;
    }

    /**
     * Wo die Datei wirklich liegt - bei Sprachdateien unter {@code lang/XX/}.
     */
    public String realPath() {
        return realPath;
    }
}
