// Stand-in for a Bukkit server (the host, which is not rebuilt): it enables the plug-ins found on the
// classpath, runs a main thread for them and reads console lines: join, sell, quit and stop.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import cn.superiormc.ultimateshop.UltimateShop;

/**
 * In Bukkit, Server is an interface that the server software implements; here it is a concrete
 * class that also owns the main thread, the player map and a console loop.
 */
public class Server {
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(mainThread);
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private volatile boolean running = true;

    public Server() {
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** Creates the main class of every plugin.yml on the classpath and enables it, its depend first. */
    public void start() throws Exception {
        Map<String, Map<String, Object>> descriptions = new LinkedHashMap<>();
        for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
            try (InputStream in = url.openStream()) {
                Map<String, Object> description = new Yaml().load(in);
                descriptions.put(String.valueOf(description.get("name")), description);
            }
        }
        for (String name : new ArrayList<>(descriptions.keySet())) {
            enable(name, descriptions);
        }
    }

    private void enable(String name, Map<String, Map<String, Object>> descriptions) throws Exception {
        Map<String, Object> description = descriptions.remove(name);
        if (description == null) {
            return;
        }
        // A depend with no plugin.yml on the classpath is simply skipped and the plug-in is still
        // enabled, whereas Bukkit refuses to load a plug-in whose hard dependency is missing.
        for (Object depend : (List<?>) description.getOrDefault("depend", List.of())) {
            enable(String.valueOf(depend), descriptions);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, this);
        plugins.add(plugin);
        onMainThread(() -> pluginManager.enablePlugin(plugin));
    }

    /** Runs one console line on the main thread; a wrong line prints one line and is dropped. */
    public void dispatch(String line) throws Exception {
        onMainThread(() -> {
            String[] args = line.trim().split("\\s+");
            try {
                switch (args[0]) {
                    case "join" -> {
                        Player player = new Player(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
                        players.put(args[1], player);
                        pluginManager.callEvent(new PlayerJoinEvent(player));
                    }
                    case "sell" -> UltimateShop.sell(online(args[1]), args[2], args[3], Integer.parseInt(args[4]));
                    case "quit" -> {
                        pluginManager.callEvent(new PlayerQuitEvent(online(args[1])));
                        players.remove(args[1]);
                    }
                    case "stop" -> stop();
                    default -> throw new IllegalArgumentException("unknown command " + args[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("Cannot run '" + line + "': " + e);
            }
        });
    }

    private Player online(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player online named " + name);
        }
        return player;
    }

    private void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.get(i));
        }
        scheduler.shutdown();
        mainThread.shutdown();
        running = false;
    }

    private void onMainThread(Runnable task) throws InterruptedException, ExecutionException {
        mainThread.submit(task).get();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: [%3$s] %5$s%6$s%n");
        Server server = new Server();
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; server.running && (line = console.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.dispatch(line);
            }
        }
        if (server.running) {
            server.dispatch("stop");
        }
    }
}
