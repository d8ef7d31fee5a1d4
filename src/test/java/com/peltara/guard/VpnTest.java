/*
 * Each test joins a player or runs check, then reads the verdict printed. The ranges file that the
 * proxycheck test server reads is rewritten or its server is stopped, to cover blocking, the
 * hosting switch, an API that does not answer, and the cache.
 */
package com.peltara.guard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The VPN check on each join, against the proxycheck stand-in and its sample ranges. */
class VpnTest extends ServerTestBase {

    @Test
    void vpnAddressIsRefusedAndStaffAreTold() {
        run("perm Carol lifestealguard.admin", "join Carol 192.0.2.1");
        // A VPN block reaches three places: a staff message, the plug-in log, and the refusal
        // text.
        String out = run("join Bob 198.51.100.200");
        assertTrue(out.contains("Carol: [Guard] Bob was blocked: VPN/Proxy detected (198.51.100.200)"), out);
        assertTrue(out.contains("[LifeStealGuard] [VPN] Blocked Bob (198.51.100.200)"), out);
        assertTrue(out.contains("Bob was refused: VPN/Proxy detected! Please disable your VPN."), out);
    }

    @Test
    void hostingIsRefusedOnlyWhileBlockHostingIsOn() throws Exception {
        assertTrue(run("join Bob 203.0.113.200").contains("Bob was refused: VPN/Proxy detected!"));
        set("vpn-check.block-hosting", false);
        // Once block-hosting is off, the same address is let in.
        assertTrue(run("join Bob 203.0.113.200").contains("Bob joined"));
    }

    @Test
    void joinIsLetThroughWhenTheApiDoesNotAnswer() {
        // With the API server down, the check fails and the join is allowed rather than refused.
        proxyCheck.stop(0);
        String out = run("join Bob 198.51.100.200");
        assertTrue(out.contains("VPN check failed for 198.51.100.200") && out.contains("Bob joined"), out);
    }

    @Test
    void verdictIsCachedUntilReloadOrExpiry() throws Exception {
        run("join Alice 192.0.2.10");
        Files.writeString(ranges, "192.0.2.0/24 yes VPN\n");
        // The verdict cached at Alice's join is still Clean, so the API is not asked again.
        assertTrue(run("lsg check Alice").contains("IP: 192.0.2.10 [Clean]"));
        run("lsg reload");
        // Reload drops the cache, so the rewritten ranges file is read and the verdict becomes
        // VPN/PROXY.
        assertTrue(run("lsg check Alice").contains("IP: 192.0.2.10 [VPN/PROXY]"));
        set("vpn-check.cache-duration", 0);
        // With a duration of 0, this lookup expires at once, so the next check reads the emptied
        // file and finds Clean again.
        run("lsg check Alice");
        Files.writeString(ranges, "");
        assertTrue(run("lsg check Alice").contains("IP: 192.0.2.10 [Clean]"));
    }
}
