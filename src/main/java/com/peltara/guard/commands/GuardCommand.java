/*
 * Runs the admin command: onCommand checks the admin permission, then sends the first argument to
 * a handler that reloads config, shows a player's recorded IPs, lists linked accounts, or edits
 * the whitelisted-ips config list. The check and alts handlers read AltManager records on an async
 * scheduler task, build the whole reply in a StringBuilder, then return to the main thread with
 * runTask to send it. Every reply goes through send, which adds the configured prefix to each
 * line. Tab completion offers the subcommand names, and online player names for check and alts.
 */
package com.peltara.guard.commands;

import com.peltara.guard.LifeStealGuard;
import com.peltara.guard.managers.AltManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class GuardCommand implements CommandExecutor, TabCompleter {

    /**
     * Read only by onTabComplete; onCommand dispatches through its own switch, so a new subcommand
     * has to be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "check", "alts", "whitelist", "unwhitelist", "reload", "help"
    );

    private final LifeStealGuard plugin;

    public GuardCommand(LifeStealGuard plugin) {
        this.plugin = plugin;
    }

    // ──────────────────────────────────────────────────────
    //  Command dispatch
    // ──────────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path in onCommand returns true, so Bukkit never prints the command's usage text;
        // all errors reach the sender through send instead.
        if (!sender.hasPermission("lifestealguard.admin")) {
            send(sender, "&cYou don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Only the subcommand is lowercased, so "CHECK" and "Check" dispatch the same way while
        // the argument after it keeps its case.
        switch (args[0].toLowerCase()) {
            case "help"          -> sendHelp(sender, label);
            case "reload"        -> handleReload(sender);
            case "check"         -> handleCheck(sender, args);
            case "alts"          -> handleAlts(sender, args);
            case "whitelist"     -> handleWhitelist(sender, args, true);
            case "unwhitelist"   -> handleWhitelist(sender, args, false);
            default -> send(sender, "&cUnknown subcommand. Use &f/" + label + " help &cfor a list.");
        }
        return true;
    }

    // ──────────────────────────────────────────────────────
    //  Sub-command handlers
    // ──────────────────────────────────────────────────────

    private void handleReload(CommandSender sender) {
        plugin.reload();
        send(sender, "&aConfiguration reloaded successfully.");
    }

    private void handleCheck(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "&cUsage: /lsg check <player>");
            return;
        }

        String name = args[1];
        // The offline-player lookup, the AltManager reads and the per-IP VPN checks all run in
        // this async task; anything sent to the sender is scheduled back onto the main thread with
        // runTask.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            @SuppressWarnings("deprecation")
            OfflinePlayer target = Bukkit.getOfflinePlayer(name);
            // A name counts only if that player has joined before or is online now; otherwise the
            // reply is a single error line and nothing else is looked up.
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        send(sender, "&cPlayer &f" + name + " &chas never played on this server."));
                return;
            }

            // The UUID's standard string form is the key passed to AltManager and compared against
            // in the filter below.
            String uuid = target.getUniqueId().toString();
            AltManager alts = plugin.getAltManager();
            List<String> ips = alts.getIpsForUuid(uuid);

            StringBuilder sb = new StringBuilder();
            sb.append("&8&m          &r &eGuard Check: &f").append(name).append(" &8&m          \n");

            if (ips.isEmpty()) {
                sb.append("&7No IP records found.\n");
            } else {
                for (String ip : ips) {
                    boolean isVpn = plugin.getVpnManager().isVpn(ip);
                    sb.append(" &7IP: &f").append(ip);
                    sb.append(isVpn ? " &c[VPN/PROXY]" : " &a[Clean]");
                    sb.append("\n");

                    // Show other accounts on the same IP
                    var accountsOnIp = alts.getUuidsForIp(ip);
                    // The set for an IP includes the target account, so a size above one means at
                    // least one other account shares it; the filter below drops the target's own
                    // UUID from the printed names.
                    if (accountsOnIp.size() > 1) {
                        sb.append("   &7Shared with: &e");
                        accountsOnIp.stream()
                              .filter(u -> !u.equals(uuid))
                              .map(u -> {
                                  // A stored entry that is not a valid UUID makes fromString
                                  // throw, and a profile with no known name returns null; both
                                  // cases print the raw string.
                                  try {
                                      @SuppressWarnings("deprecation")
                                      var p = Bukkit.getOfflinePlayer(UUID.fromString(u));
                                      return p.getName() != null ? p.getName() : u;
                                  } catch (Exception e) { return u; }
                              })
                              .forEach(n -> sb.append(n).append(" "));
                        sb.append("\n");
                    }
                }
            }
            // The closing rule has no newline, so send turns it into the final line of the reply.
            sb.append("&8&m                                        ");

            plugin.getServer().getScheduler().runTask(plugin, () ->
                    send(sender, sb.toString()));
        });
    }

    private void handleAlts(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "&cUsage: /lsg alts <player|ip>");
            return;
        }

        String query = args[1];
        AltManager alts = plugin.getAltManager();
        boolean isIp = query.matches("^[\\d.:]+$");

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Set<String> uuids;
            String label;

            if (isIp) {
                // For an IP query the set is used as returned, so every account recorded on that
                // IP is listed.
                uuids = alts.getUuidsForIp(query);
                label = "IP " + query;
            } else {
                @SuppressWarnings("deprecation")
                OfflinePlayer target = Bukkit.getOfflinePlayer(query);
                if (!target.hasPlayedBefore() && !target.isOnline()) {
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                            send(sender, "&cPlayer &f" + query + " &chas never played on this server."));
                    return;
                }
                String uuid = target.getUniqueId().toString();
                // Collect all accounts linked via any shared IP
                Set<String> linked = new HashSet<>();
                // One hop only: if A has IPs X and Y, X holds A and B, and Y holds A and C, the
                // result is {B, C}; an account seen only on another of B's IPs is not included.
                for (String ip : alts.getIpsForUuid(uuid)) {
                    linked.addAll(alts.getUuidsForIp(ip));
                }
                // The target would otherwise appear in its own list, since it is recorded on every
                // IP it was found through.
                linked.remove(uuid);
                uuids = linked;
                label = "player " + query;
            }

            if (uuids.isEmpty()) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        send(sender, "&aNo linked accounts found for " + label + "."));
                return;
            }

            StringBuilder sb = new StringBuilder("&eLinked accounts for &f" + label + "&e:\n");
            for (String u : uuids) {
                try {
                    @SuppressWarnings("deprecation")
                    var p = Bukkit.getOfflinePlayer(UUID.fromString(u));
                    String n = p.getName();
                    sb.append(" &7- &f").append(n != null ? n : u).append(" &8(").append(u).append(")\n");
                } catch (Exception e) {
                    sb.append(" &7- &f").append(u).append("\n");
                }
            }

            // Copied into a local so the runTask lambda captures a finished, effectively final
            // string.
            String result = sb.toString();
            plugin.getServer().getScheduler().runTask(plugin, () -> send(sender, result));
        });
    }

    private void handleWhitelist(CommandSender sender, String[] args, boolean add) {
        if (args.length < 2) {
            send(sender, "&cUsage: /lsg " + (add ? "whitelist" : "unwhitelist") + " <ip>");
            return;
        }

        String ip = args[1];
        FileConfiguration cfg = plugin.getConfig();
        // The edited list is written back with cfg.set before saveConfig, so both the in-memory
        // config and the file on disk get the change.
        List<String> list = cfg.getStringList("whitelisted-ips");

        if (add) {
            if (list.contains(ip)) {
                send(sender, "&eIP &f" + ip + " &eis already whitelisted.");
                return;
            }
            list.add(ip);
            cfg.set("whitelisted-ips", list);
            plugin.saveConfig();
            send(sender, "&aAdded &f" + ip + " &ato the IP whitelist.");
        } else {
            // List.remove(Object) returns false when the IP is absent and removes only its first
            // occurrence.
            if (!list.remove(ip)) {
                send(sender, "&eIP &f" + ip + " &ewas not on the whitelist.");
                return;
            }
            cfg.set("whitelisted-ips", list);
            plugin.saveConfig();
            send(sender, "&aRemoved &f" + ip + " &afrom the IP whitelist.");
        }
    }

    // ──────────────────────────────────────────────────────
    //  Help
    // ──────────────────────────────────────────────────────

    private void sendHelp(CommandSender sender, String label) {
        String[] lines = {
            "&8&m        &r &cLifeStealGuard &8v1.0 &8&m        ",
            " &f/" + label + " check <player>     &7— IP + VPN info",
            " &f/" + label + " alts <player|ip>   &7— linked accounts",
            " &f/" + label + " whitelist <ip>     &7— whitelist an IP",
            " &f/" + label + " unwhitelist <ip>   &7— remove from whitelist",
            " &f/" + label + " reload             &7— reload config",
            "&8&m                                    ",
        };
        // Each line goes through send on its own, so every help line carries the prefix.
        for (String line : lines) send(sender, line);
    }

    // ──────────────────────────────────────────────────────
    //  Tab completion
    // ──────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                       String alias, String[] args) {
        // Senders without the admin permission get no suggestions, matching the permission gate in
        // onCommand.
        if (!sender.hasPermission("lifestealguard.admin")) return List.of();

        if (args.length == 1) {
            // Matching is on the lowercased prefix, so an empty first argument offers all six
            // subcommands.
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .toList();
        }

        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Only online players are suggested, although both handlers accept offline names;
            // whitelist and unwhitelist get no suggestions.
            if (Set.of("check", "alts").contains(sub)) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                        .toList();
            }
        }

        return List.of();
    }

    // ──────────────────────────────────────────────────────
    //  Helper
    // ──────────────────────────────────────────────────────

    private void send(CommandSender sender, String msg) {
        // The prefix is read on every call, so a change made through reload applies to the next
        // message.
        String prefix = plugin.getConfig().getString("notifications.notify-prefix", "&8[&cGuard&8] &r");
        // Each line is deserialized on its own, so a colour code such as &e does not carry over
        // into the following line.
        for (String line : msg.split("\n")) {
            Component component = LegacyComponentSerializer.legacyAmpersand()
                    .deserialize(prefix + line);
            sender.sendMessage(component);
        }
    }
}
