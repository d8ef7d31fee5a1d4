/*
 * Decides at pre-login whether a connecting player may join, and records their IP once they are
 * let in. onAsyncPreLogin runs a whitelist check, then VPN, new-IP and alt checks; a blocking
 * check disallows the event and returns, so later checks are skipped. onPlayerLogin passes the
 * UUID and IP to AltManager.recordLogin only when the login result is still ALLOWED and the player
 * lacks the bypass permission, so pre-login checks compare against earlier logins only. Staff
 * notices and the ban from the BAN action are scheduled onto the main thread from the async
 * handler.
 */
package com.peltara.guard.listeners;

import com.peltara.guard.LifeStealGuard;
import com.peltara.guard.managers.AltManager;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Handles player pre-login checks:
 *  1. VPN check     — block if IP is a known VPN/proxy
 *  2. New-IP check  — kick if account has history but this IP is never seen before
 *  3. Alt check     — block if IP is already registered to a different account
 *  4. Records the IP only AFTER all checks pass (so alt checks are accurate)
 */
public class PlayerLoginListener implements Listener {

    private final LifeStealGuard plugin;

    public PlayerLoginListener(LifeStealGuard plugin) {
        this.plugin = plugin;
    }

    // ──────────────────────────────────────────────────────
    //  PRE-LOGIN — kick before the player even enters
    // ──────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        FileConfiguration cfg = plugin.getConfig();
        // getHostAddress gives the bare address text without a port; onPlayerLogin records with
        // the same call, so stored IPs and the IPs checked here compare equal.
        String ip   = event.getAddress().getHostAddress();
        String uuid = event.getUniqueId().toString();
        String name = event.getName();

        // ── Whitelist check ────────────────────────────────
        List<String> whitelistedIps = cfg.getStringList("whitelisted-ips");
        // A whitelisted IP skips every check, yet onPlayerLogin still records it for the account.
        if (whitelistedIps.contains(ip)) {
            debug("IP " + ip + " is whitelisted — skipping checks.");
            return;
        }

