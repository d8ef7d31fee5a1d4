/*
 * Decides whether an IP should be blocked by asking a proxy-check HTTP API for its proxy and ASN
 * data, and caches each yes or no answer per IP until a configured expiry. isVpn is the entry
 * point: it honours the enable switch, serves unexpired cache entries, and otherwise calls
 * queryProxyCheck and stores the result. If the query throws, the player is let through and
 * nothing is cached. clearCache empties the shared map, so every IP is queried afresh.
 */
package com.peltara.guard.managers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltara.guard.LifeStealGuard;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * VpnManager — Checks whether an IP address belongs to a VPN or a hosting/datacenter.
 */
public class VpnManager {

    private final LifeStealGuard plugin;

    // Cache: ip → [result (0/1), expiry (ms)]
    private final Map<String, long[]> cache = new ConcurrentHashMap<>();

    public VpnManager(LifeStealGuard plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true if the IP is detected as VPN or blocked hosting.
     * If the API is down or disabled, it defaults to false (allowed).
     */
    public boolean isVpn(String ip) {
        if (!plugin.getConfig().getBoolean("vpn-check.enabled", true)) {
            return false;
        }

        // Check cache
        long[] cached = cache.get(ip);
        if (cached != null) {
            // An entry counts only while the current time is before its stored expiry; a stale
            // entry is removed so the API is queried again.
            if (System.currentTimeMillis() < cached[1]) {
                return cached[0] == 1L;
            } else {
                cache.remove(ip);
            }
        }

        try {
            boolean result = queryProxyCheck(ip);

            // Cache Result
            long cacheMins = plugin.getConfig().getLong("vpn-check.cache-duration", 60L);
            // Expiry example: a cache-duration of 60 gives now plus 60 × 60,000 = 3,600,000 ms; a
            // duration of 0 leaves the entry expired on its next lookup.
            cache.put(ip, new long[]{result ? 1L : 0L, System.currentTimeMillis() + cacheMins * 60_000L});
            return result;

        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().log(Level.WARNING,
                        "VPN check failed for " + ip + ": " + e.getMessage(), e);
            } else {
                plugin.getLogger().warning("VPN check failed for " + ip + " (API error) — allowing player through.");
            }
            // Failed lookups are not cached, so the next join from the same IP sends a new
            // request.
            return false; // Fail open
        }
    }

    /**
     * Builds the URL as the configured base, then the IP, then vpn=1&asn=1, and appends the key
     * only when it is non-blank. A non-200 response or an API status other than ok or warning
     * throws, so isVpn's catch handles both the same way.
     */
    private boolean queryProxyCheck(String ip) throws Exception {
        FileConfiguration cfg = plugin.getConfig();
        String apiKey = cfg.getString("vpn-check.api-key", "");
        boolean blockHosting = cfg.getBoolean("vpn-check.block-hosting", true);

        // Request the VPN flag and ASN data
        StringBuilder urlBuilder = new StringBuilder(cfg.getString("vpn-check.api-url", "https://proxycheck.io/v2/"))
                .append(ip).append("?vpn=1&asn=1");

        if (apiKey != null && !apiKey.isBlank()) {
            urlBuilder.append("&key=").append(apiKey);
        }

        URL url = new URL(urlBuilder.toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Four-second connect and read limits bound how long the calling thread can block on one
        // lookup.
        conn.setConnectTimeout(4000);
        conn.setReadTimeout(4000);
        conn.setRequestProperty("User-Agent", "LifeStealGuard-Plugin/1.0");

        int statusCode = conn.getResponseCode();
        if (statusCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new RuntimeException("proxycheck.io returned HTTP " + statusCode);
        }

        JsonObject root;
        try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }

        // Fail if ProxyCheck returned a status other than "ok" or "warning"
        String apiStatus = root.has("status") ? root.get("status").getAsString() : "";
        if (!"ok".equalsIgnoreCase(apiStatus) && !"warning".equalsIgnoreCase(apiStatus)) {
            // Include the API's message in the error
            String msg = root.has("message") ? root.get("message").getAsString() : "unknown";
            throw new RuntimeException("proxycheck.io status: " + apiStatus + " | message: " + msg);
        }

        // The response keys the per-IP data by the queried IP string itself; a missing or
        // non-object entry counts as not blocked.
        if (!root.has(ip) || !root.get(ip).isJsonObject()) {
            return false; // No data for this IP
        }

        JsonObject ipData = root.getAsJsonObject(ip);
        String proxy = ipData.has("proxy") ? ipData.get("proxy").getAsString() : "no";
        String type = ipData.has("type") ? ipData.get("type").getAsString() : "";

        boolean isProxy = "yes".equalsIgnoreCase(proxy);
        boolean isHosting = "Hosting".equalsIgnoreCase(type) || "Compromised Server".equalsIgnoreCase(type);

        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("[VPN Debug] " + ip + " proxy=" + proxy + " type=" + type);
        }

        // A proxy flag of yes always blocks; a Hosting or Compromised Server type blocks only when
        // block-hosting is true.
        return isProxy || (blockHosting && isHosting);
    }

    /**
     * Flush cache manually.
     */
    public void clearCache() {
        cache.clear();
    }
}
