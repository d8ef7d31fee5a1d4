package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the host's BukkitScheduler. The stand-in server runs each task at once on the
 * calling thread, so its console output keeps the order of events.
 */
public interface BukkitScheduler {

    void runTask(Plugin plugin, Runnable task);

    void runTaskAsynchronously(Plugin plugin, Runnable task);
}
