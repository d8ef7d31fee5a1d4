package com.peltara.guard.managers;

import com.peltara.guard.LifeStealGuard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * AltManager — Tracks which player UUIDs have logged in from which IP addresses.
 *
 * Data is persisted in data.yml inside the plugin's data folder so it survives restarts.
 *
 * File layout example:
 * ip-map:
 *   203.0.113.4:
 *     - "uuid-of-player-a"
 *     - "uuid-of-player-b"
 */
public class AltManager {

    private final LifeStealGuard plugin;
    private final File dataFile;
    private YamlConfiguration data;

    /** In-memory cache: IP → Set of UUIDs, concurrent since async logins and commands share it */
    private final Map<String, Set<String>> ipToUuids = new ConcurrentHashMap<>();

    /**
     * The data file is loaded once here, so every lookup afterwards is answered from the in-memory
     * map.
     */
    public AltManager(LifeStealGuard plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
        load();
    }

    // ──────────────────────────────────────────────
    //  Persistence
    // ──────────────────────────────────────────────

    private void load() {
        // A missing file is created empty. If creation fails, the error is logged and loading
        // still goes on, starting with no tracked IPs.
        if (!dataFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create data.yml", e);
            }
        }
        // The dots of an IPv4 address would split it into nested sections, so paths in data.yml
        // are split at '/' instead, set before loading, and each IP stays one key.
        data = new YamlConfiguration();
        data.options().pathSeparator('/');
        try {
            data.load(dataFile);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not load data.yml", e);
        }

        if (data.isConfigurationSection("ip-map")) {
            for (String ip : Objects.requireNonNull(data.getConfigurationSection("ip-map")).getKeys(false)) {
                List<String> uuids = data.getStringList("ip-map/" + ip);
                ipToUuids.computeIfAbsent(ip, k -> ConcurrentHashMap.newKeySet()).addAll(uuids);
            }
        }
        plugin.getLogger().info("Loaded alt data: " + ipToUuids.size() + " tracked IP(s).");
    }

    public synchronized void save() {
        for (Map.Entry<String, Set<String>> entry : ipToUuids.entrySet()) {
            // Every tracked IP is written back from the in-memory map, so the map, not the YAML,
            // holds the current state.
            data.set("ip-map/" + entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        try {
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save data.yml", e);
        }
    }

    // ──────────────────────────────────────────────
    //  Core API
    // ──────────────────────────────────────────────

    /**
     * Record a login: associates {@code uuid} with {@code ip}.
     */
    public void recordLogin(String uuid, String ip) {
        ipToUuids.computeIfAbsent(ip, k -> ConcurrentHashMap.newKeySet()).add(uuid);
        // Each recorded login rewrites data.yml right away, so a restart loses no logins.
        save();
    }

    /**
     * Returns all UUIDs that have previously logged in from {@code ip},
     * excluding the currently connecting player's own UUID.
     *
     * @param ip          The IP to query
     * @param currentUuid UUID of the player currently trying to join
     * @return            Set of alt UUIDs (may be empty)
     */
    public Set<String> getAltsOnIp(String ip, String currentUuid) {
        Set<String> uuids = ipToUuids.getOrDefault(ip, Collections.emptySet());
        // Works on a copy, so removing the joining player never touches the stored set and callers
        // may change the result freely.
        Set<String> others = new HashSet<>(uuids);
        others.remove(currentUuid);
        return others;
    }

    /**
     * Returns true if {@code uuid} is an "alt" on {@code ip} according to
     * the configured max-accounts-per-ip threshold.
     *
     * @param uuid Player UUID
     * @param ip   IP address
     */
    public boolean isAlt(String uuid, String ip) {
        if (!plugin.getConfig().getBoolean("alt-check.enabled", true)) return false;

        // Example with max = 2: A and B are recorded on the IP and C joins. The others are {A, B},
        // size 2 >= 2, so C counts as an alt. With the default of 1, any single other account is
        // enough.
        int max = plugin.getConfig().getInt("alt-check.max-accounts-per-ip", 1);
        Set<String> others = getAltsOnIp(ip, uuid);
        // If more than (max - 1) other accounts share this IP, this player is an alt
        return others.size() >= max;
    }

    /**
     * Returns all IPs associated with a given UUID.
     */
    public List<String> getIpsForUuid(String uuid) {
        List<String> ips = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : ipToUuids.entrySet()) {
            if (entry.getValue().contains(uuid)) {
                ips.add(entry.getKey());
            }
        }
        return ips;
    }

    /**
     * Returns all UUIDs that have logged in from the given IP.
     */
    public Set<String> getUuidsForIp(String ip) {
        // This is a read-only view, not a copy, so later logins recorded for this IP show up in
        // it.
        return Collections.unmodifiableSet(ipToUuids.getOrDefault(ip, Collections.emptySet()));
    }

    /**
     * Returns true if the given UUID+IP combination has been seen before.
     */
    public boolean isKnownIpForUuid(String uuid, String ip) {
        for (Map.Entry<String, Set<String>> entry : ipToUuids.entrySet()) {
            // Only true when the UUID is stored under exactly this IP string. No normalisation is
            // applied to the IP.
            if (entry.getValue().contains(uuid) && entry.getKey().equals(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether this UUID has any recorded IP history at all.
     */
    public boolean hasHistory(String uuid) {
        // Scans every tracked IP, so the cost grows with the number of IPs.
        for (Set<String> uuids : ipToUuids.values()) {
            if (uuids.contains(uuid)) return true;
        }
        return false;
    }

    /** Returns a read-only view of the full IP→UUIDs map. */
    public Map<String, Set<String>> getIpToUuids() {
        return Collections.unmodifiableMap(ipToUuids);
    }
}
