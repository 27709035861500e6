// Stand-in for Paper's org.bukkit.boss.BossBar.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBar {
    String getTitle();

    void setTitle(String title);

    BarColor getColor();

    void setColor(BarColor color);

    BarStyle getStyle();

    void setStyle(BarStyle style);

    double getProgress();

    void setProgress(double progress);

    List<Player> getPlayers();

    void addPlayer(Player player);

    void removeAll();

    boolean isVisible();

    void setVisible(boolean visible);
}
