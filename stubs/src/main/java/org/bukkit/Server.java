package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the host's Server: the members that LifeStealGuard and the Bukkit facade call.
 */
public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The online player with this UUID, or null. */
    Player getPlayer(UUID uuid);

    /** A player known by UUID; its name is null when that UUID never played here. */
    OfflinePlayer getOfflinePlayer(UUID uuid);

    /** A player known by name, whether or not that name ever played here. */
    OfflinePlayer getOfflinePlayer(String name);

    Collection<? extends Player> getOnlinePlayers();

    BanList getBanList(BanList.Type type);
}
