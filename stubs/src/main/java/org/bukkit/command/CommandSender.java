package org.bukkit.command;

import net.kyori.adventure.text.Component;

/**
 * Stand-in for the host's CommandSender: the console or a player.
 */
public interface CommandSender {

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
