package com.peltara.guard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.ConsoleServer;
import standin.ProxyCheckStandIn;

/**
 * Runs the stand-in server in a temporary folder with LifeStealGuard loaded, as the server loads
 * it, from the plugin.yml on the test class path, and its VPN check pointed at the proxycheck
 * stand-in, which reads a copy of the sample ranges file.
 */
abstract class ServerTestBase {

    @TempDir
    Path folder;
    Path ranges;
    HttpServer proxyCheck;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private ConsoleServer server;

    @BeforeEach
    void boot() throws Exception {
        if (proxyCheck == null) {
            ranges = Files.copy(Path.of("stubs/proxycheck-ranges.txt"), folder.resolve("ranges.txt"));
            proxyCheck = ProxyCheckStandIn.start(0, ranges);
        }
        server = new ConsoleServer(folder.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
        ClassLoader loader = getClass().getClassLoader();
        server.load(loader, loader.getResource("plugin.yml"));
        server.enable();
        set("vpn-check.api-url", "http://127.0.0.1:" + proxyCheck.getAddress().getPort() + "/v2/");
    }

    @AfterEach
    void stop() {
        server.command("stop");
    }

    @AfterEach
    void stopProxyCheck() {
        proxyCheck.stop(0);
    }

    /** Types each line at the console; returns what the server printed for them. */
    String run(String... lines) {
        console.reset();
        for (String line : lines) {
            server.command(line);
        }
        return console.toString(StandardCharsets.UTF_8);
    }

    File dataFile(String name) {
        return folder.resolve("plugins/LifeStealGuard/" + name).toFile();
    }

    /** Sets one key in the plug-in's config.yml, then types /lsg reload. */
    void set(String path, Object value) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set(path, value);
        config.save(dataFile("config.yml"));
        run("lsg reload");
    }
}
