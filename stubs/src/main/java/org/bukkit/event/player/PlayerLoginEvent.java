package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

/**
 * Stand-in for the host's PlayerLoginEvent: a player who passed pre-login and is being let in.
 */
public class PlayerLoginEvent {

    /** The stand-in server only fires this event for a join it lets in. */
    public enum Result { ALLOWED }

    private final Player player;
    private final InetAddress address;
    private final InetAddress realAddress;

    /** {@code address} is the player's; {@code realAddress} is the connection's, a proxy's if one forwards. */
    public PlayerLoginEvent(Player player, InetAddress address, InetAddress realAddress) {
        this.player = player;
        this.address = address;
        this.realAddress = realAddress;
    }

    public Player getPlayer() {
        return player;
    }

    public InetAddress getAddress() {
        return address;
    }

    public InetAddress getRealAddress() {
        return realAddress;
    }

    public Result getResult() {
        return Result.ALLOWED;
    }
}
