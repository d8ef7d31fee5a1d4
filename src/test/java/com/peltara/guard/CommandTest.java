/*
 * Each test types lines at the server console through run and checks the printed text, or the
 * config.yml the command leaves in the plug-in's data folder. set edits one config key and
 * reloads. stop followed by boot restarts the server on the same temporary folder, so files
 * written before the restart are read again after it.
 */
package com.peltara.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The /lifestealguard command, typed at the stand-in server's console or by a player. */
class CommandTest extends ServerTestBase {

    @Test
    void enableWritesConfigOnceAndKeepsAnEditedOne() throws Exception {
        // The first boot of each test has already enabled the plug-in, so the default config.yml
        // is on disk before any edit.
        assertTrue(Files.readString(dataFile("config.yml").toPath()).contains("action: KICK"));
        set("alt-check.action", "BAN");
        // Restarting on the same folder shows that enabling again leaves the edited file in place
        // instead of writing the default over it.
        stop();
        boot();
        assertTrue(Files.readString(dataFile("config.yml").toPath()).contains("action: BAN"));
    }

    @Test
    void helpListsEverySubcommand() {
        // With no subcommand the reply is the help text, so each usage line is checked there.
        String help = run("lsg");
        for (String sub : new String[]{"check <player>", "alts <player|ip>", "whitelist <ip>", "unwhitelist <ip>", "reload"}) {
            assertTrue(help.contains("/lsg " + sub), sub);
        }
        // The explicit help subcommand must print exactly the same lines as the bare command.
        assertEquals(help, run("lsg help"));
    }

    @Test
    void reloadReadsTheEditedFile() throws Exception {
        // The file now holds only the prefix, written straight to disk without a reload.
        Files.writeString(dataFile("config.yml").toPath(), "notifications:\n  notify-prefix: '<Edited> '\n");
        // The old prefix is still in use until reload, so the plug-in does not read the file on
        // each command.
        assertFalse(run("lsg help").contains("<Edited>"));
        // The reload reply already uses the new prefix, so the config is read before the reply is
        // sent.
        assertTrue(run("lsg reload").contains("<Edited> Configuration reloaded successfully."));
    }

    @Test
    void checkAndAltsListIpsAndLinkedAccounts() throws Exception {
        set("alt-check.max-accounts-per-ip", 2);
        // A limit of 2 lets Bob in beside Alice, so both accounts are recorded on the same IP.
        run("join Alice 198.51.100.7", "join Bob 198.51.100.7");
        String check = run("lsg check Alice");
        // check shows each recorded IP with its VPN verdict and the other accounts seen on that
        // IP.
        assertTrue(check.contains("IP: 198.51.100.7 [Clean]") && check.contains("Shared with: Bob"), check);
        assertTrue(run("lsg alts Alice").contains("- Bob ("));
        // alts accepts an IP as well as a name and lists every account recorded on it.
        String byIp = run("lsg alts 198.51.100.7");
        assertTrue(byIp.contains("- Alice (") && byIp.contains("- Bob ("), byIp);
        // Nobody never joined, so the server reports no play history for that name.
        assertTrue(run("lsg check Nobody").contains("Player Nobody has never played on this server."));
        assertTrue(run("lsg alts Nobody").contains("Player Nobody has never played on this server."));
    }

    @Test
    void whitelistWritesConfigAndUnwhitelistRemoves() throws Exception {
        // whitelist saves the IP into the list in config.yml on disk, not only in memory.
        assertTrue(run("lsg whitelist 192.0.2.9").contains("Added 192.0.2.9 to the IP whitelist."));
        assertTrue(Files.readString(dataFile("config.yml").toPath()).contains("- 192.0.2.9"));
        // A second add of the same IP is refused, so the list holds no duplicates.
        assertTrue(run("lsg whitelist 192.0.2.9").contains("IP 192.0.2.9 is already whitelisted."));
        assertTrue(run("lsg unwhitelist 192.0.2.9").contains("Removed 192.0.2.9 from the IP whitelist."));
        assertFalse(Files.readString(dataFile("config.yml").toPath()).contains("192.0.2.9"));
        // Removing an IP that is no longer listed gives its own reply, not the removal one.
        assertTrue(run("lsg unwhitelist 192.0.2.9").contains("IP 192.0.2.9 was not on the whitelist."));
    }

    @Test
    void onlyAdminsMayUseOrCompleteTheCommand() {
        run("join Bob 192.0.2.1");
        // A player's messages print as "name: text", so this line shows exactly one refusal reply
        // and nothing else.
        assertEquals("Bob: [Guard] You don't have permission to use this command.\n", run("as Bob lsg help"));
        // Tab completion is gated by the same permission and gives an empty list.
        assertEquals("[]\n", run("as Bob tab lsg ch"));
        // perm grants by player name, and the grant takes effect at once.
        run("perm Bob lifestealguard.admin");
        assertTrue(run("as Bob lsg help").contains("Bob: [Guard]  /lsg check <player>"));
    }

    @Test
    void tabCompletesSubcommandsThenOnlineNames() {
        run("join Alice 192.0.2.1", "join Carol 198.51.100.1");
        // Only subcommands that start with the typed prefix are offered.
        assertEquals("[check]\n", run("tab lsg ch"));
        // The trailing space leaves an empty last word, so the second argument is being completed.
        // Online names come back in join order.
        assertEquals("[Alice, Carol]\n", run("tab lsg check "));
        // An IP argument gets no suggestions.
        assertEquals("[]\n", run("tab lsg whitelist "));
    }

    @Test
    void missingArgumentGetsItsUsageLine() {
        assertTrue(run("lsg check").contains("Usage: /lsg check <player>"));
        assertTrue(run("lsg alts").contains("Usage: /lsg alts <player|ip>"));
        assertTrue(run("lsg whitelist").contains("Usage: /lsg whitelist <ip>"));
        assertTrue(run("lsg unwhitelist").contains("Usage: /lsg unwhitelist <ip>"));
        // An unknown subcommand gets a pointer to help rather than the help text.
        assertTrue(run("lsg frobnicate").contains("Unknown subcommand. Use /lsg help for a list."));
    }
}