        // ── VPN check ──────────────────────────────────────
        if (cfg.getBoolean("vpn-check.enabled", true)) {
            if (plugin.getVpnManager().isVpn(ip)) {
                String kickMsg = cfg.getString("vpn-check.kick-message",
                        "&cVPN/Proxy detected! Please disable your VPN.");
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        colorize(kickMsg));
                notifyStaff("&c" + name + " &7was blocked: &cVPN/Proxy detected &8(" + ip + ")");
                plugin.getLogger().info("[VPN] Blocked " + name + " (" + ip + ")");
                return;
            }
        }

        // ── New IP check ────────────────────────────────
        // Rule: if an account has recorded history and this IP has never
        // been seen before for that account, kick immediately.
        // A first-ever login (no history) is not affected by this check.
        if (cfg.getBoolean("new-ip-alert.enabled", true)) {
            AltManager alts = plugin.getAltManager();
            if (alts.hasHistory(uuid) && !alts.isKnownIpForUuid(uuid, ip)) {
                String knownList = String.join(", ", alts.getIpsForUuid(uuid));

                notifyStaff("&6&l⚠ NEW IP KICKED &r&f" + name
                        + " &7tried to join from a &6new IP: &f" + ip
                        + " &8| Known IPs: &7" + knownList);
                plugin.getLogger().warning(
                        "[NEW-IP] Kicked " + name + " — new IP " + ip + " (known: " + knownList + ")");

                String kickMsg = cfg.getString("new-ip-alert.kick-message",
                        "&c&lUnrecognised Location!\n\n" +
                        "&7You are joining from an IP address\n" +
                        "&7that has never been used on this account.\n\n" +
                        "&8If this is you, contact staff to unlock\n" +
                        "&8your account: &f{ip}&8.");
                // The placeholder is replaced in a configured message as well as in the default.
                kickMsg = kickMsg.replace("{ip}", ip);

                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, colorize(kickMsg));
                return;
            }
        }

        // ── Alt check ──────────────────────────────────────
        if (cfg.getBoolean("alt-check.enabled", true)) {
            AltManager alts = plugin.getAltManager();
            if (alts.isAlt(uuid, ip)) {
                // Get names of other accounts on this IP
                Set<String> otherUuids = alts.getAltsOnIp(ip, uuid);
                String others = String.join(", ", otherUuids.stream()
                        .map(u -> {
                            try {
                                // Names are resolved only for the staff notice: an online player
                                // first, then the offline profile; an invalid UUID string falls
                                // back to the raw string, and null or blank names are dropped.
                                Player p = Bukkit.getPlayer(UUID.fromString(u));
                                if (p != null) return p.getName();
                                // use OfflinePlayer name as fallback
                                return Bukkit.getOfflinePlayer(UUID.fromString(u)).getName();
                            } catch (Exception e) { return u; }
                        })
                        .filter(n -> n != null && !n.isBlank())
                        .toList());

                // Uppercased so "ban" in config also bans; any value other than BAN kicks.
                String action = cfg.getString("alt-check.action", "KICK").toUpperCase();
                String notifyMsg = "&e" + name + " &7was blocked: &eAlt account detected &8(IP: " + ip
                        + (others.isBlank() ? "" : " — linked to: " + others) + ")";

                // The login is refused with KICK_BANNED at once, while the name ban is added later
                // on the main thread; the reason is serialized back to ampersand codes for the ban
                // entry, and a null expiry makes the ban permanent.
                if ("BAN".equals(action)) {
                    String banReason = cfg.getString("alt-check.ban-reason", "Alt account detected.");
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                            colorize(banReason));
                    // Actually ban the player via BanList
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                        Bukkit.getBanList(BanList.Type.NAME)
                            .addBan(name, LegacyComponentSerializer.legacyAmpersand()
                                    .serialize(colorize(banReason)), (Date) null, "LifeStealGuard")
                    );
                } else {
                    String kickMsg = cfg.getString("alt-check.kick-message",
                            "&cAlt accounts are not allowed!");
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                            colorize(kickMsg));
                }

                // Sent for both the ban and the kick outcome.
                notifyStaff(notifyMsg);
                plugin.getLogger().info("[ALT] Blocked " + name + " (" + ip + ") — alts: " + others);
            }
        }
    }

    // ──────────────────────────────────────────────────────
    //  ALLOWED LOGIN — record the IP now that it's confirmed
    // ──────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onPlayerLogin(PlayerLoginEvent event) {
        // At MONITOR priority this handler runs after the others, so a login refused by any of
        // them, such as a ban or full server, is not recorded.
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) return;

        Player player = event.getPlayer();
        String ip   = event.getAddress().getHostAddress();
        String uuid = player.getUniqueId().toString();

        // Bypass permission skips recording
        if (player.hasPermission("lifestealguard.bypass")) {
            debug(player.getName() + " has bypass permission — skipping record.");
            return;
        }

        // Record asynchronously
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
            plugin.getAltManager().recordLogin(uuid, ip));
    }

    // ──────────────────────────────────────────────────────
    //  Helpers
    // ──────────────────────────────────────────────────────

    private Component colorize(String msg) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(msg);
    }

    private void notifyStaff(String rawMessage) {
        // notify-staff defaults to true when the key is missing.
        if (!plugin.getConfig().getBoolean("notifications.notify-staff", true)) return;
        String prefix = plugin.getConfig().getString("notifications.notify-prefix", "&8[&cGuard&8] &r");
        Component full = colorize(prefix + rawMessage);
        // This is called from the async pre-login handler, so the player scan and message sends
        // are moved to the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () ->
            Bukkit.getOnlinePlayers().stream()
                  .filter(p -> p.hasPermission("lifestealguard.admin"))
                  .forEach(p -> p.sendMessage(full))
        );
    }

    private void debug(String msg) {
        // Read on every call, so turning debug on or off applies after a config reload.
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("[DEBUG] " + msg);
        }
    }
}
