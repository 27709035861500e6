// Stand-in for the SKTeam plugin: which team each player is in (teamIdOf, teamNameOf) and the
// command "team admin score <team> add <points>", which adds to a team's score.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class SKTeam extends JavaPlugin implements CommandExecutor {
    private final Map<UUID, String[]> teams = new ConcurrentHashMap<>();
    private final Map<String, Long> scores = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getCommand("team").setExecutor(this);
    }

    void join(UUID player, String id, String name) {
        teams.put(player, new String[] {id, name});
    }

    public String teamIdOf(UUID player) {
        String[] team = teams.get(player);
        return team == null ? null : team[0];
    }

    public String teamNameOf(UUID player) {
        String[] team = teams.get(player);
        return team == null ? null : team[1];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 5 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("score")
                && args[3].equalsIgnoreCase("add")) {
            try {
                long total = scores.merge(args[2], Long.parseLong(args[4]), Long::sum);
                sender.sendMessage("Team " + args[2] + " now has " + total + " points.");
                return true;
            } catch (NumberFormatException ignored) {
                // falls through to the usage
            }
        }
        sender.sendMessage("Usage: /team admin score <team> add <points>");
        return true;
    }
}
