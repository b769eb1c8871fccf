// Stand-in for the Bukkit API's Player: the plugin only counts them.
package org.bukkit.entity;

public interface Player {
}
