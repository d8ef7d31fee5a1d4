package com.peltara.guard;

import com.peltara.guard.commands.GuardCommand;
import com.peltara.guard.listeners.PlayerLoginListener;
import com.peltara.guard.managers.AltManager;
import com.peltara.guard.managers.VpnManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * LifeStealGuard — main plugin class.
 *
 * Features
 * ─────────
 *  • VPN / Proxy detection on every join (async, cached)
 *  • Alt-account detection via IP tracking — kick or ban
 *  • Full admin command suite (/lsg)
 */
public final class LifeStealGuard extends JavaPlugin {

    private AltManager altManager;
    private VpnManager vpnManager;

    @Override
    public void onEnable() {
        // Writes the bundled config only when no config file exists yet, so an admin's edited file
        // is never overwritten.
        saveDefaultConfig();

        // Initialise managers
        altManager  = new AltManager(this);
        vpnManager  = new VpnManager(this);

        // Register listener
        getServer().getPluginManager()
                .registerEvents(new PlayerLoginListener(this), this);

        // Register command executor and tab completer
        GuardCommand cmd = new GuardCommand(this);
        getCommand("lifestealguard").setExecutor(cmd);
        getCommand("lifestealguard").setTabCompleter(cmd);

        getLogger().info("LifeStealGuard enabled — anti-alt and anti-VPN protection active.");
    }

    @Override
    public void onDisable() {
        // Bukkit calls onDisable even when onEnable threw early, so altManager can still be null
        // here.
        if (altManager != null) {
            altManager.save();
        }
        getLogger().info("LifeStealGuard disabled.");
    }

    public AltManager getAltManager() {
        return altManager;
    }

    public VpnManager getVpnManager() {
        return vpnManager;
    }

    /**
     * Reload the plugin configuration from disk.
     */
    public void reload() {
        // Commands and listeners call getConfig on every use, so new values apply on their next
        // call without re-registering anything.
        reloadConfig();
        vpnManager.clearCache();  // drop cached VPN results
        getLogger().info("LifeStealGuard configuration reloaded.");
    }
}
