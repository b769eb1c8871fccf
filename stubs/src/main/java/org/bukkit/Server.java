// Stand-in for the Bukkit API's Server: only the members that Bukkit hands on.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();
}
