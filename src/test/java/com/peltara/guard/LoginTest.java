/*
 * Each test joins players from chosen addresses, sometimes after editing config or granting
 * permissions, and then reads the join and refusal lines the server prints, the staff messages, or
 * data.yml. The tests cover the alt, new-IP, whitelist and bypass paths, and check that only
 * allowed joins are recorded.
 */
package com.peltara.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The checks on each join, and what an allowed join records. */
class LoginTest extends ServerTestBase {

    @Test
    void altOnASharedIpIsKickedAndStaffAreTold() {
        // Carol joins first so that she is online to receive the staff message when Bob is
        // blocked.
        run("perm Carol lifestealguard.admin", "join Carol 192.0.2.1", "join Alice 198.51.100.7");
        String out = run("join Bob 198.51.100.7");
        assertTrue(out.contains("Carol: [Guard] Bob was blocked: Alt account detected (IP: 198.51.100.7 — linked to: Alice)"), out);
        assertTrue(out.contains("Bob was refused: Alt accounts are not allowed!"), out);
        // The online list is still Carol and Alice in join order, so the refused Bob never went
        // online.
        assertEquals("[Carol, Alice]\n", run("tab lsg check "));
    }

    @Test
    void staffAreNotToldWhenNotificationsAreOff() throws Exception {
        set("notifications.notify-staff", false);
        run("perm Carol lifestealguard.admin", "join Carol 192.0.2.1", "join Alice 198.51.100.7");
        // With notify-staff off, no line is addressed to Carol, although Bob is still blocked.
        assertFalse(run("join Bob 198.51.100.7").contains("Carol:"));
    }

    @Test
    void altIsBannedAndRefusedFromAnyIp() throws Exception {
        set("alt-check.action", "ban");
        run("join Alice 198.51.100.7");
        // The lower-case action value is accepted as a ban.
        assertTrue(run("join Bob 198.51.100.7").contains("Bob was refused: Alt account detected."));
        // From an IP that no other account shares, Bob is still refused with the ban reason, and
        // this is the only line printed.
        assertEquals("Bob was refused: Alt account detected.\n", run("join Bob 192.0.2.77"));
    }

    @Test
    void maxAccountsPerIpCountsTheOtherAccounts() throws Exception {
        set("alt-check.max-accounts-per-ip", 2);
        // Bob sees one other account on the IP, which is under the limit of 2, so he joins.
        assertTrue(run("join Alice 198.51.100.7", "join Bob 198.51.100.7").contains("Bob joined"));
        // Carol sees two other accounts, Alice and Bob, which reaches the limit, so she is
        // refused.
        assertTrue(run("join Carol 198.51.100.7").contains("Carol was refused"));
    }

    @Test
    void knownAccountFromANewIpIsKicked() {
        run("join Alice 198.51.100.7", "quit Alice");
        String out = run("join Alice 192.0.2.50");
        // The refusal shows the player the address being used.
        assertTrue(out.contains("Alice was refused: Unrecognised Location!") && out.contains("your account: 192.0.2.50."), out);
        // The log names both the new IP and the IP already known for the account.
        assertTrue(out.contains("[NEW-IP] Kicked Alice — new IP 192.0.2.50 (known: 198.51.100.7)"), out);
        // The recorded IP is still let in after the new-IP refusal.
        assertTrue(run("join Alice 198.51.100.7").contains("Alice joined"));
    }

    @Test
    void aLoginForwardedByAProxyIsRecordedUnderThePlayersIp() {
        // The player's address comes first and the proxy's second.
        run("join Alice 198.51.100.7 192.0.2.9", "quit Alice");
        // This second join passes the new-IP check only if the first join recorded the player's
        // address, not the proxy's.
        assertTrue(run("join Alice 198.51.100.7 192.0.2.9").contains("Alice joined"));
    }

    @Test
    void whitelistedIpSkipsTheChecksAndIsRecorded() {
        run("join Alice 198.51.100.7", "lsg whitelist 198.51.100.7");
        // Whitelisting skips the alt check, so Bob is let in beside Alice.
        assertTrue(run("join Bob 198.51.100.7").contains("Bob joined"));
        // Bob is still linked to Alice, so a whitelisted join is recorded.
        assertTrue(run("lsg alts Alice").contains("- Bob ("));
    }

    @Test
    void onlyAllowedLoginsWithoutBypassAreRecorded() throws Exception {
        // Carol's bypass keeps her out of the records, so Alice joins as the first recorded
        // account on the IP. Bob is then refused as her alt.
        run("perm Carol lifestealguard.bypass", "join Carol 198.51.100.7", "join Alice 198.51.100.7", "join Bob 198.51.100.7");
        String data = Files.readString(dataFile("data.yml").toPath());
        assertTrue(data.contains(uuid("Alice")), data);
        assertFalse(data.contains(uuid("Bob")) || data.contains(uuid("Carol")), data);
    }

    @Test
    void recordedLoginsOutliveARestart() throws Exception {
        run("join Alice 198.51.100.7");
        stop();
        boot();
        // Alice's record was reloaded from data.yml after the restart, so Bob is still seen as her
        // alt.
        assertTrue(run("join Bob 198.51.100.7").contains("Bob was refused: Alt accounts are not allowed!"));
    }

    /**
     * This is the same name-based UUID that the server gives an offline player, so it matches the
     * keys written to data.yml.
     */
    private static String uuid(String name) {
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString();
    }
}
