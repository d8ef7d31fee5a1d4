package org.bukkit.event;

/**
 * Stand-in for the host's Listener: marks a class whose {@link EventHandler} methods get events.
 */
public interface Listener {
}
