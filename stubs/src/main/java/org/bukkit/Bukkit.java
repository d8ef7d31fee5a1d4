package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Stand-in for the host's Bukkit facade: each static call is handed to the running server.
 */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** Set by the server as it starts; a later server replaces an earlier one. */
    public static void setServer(Server running) {
        server = running;
    }

    public static Player getPlayer(UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return server.getOfflinePlayer(uuid);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static BanList getBanList(BanList.Type type) {
        return server.getBanList(type);
    }
}
