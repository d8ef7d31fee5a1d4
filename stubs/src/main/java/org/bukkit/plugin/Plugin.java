package org.bukkit.plugin;

/**
 * Stand-in for the host's Plugin: what the server calls on a loaded plug-in.
 */
public interface Plugin {

    void onEnable();

    void onDisable();
}
