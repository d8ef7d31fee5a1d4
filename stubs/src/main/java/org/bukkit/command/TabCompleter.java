package org.bukkit.command;

import java.util.List;

/**
 * Stand-in for the host's TabCompleter: suggests the argument being typed.
 */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
