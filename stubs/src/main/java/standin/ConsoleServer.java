package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Paper server, the host's part and no more: it loads plug-ins by their plugin.yml,
 * lets players join from the addresses typed at its console, firing the login events, and runs
 * typed commands. It is also the console, which has every permission.
 */
public class ConsoleServer implements Server, PluginManager, BukkitScheduler, CommandSender {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /** One {@link EventHandler} method of a registered listener. */
    private record RegisteredListener(EventPriority priority, Listener listener, Method method) {
    }

    private final File folder;
    private final PrintStream out;
    private final File knownFile;
    /** Everyone who has played here, UUID to name, kept in known-players.txt across restarts. */
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private final Map<String, String> bans = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** Each plug-in command under its name and under each alias. */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();

    /** A server whose folder is {@code folder}, printing its console to {@code out}. */
    public ConsoleServer(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        this.knownFile = new File(folder, "known-players.txt");
        if (knownFile.exists()) {
            for (String line : Files.readAllLines(knownFile.toPath())) {
                String[] parts = line.split(" ");
                known.put(UUID.fromString(parts[0]), parts[1]);
            }
        }
        Bukkit.setServer(this);
    }

    /** Loads each jar in plugins/ of the working folder, then runs the lines typed until stop. */
    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()},
                    ConsoleServer.class.getClassLoader());
            server.load(loader, loader.findResource("plugin.yml"));
        }
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.command(line)) {
                return;
            }
        }
        server.command("stop");
    }

    // ── Plug-ins ──────────────────────────────────────────────

    /** Loads the plug-in that {@code pluginYml} describes, its classes coming from {@code loader}. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader, URL pluginYml) throws Exception {
        Map<String, Object> description;
        try (InputStream in = pluginYml.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> own = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()))
                .forEach((label, properties) -> {
                    List<String> aliases = properties == null ? List.of()
                            : (List<String>) properties.getOrDefault("aliases", List.of());
                    PluginCommand command = new PluginCommand();
                    own.put(label, command);
                    commands.put(label.toLowerCase(), command);
                    aliases.forEach(alias -> commands.put(alias.toLowerCase(), command));
                });
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), own, this::print);
        plugins.add(plugin);
    }

    public void enable() {
        plugins.forEach(Plugin::onEnable);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public handler methods are found here. Bukkit also registers the non-public handler
        // methods declared on the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                listeners.add(new RegisteredListener(handler.priority(), listener, method));
            }
        }
        listeners.sort(Comparator.comparing(RegisteredListener::priority));
    }

    private void fire(Object event) {
        for (RegisteredListener registered : listeners) {
            if (registered.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    registered.method().invoke(registered.listener(), event);
                } catch (ReflectiveOperationException e) {
                    print("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                }
            }
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        // The task runs at once on the calling thread. Bukkit instead queues it for the main
        // thread's next tick.
        task.run();
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The task runs at once on the calling thread. Bukkit instead runs it later on a separate
        // thread.
        task.run();
    }

    // ── Console ───────────────────────────────────────────────

    /**
     * Runs one console line: join, quit, perm, as, tab, stop, or a plug-in command. Returns false
     * once the line has stopped the server.
     */
    public boolean command(String line) {
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words[2].trim().split(" +"));
                case "quit" -> online.remove(words[1]);
                case "perm" -> permissions.computeIfAbsent(words[1], name -> new HashSet<>()).add(words[2].trim());
                case "as" -> {
                    Player player = online.get(words[1]);
                    if (player == null) {
                        print(words[1] + " is not online.");
                    } else {
                        type(player, words[2]);
                    }
                }
                case "stop" -> {
                    plugins.forEach(Plugin::onDisable);
                    return false;
                }
                default -> type(this, line);
            }
        } catch (Exception e) {
            print("Error: " + e);
        }
        return true;
    }

    /** Runs a typed command, or with "tab " before it prints the completions of its last word. */
    private void type(CommandSender sender, String text) {
        boolean tab = text.startsWith("tab ");
        String[] words = (tab ? text.substring(4) : text.trim()).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            print("Unknown command: " + words[0]);
        } else if (tab) {
            print(command.tabComplete(sender, words[0], args).toString());
        } else {
            command.execute(sender, words[0], args);
        }
    }

    /** {@code ips} is the player's address, then that of the proxy that forwards it, if any. */
    private void join(String name, String[] ips) throws IOException {
        UUID uuid = offlineUuid(name);
        InetAddress address = InetAddress.getByName(ips[0]);
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, address, uuid);
        // The pre-login event is fired on the thread that typed the line. Paper fires it off the
        // main thread.
        fire(preLogin);
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " was refused: " + PLAIN.serialize(preLogin.kickMessage()));
        } else if (bans.containsKey(name)) {
            print(name + " was refused: " + bans.get(name));
        } else {
            Player player = new StandInPlayer(name, uuid);
            fire(new PlayerLoginEvent(player, address, InetAddress.getByName(ips[ips.length - 1])));
            online.put(name, player);
            if (known.put(uuid, name) == null) {
                Files.writeString(knownFile.toPath(), uuid + " " + name + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            print(name + " joined from " + address.getHostAddress());
        }
    }

    private synchronized void print(String text) {
        out.println(text);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        print(PLAIN.serialize(message));
    }

    // ── Players ───────────────────────────────────────────────

    @Override
    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return new StandInPlayer(known.get(uuid), uuid);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (Map.Entry<UUID, String> entry : known.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return new StandInPlayer(entry.getValue(), entry.getKey());
            }
        }
        return new StandInPlayer(name, offlineUuid(name));
    }

    /** The UUID a server in offline mode gives {@code name}. */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        // Each call gives a new ban list that keeps only the reason under the target, ignoring the
        // expiry and source that Bukkit records with a ban.
        return (target, reason, expires, source) -> bans.put(target, reason);
    }

    /** A player by name and UUID, whether online or not; its permissions are those granted by perm. */
    private final class StandInPlayer implements Player {

        private final String name;
        private final UUID uuid;

        StandInPlayer(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean hasPlayedBefore() {
            return known.containsKey(uuid);
        }

        @Override
        public boolean isOnline() {
            return getPlayer(uuid) != null;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.getOrDefault(name, Set.of()).contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            print(name + ": " + PLAIN.serialize(message));
        }
    }
}
