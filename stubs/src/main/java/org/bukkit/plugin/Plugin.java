package org.bukkit.plugin;

/**
 * Stand-in for the host's Plugin: what the server calls on a loaded plug-in.
 */
public interface Plugin {

    String getName();

    void onEnable();

    void onDisable();
}
