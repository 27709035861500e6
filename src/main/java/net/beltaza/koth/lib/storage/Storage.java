package net.beltaza.koth.lib.storage;

import java.util.Map;

/**
 * Zeilen aus Feldern je Namensraum und Schluessel. Wird von einem einzigen Worker-Thread aufgerufen.
 */
public interface Storage {

    /** Die Felder der Zeile - leer, wenn nichts gespeichert ist. */
    Map<String, String> read(String ns, String key);

    /** Ersetzt die Zeile. */
    void write(String ns, String key, Map<String, String> row);

    /** Schreibt Ausstehendes auf die Platte. */
    void flush();

    void close();
}
