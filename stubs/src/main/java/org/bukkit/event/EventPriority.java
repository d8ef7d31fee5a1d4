package org.bukkit.event;

/**
 * Stand-in for the host's EventPriority: handlers run in this order, MONITOR last.
 */
public enum EventPriority {
    NORMAL, HIGH, MONITOR
}
