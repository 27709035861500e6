// Stand-in for a server boss bar: its state and players; the server prints each change once per tick.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

final class StandInBossBar implements BossBar {
    private final StandInServer server;
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    StandInBossBar(StandInServer server, String title, BarColor color, BarStyle style) {
        this.server = server;
        this.title = title;
        this.color = color;
        this.style = style;
    }

    private void changed() {
        server.changed(this);
    }

    /**
     * Unlike a real server, which draws the bar on each client, this prints one line per listening
     * player, with progress as a rounded percent (0.456 shows as 46%); a hidden bar prints
     * nothing.
     */
    void print() {
        if (!visible) return;
        for (Player player : players) {
            server.out("[" + player.getName() + " bossbar] " + StandInServer.readable(title) + " "
                    + Math.round(progress * 100) + "% " + color + " " + style);
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    @Override
    public BarColor getColor() {
        return color;
    }

    @Override
    public void setColor(BarColor color) {
        this.color = color;
        changed();
    }

    @Override
    public BarStyle getStyle() {
        return style;
    }

    @Override
    public void setStyle(BarStyle style) {
        this.style = style;
        changed();
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        if (progress != this.progress) changed();
        this.progress = progress;
    }

    @Override
    public List<Player> getPlayers() {
        return List.copyOf(players);
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
        changed();
    }

    @Override
    public void removeAll() {
        for (Player player : players) server.out("[" + player.getName() + " bossbar] hidden: " + StandInServer.readable(title));
        players.clear();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }
}
