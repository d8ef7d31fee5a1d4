package org.bukkit;

import java.util.Date;

/**
 * Stand-in for the host's ban list: the one call LifeStealGuard makes.
 */
public interface BanList {

    /** Which kind of target a ban list holds. */
    enum Type { NAME }

    /** Bans {@code target}; a null {@code expires} bans for good. */
    void addBan(String target, String reason, Date expires, String source);
}
