package org.bukkit.command;

/**
 * Stand-in for the host's Command: the plug-in only receives it and reads nothing of it.
 */
public class Command {
}
