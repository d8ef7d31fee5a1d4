package org.bukkit;

import java.util.UUID;

/**
 * Stand-in for the host's OfflinePlayer: a player who may or may not be online or known.
 */
public interface OfflinePlayer {

    /** The name, or null when the server never saw this player. */
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
