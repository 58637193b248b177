// Stand-in for the Paper server (no registry here serves it): it loads the plug-in from
// plugin.yml, ticks the scheduler 20 times a second, fires the player events and prints what each
// player and the console receive. Its console also plays the players' clients; README.md lists
// the lines it takes.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, BukkitScheduler, PluginManager {
    private static final long TICK_NANOS = 50_000_000L;

    private final File root;
    private final Consumer<String> out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Console console = new Console();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private JavaPlugin plugin;
    private long currentTick;
    private long nextTickNanos = System.nanoTime();

    /** The plug-in's data folder is plugins/NAME under root; every printed line goes to out. */
    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        for (World world : List.of(
                new StandInWorld("world", World.Environment.NORMAL, 64),
                new StandInWorld("world_nether", World.Environment.NETHER, 32),
                new StandInWorld("world_the_end", World.Environment.THE_END, 49))) {
            worlds.put(world.getName(), world);
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out::println);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(input::add);
            input.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.enable();
        while (true) {
            String line = input.poll(Math.max(0L, server.nextTickNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.runUntil(System.nanoTime());
            } else if (line.trim().equals("stop")) {
                break;
            } else {
                try {
                    server.handle(line);
                } catch (RuntimeException exception) {
                    server.out.accept("Error: " + exception);
                }
            }
        }
        server.disable();
    }

    /** Loads the plug-in as Paper does: plugin.yml names it, its main class and its commands. */
    @SuppressWarnings("unchecked")
    public void enable() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.accept("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin.init(name, new File(root, "plugins/" + name), logger, commands.keySet());
        plugin.onEnable();
        out.accept("Enabled " + name + ".");
    }

    public void disable() {
        plugin.onDisable();
        tasks.clear();
        listeners.clear();
        out.accept("Disabled " + plugin.getName() + ".");
    }

    /** One console line: a client's action (join, quit, as, tp, kill), wait, or a console command. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                StandInPlayer player = new StandInPlayer(words[1], words.length > 2 && words[2].equals("op"));
                players.put(key(words[1]), player);
                callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                callEvent(new PlayerQuitEvent(player(words[1])));
                players.remove(key(words[1]));
            }
            case "as" -> dispatchCommand(player(words[1]), line.trim().split("\\s+", 3)[2]);
            case "tp" -> {
                StandInPlayer player = player(words[1]);
                World from = player.getWorld();
                World to = Objects.requireNonNull(worlds.get(words[2]), "no such world");
                player.location = new Location(to, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
                if (to != from) {
                    callEvent(new PlayerChangedWorldEvent(player));
                }
            }
            case "kill" -> {
                StandInPlayer player = player(words[1]);
                player.killer = words.length > 2 ? player(words[2]) : null;
                callEvent(new PlayerDeathEvent(player));
                player.killer = null;
            }
            case "wait" -> {
                nextTickNanos = Math.max(nextTickNanos, System.nanoTime());
                runUntil(System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1_000_000_000L));
            }
            default -> dispatchCommand(console, line.trim());
        }
    }

    /** Runs each tick that falls due up to that System.nanoTime(), at its time. */
    private void runUntil(long endNanos) {
        while (nextTickNanos <= endNanos) {
            LockSupport.parkNanos(nextTickNanos - System.nanoTime());
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (tasks.contains(task) && task.nextTick <= currentTick) {
                    task.nextTick += task.period;
                    task.runnable.run();
                }
            }
            nextTickNanos += TICK_NANOS;
        }
    }

    public StandInPlayer player(String name) {
        return Objects.requireNonNull(players.get(key(name)), "no such player online");
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static String blocks(Location location) {
        return location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public Iterable<? extends Audience> audiences() {
        return Stream.concat(players.values().stream(), Stream.of(console)).toList();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot taken now; Paper returns an unmodifiable live view, which later joins and
        // quits change.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(key(name));
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = plugin.getCommand(key(words[0]));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: " + commandLine));
            return false;
        }
        // Returns the executor's own result, whereas Bukkit returns true for any known command,
        // sends the usage text when the executor gives false, and first checks the command's
        // permission and that its plug-in is enabled.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        // The owner is not checked and a negative period keeps the task repeating; Paper throws
        // for a disabled plug-in and runs a task with a negative period only once.
        Task task = new Task(runnable, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Stores the listener without checking its handlers or keeping the owner; Paper validates
        // each handler's signature here and ties it to the plug-in.
        listeners.add(listener);
    }

    @Override
    public void callEvent(Event event) {
        for (Listener listener : List.copyOf(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                // Only public methods count, and priority and ignoreCancelled are not honoured;
                // Bukkit also runs private handler methods and orders handlers by priority.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException exception) {
                        // A listener's failure stops the dispatch and reaches the caller; Bukkit
                        // logs it and goes on to the remaining handlers.
                        throw new IllegalStateException(exception);
                    }
                }
            }
        }
    }

    /** PlaceholderAPI counts as installed, beside the loaded plug-in. */
    @Override
    public boolean isPluginEnabled(String name) {
        return name.equals("PlaceholderAPI") || plugin != null && plugin.getName().equals(name);
    }

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    /** Each world has its own spawn height, so a compass reset shows which world it is. */
    private record StandInWorld(String getName, Environment getEnvironment, int spawnY) implements World {
        @Override
        public Location getSpawnLocation() {
            return new Location(this, 0.5, spawnY, 0.5);
        }
    }

    /** Prints each thing it receives as plain text behind its name. */
    private abstract class Printer implements CommandSender {
        private final Set<BossBar> bossBars = new HashSet<>();

        void print(String text) {
            out.accept(getName() + "> " + text);
        }

        public Set<BossBar> bossBars() {
            return bossBars;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }

        @Override
        public void sendActionBar(Component message) {
            print("[action bar] " + plain(message));
        }

        @Override
        public void showTitle(Title title) {
            print("[title] " + plain(title.title()) + " / " + plain(title.subtitle()));
        }

        @Override
        public void playSound(Sound sound) {
            print("[sound] " + sound.name().asString());
        }

        @Override
        public void showBossBar(BossBar bar) {
            bossBars.add(bar);
            print("[boss bar shown] " + plain(bar.name()));
        }

        @Override
        public void hideBossBar(BossBar bar) {
            bossBars.remove(bar);
            print("[boss bar hidden] " + plain(bar.name()));
        }
    }

    private final class Console extends Printer implements ConsoleCommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }

    /** Its id follows from its name, as offline mode does; only an op has permissions. */
    public final class StandInPlayer extends Printer implements Player {
        private final String name;
        private final UUID id;
        private final boolean op;
        private Location location = worlds.get("world").getSpawnLocation();
        private String compassTarget = blocks(location);
        private Player killer;

        private StandInPlayer(String name, boolean op) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.op = op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Each permission's default is ignored, so a non-op lacks even those Bukkit grants
            // everyone by default, and an op has those Bukkit denies by default.
            return op;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }

        @Override
        public Location getLocation() {
            // Returns the stored object, so changing it moves the player; Paper returns a new copy
            // on each call.
            return location;
        }

        @Override
        public void setCompassTarget(Location target) {
            if (!blocks(target).equals(compassTarget)) {
                compassTarget = blocks(target);
                print("[compass] " + compassTarget);
            }
        }

        @Override
        public Player getKiller() {
            return killer;
        }
    }
}
