package net.beltaza.koth;

import java.lang.reflect.Method;
import java.util.UUID;

import net.beltaza.koth.lib.SKLookup;

import org.bukkit.plugin.Plugin;

/**
 * Fragt SKTeam per Reflexion nach dem Team eines Spielers. Fehlt SKTeam oder
 * schlaegt der Aufruf fehl, liefert sie {@code null}.
 */
final class TeamBridge {

    // die zuletzt gesehene SKTeam-Instanz und ihre nachgeschlagenen Methoden
    private volatile Plugin known;
    private volatile Method idOf;
    private volatile Method nameOf;

    /** SKTeam ist da und laeuft. */
    boolean present() {
        Plugin team = SKLookup.find("SKTeam");
        return team != null && team.isEnabled();
    }

    /**
     * Team-ID eines Spielers, oder {@code null}, wenn er keines hat oder SKTeam
     * fehlt.
     */
    String teamId(UUID player) {
        return ask(player, true);
    }

    /** Name des Teams, oder {@code null}. */
    String teamName(UUID player) {
        return ask(player, false);
    }

    private String ask(UUID player, boolean id) {
        Plugin team = SKLookup.find("SKTeam");
        if (team == null || !team.isEnabled() || player == null) return null;
        try {
            // The methods are looked up again whenever the lookup returns a different Plugin
            // object, because a Method from an older SKTeam class cannot be invoked on a new
            // instance.
            if (team != known) {
                Class<?> type = team.getClass();
                idOf = type.getMethod("teamIdOf", UUID.class);
                nameOf = type.getMethod("teamNameOf", UUID.class);
                // known is set last, so a failed getMethod leaves it unchanged and the lookup is
                // retried on the next call.
                known = team;
            }
            Object value = (id ? idOf : nameOf).invoke(team, player);
            // Any return type is accepted and turned into text; a null result means no team.
            return value == null ? null : value.toString();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // ein fehlgeschlagener SKTeam-Aufruf zaehlt als "kein Team"
            return null;
        }
    }
}
