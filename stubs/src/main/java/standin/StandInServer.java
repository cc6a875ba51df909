// Stand-in server: a plain Bukkit server in one JVM that loads the plug-ins named by plugin.yml files on the classpath.
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.CachedServerIcon;

/**
 * The stand-in server. {@link #main} reads lines from standard input (see {@link StandInInput}); tests use
 * {@link #start(Path)}, {@link #run(String)}, {@link #awaitOutput(String, Duration)}, {@link #waitTicks(long)} and {@link #stop()}.
 */
public final class StandInServer implements Server {
    public static final String MINECRAFT_VERSION = "1.21.4";
    private static final long TICK_NANOS = 50_000_000L;

    private final Path workDir;
    private final StandInOutput output;
    private final Logger logger;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInMessenger messenger = new StandInMessenger();
    /** Reached by reflection (DynamicCommandRegistry), like CraftServer's field. */
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final StandInConsole console;
    private final StandInScoreboardManager scoreboardManager = new StandInScoreboardManager();
    private final Map<String, StandInWorld> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInPlayer.Saved> saved = new ConcurrentHashMap<>();
    /** Whitelisted UUIDs with their names, as whitelist.json keeps them. */
    private final Map<UUID, String> whitelist = new ConcurrentHashMap<>();
    private final List<StandInBossBar> bossBars = new CopyOnWriteArrayList<>();
    private final StandInInput input;
    private final Thread mainThread;
    private volatile boolean running = true;
    private final AtomicBoolean stopping = new AtomicBoolean();
    private volatile int mark;

    private StandInServer(Path workDir, PrintStream echo) {
        this.workDir = workDir.toAbsolutePath().normalize();
        this.output = new StandInOutput(echo, this.workDir.resolve("logs").resolve("latest.log"));
        this.logger = Logger.getAnonymousLogger();
        this.logger.setUseParentHandlers(false);
        this.logger.addHandler(output.logHandler());
        this.scheduler = new StandInScheduler(logger);
        this.pluginManager = new StandInPluginManager(this);
        this.console = new StandInConsole(this);
        this.input = new StandInInput(this);
        this.mainThread = new Thread(this::tickLoop, "Server thread");
        commandMap.register("minecraft", new Command("say") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                // Vanilla /say: "[Server] text" from the console, "[name] text" from a player.
                broadcastMessage("[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + String.join(" ", args));
                return true;
            }
        });
    }

    /** Runs the server in the current folder (or the one given), reading lines from standard input until "stop" or its end. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(Path.of(args.length > 0 ? args[0] : "."), System.out);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null && server.running; line = reader.readLine()) {
                server.run(line);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Starts a server in workDir with output kept (not echoed); returns once the plug-ins are enabled and quiet. */
    public static StandInServer start(Path workDir) {
        return start(workDir, (PrintStream) null);
    }

    /** Starts a server whose output is also echoed to the stream (may be null). */
    public static StandInServer start(Path workDir, PrintStream echo) {
        if (System.getProperty("bstats.relocatecheck") == null) {
            // bStats is not relocated when run from the build output.
            System.setProperty("bstats.relocatecheck", "false");
        }
        StandInServer server = new StandInServer(workDir, echo);
        Bukkit.setServer(server);
        try {
            server.boot();
        } catch (RuntimeException | Error failure) {
            server.stop();
            throw failure;
        }
        return server;
    }

    /** Starts a server with more plug-ins installed beside: class path entries holding their plugin.yml, as an owner adds jars. */
    public static StandInServer start(Path workDir, List<Path> plugins) {
        URL[] entries = new URL[plugins.size()];
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            for (int i = 0; i < entries.length; i++) {
                entries[i] = plugins.get(i).toUri().toURL();
            }
            try (URLClassLoader loader = new URLClassLoader(entries, previous)) {
                thread.setContextClassLoader(loader);
                return start(workDir);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot install " + plugins, exception);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** The stand-in Vault and PlaceholderAPI plug-ins: their folders (stubs/src/main/resources/&lt;name&gt;/) in the build output. */
    public static List<Path> standInPlugins() {
        try {
            Path classes = Path.of(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return List.of(classes.resolve("Vault"), classes.resolve("PlaceholderAPI"));
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private void boot() {
        long started = System.nanoTime();
        try {
            Files.createDirectories(workDir.resolve("plugins"));
            Path bStats = workDir.resolve("plugins").resolve("bStats").resolve("config.yml");
            if (!Files.exists(bStats)) {
                // The stand-in never reports to bstats.org.
                Files.createDirectories(bStats.getParent());
                Files.writeString(bStats, "enabled: false\nserverUuid: " + UUID.randomUUID() + "\nlogFailedRequests: false\n"
                        + "logSentData: false\nlogResponseStatusText: false\n");
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot prepare " + workDir, exception);
        }
        logger.info("Starting minecraft server version " + MINECRAFT_VERSION);
        logger.info("This server is running " + getName() + " version " + getVersion());
        List<JavaPlugin> loaded = loadPlugins();
        mainThread.start();
        callSync(() -> {
            for (String name : List.of("world", "world_nether", "world_the_end")) {
                World.Environment environment = name.endsWith("_nether") ? World.Environment.NETHER
                        : name.endsWith("_the_end") ? World.Environment.THE_END : World.Environment.NORMAL;
                addWorld(new StandInWorld(this, name, environment));
            }
            loaded.forEach(pluginManager::enablePlugin);
            logger.info(String.format(Locale.ROOT, "Done (%.3fs)!", (System.nanoTime() - started) / 1e9));
            return null;
        });
        settle(20);
    }

    /** Reads every plugin.yml on the class path, orders them by depend/softdepend, constructs the main classes and calls onLoad. */
    private List<JavaPlugin> loadPlugins() {
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        try {
            ClassLoader loader = classLoader();
            // Plug-ins come from plugin.yml resources on the class path, not from jar files in the
            // plugins folder as on Bukkit. When two descriptions share a name in any case, only
            // the first one found is kept.
            Enumeration<URL> urls = loader.getResources("plugin.yml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream stream = url.openStream()) {
                    PluginDescriptionFile description = new PluginDescriptionFile(stream);
                    descriptions.putIfAbsent(description.getName().toLowerCase(Locale.ROOT), description);
                } catch (InvalidDescriptionException exception) {
                    logger.log(Level.SEVERE, "Could not load '" + url + "'", exception);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot list plugin.yml resources", exception);
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        List<PluginDescriptionFile> pending = new ArrayList<>(descriptions.values());
        while (!pending.isEmpty()) {
            PluginDescriptionFile next = pending.stream().filter(description -> {
                List<String> before = new ArrayList<>(description.getDepend());
                before.addAll(description.getSoftDepend());
                return before.stream().noneMatch(name -> pending.stream().anyMatch(other -> other != description
                        && other.getName().equalsIgnoreCase(name)));
            }).findFirst().orElse(pending.getFirst());
            pending.remove(next);
            List<String> missing = next.getDepend().stream().filter(name -> pluginManager.getPlugin(name) == null).toList();
            if (!missing.isEmpty()) {
                logger.severe("Could not load '" + next.getName() + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            JavaPlugin plugin = instantiate(next);
            if (plugin != null) {
                loaded.add(plugin);
            }
        }
        return loaded;
    }

    private JavaPlugin instantiate(PluginDescriptionFile description) {
        try {
            Class<? extends JavaPlugin> type = Class.forName(description.getMain(), true, classLoader()).asSubclass(JavaPlugin.class);
            Constructor<? extends JavaPlugin> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            JavaPlugin plugin = constructor.newInstance();
            plugin.init(this, description, workDir.resolve("plugins").resolve(description.getName()).toFile());
            pluginManager.add(plugin);
            logger.info("[" + description.getName() + "] Loading " + plugin);
            plugin.onLoad();
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            logger.log(Level.SEVERE, "Could not load plugin '" + description.getName() + "' (main class " + description.getMain() + ")", exception);
            return null;
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context == null ? StandInServer.class.getClassLoader() : context;
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            List<StandInWorld> loaded;
            synchronized (worlds) {
                loaded = List.copyOf(worlds.values());
            }
            loaded.forEach(StandInWorld::tick);
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                LockSupport.parkNanos(sleep);
            } else if (sleep < -20 * TICK_NANOS) {
                next = System.nanoTime();
            }
        }
    }

    // ---- programmatic API for tests ---------------------------------------------------------------

    /**
     * Handles one line exactly like standard input (console command, join, quit, as, click, show, move, ping, wait),
     * waits until the server is quiet, and returns the output printed meanwhile (lines joined with '\n').
     */
    public String run(String line) {
        int from = output.size();
        mark = from;
        if (line.trim().equalsIgnoreCase("stop") || line.trim().equalsIgnoreCase("/stop")) {
            stop();
            return String.join("\n", output.linesFrom(from));
        }
        input.handle(line);
        settle(4);
        return String.join("\n", output.linesFrom(from));
    }

    /** Waits for an output line containing the text, printed since the last run(...) began; returns it, or fails on timeout. */
    public String awaitOutput(String text, Duration timeout) {
        try {
            String line = output.await(mark, text, timeout);
            if (line == null) {
                throw new AssertionError("No output containing '" + text + "' within " + timeout + "; output since the last run:\n"
                        + String.join("\n", output.linesFrom(mark)));
            }
            return line;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        return output.lines();
    }

    StandInOutput outputLog() {
        return output;
    }

    /** Lets the scheduler run that many ticks (from a thread other than the main thread). */
    public void waitTicks(long ticks) {
        try {
            scheduler.awaitTick(scheduler.currentTick() + ticks);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /** Jumps the clock ahead by that many ticks (say an hour of play): whatever fell due meanwhile runs once, on the next tick. */
    public void skipTicks(long ticks) {
        scheduler.skip(ticks);
        waitTicks(1);
    }

    /** Runs the code on the main thread and returns its result (directly when already there). */
    public <T> T callSync(Callable<T> task) {
        if (isPrimaryThread()) {
            try {
                return task.call();
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }
        if (!running) {
            throw new IllegalStateException("The stand-in server has stopped");
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        scheduler.runServerTask(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable throwable) {
                result.completeExceptionally(throwable);
            }
        });
        return result.join();
    }

    /** The online player with that name (exact, any case), or null. */
    public StandInPlayer player(String name) {
        return (StandInPlayer) getPlayerExact(name);
    }

    /** Where players' plugin messages go (a proxy stand-in can attach here); incoming ones go through getMessenger().receive. */
    public void setPluginMessageSink(StandInMessenger.Sink sink) {
        messenger.setSink(sink);
    }

    /** Waits (up to 10 s) until no one-shot task is due, no async task runs and nothing was printed for the given ticks. */
    void settle(int quietTicks) {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        int quiet = 0;
        int lines = output.size();
        while (running && quiet < quietTicks && System.nanoTime() < deadline) {
            waitTicks(1);
            int now = output.size();
            if (scheduler.busy() || now != lines) {
                quiet = 0;
                lines = now;
            } else {
                quiet++;
            }
        }
    }

    /** Stops like a server does: disables the plug-ins (reverse order), drops the players, ends the threads, clears Bukkit. */
    public void stop() {
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        if (!mainThread.isAlive()) {
            finish();
            return;
        }
        callSync(() -> {
            logger.info("Stopping server");
            List<Plugin> plugins = new ArrayList<>(List.of(pluginManager.getPlugins()));
            Collections.reverse(plugins);
            plugins.forEach(pluginManager::disablePlugin);
            // Players are only taken out of the online map here, with no PlayerQuitEvent. Bukkit
            // disconnects each player on shutdown, which fires a quit event, and it also saves the
            // worlds.
            online.clear();
            return null;
        });
        running = false;
        try {
            mainThread.join(5000);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        finish();
    }

    private void finish() {
        running = false;
        scheduler.shutdown();
        output.close();
        HandlerList.unregisterAll();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    // ---- package helpers --------------------------------------------------------------------------

    StandInPluginManager pluginManager() {
        return pluginManager;
    }

    Path workDir() {
        return workDir;
    }

    List<StandInBossBar> bossBars() {
        return bossBars;
    }

    StandInScoreboardManager scoreboards() {
        return scoreboardManager;
    }

    Map<UUID, String> whitelist() {
        return whitelist;
    }

    Map<UUID, StandInPlayer.Saved> savedPlayers() {
        return saved;
    }

    void addOnline(StandInPlayer player) {
        online.put(player.getUniqueId(), player);
    }

    void removeOnline(StandInPlayer player) {
        online.remove(player.getUniqueId());
        saved.put(player.getUniqueId(), player.save());
    }

    void addWorld(StandInWorld world) {
        worlds.put(world.getName().toLowerCase(Locale.ROOT), world);
    }

    void registerCommands(Plugin plugin) {
        plugin.getDescription().getCommands().forEach((name, fields) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            if (fields.get("description") != null) {
                command.setDescription(String.valueOf(fields.get("description")));
            }
            if (fields.get("usage") != null) {
                command.setUsage(String.valueOf(fields.get("usage")));
            }
            if (fields.get("permission") != null) {
                command.setPermission(String.valueOf(fields.get("permission")));
            }
            if (fields.get("permission-message") != null) {
                command.setPermissionMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(fields.get("permission-message"))));
            }
            Object aliases = fields.get("aliases");
            List<String> names = new ArrayList<>();
            if (aliases instanceof List<?> list) {
                list.forEach(alias -> names.add(String.valueOf(alias)));
            } else if (aliases != null) {
                names.add(String.valueOf(aliases));
            }
            command.setAliases(names);
            commandMap.register(plugin.getName(), command);
        });
    }

    // ---- org.bukkit.Server ------------------------------------------------------------------------

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "git-StandIn-1 (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20 in this stub, while Bukkit reports the max-players value from the server
        // settings.
        return 20;
    }

    @Override
    public boolean getOnlineMode() {
        // Always false in this stub, while Bukkit reports the server's online-mode setting.
        return false;
    }

    @Override
    public String getMotd() {
        // A fixed text in this stub, while Bukkit returns the configured message of the day.
        return "A Minecraft Server";
    }

    @Override
    public File getWorldContainer() {
        return workDir.toFile();
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> players = new LinkedHashSet<>();
        whitelist.forEach((id, name) -> players.add(new StandInOfflinePlayer(this, id, name)));
        return players;
    }

    /** Exact name first, else the online player whose name starts with it (shortest wins), like Bukkit. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /** The online player, a player seen before, or a new offline-mode identity for that name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (StandInPlayer.Saved data : saved.values()) {
            if (data.name().equalsIgnoreCase(name)) {
                return new StandInOfflinePlayer(this, data.uuid(), data.name());
            }
        }
        return new StandInOfflinePlayer(this, offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        StandInPlayer.Saved data = saved.get(id);
        return new StandInOfflinePlayer(this, id, data == null ? null : data.name());
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandInMessenger getMessenger() {
        return messenger;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public World getWorld(UUID uid) {
        for (World world : getWorlds()) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    /** Loads the world if it is loaded already or creates it (a flat world with a level.dat folder); fires WorldLoadEvent. */
    @Override
    public World createWorld(WorldCreator creator) {
        World existing = getWorld(creator.name());
        if (existing != null) {
            return existing;
        }
        // Only the creator's name and environment are used. Seed, world type and generator
        // settings are ignored in this stub, unlike Bukkit, which builds the world from them.
        StandInWorld world = new StandInWorld(this, creator.name(), creator.environment());
        addWorld(world);
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    /** Refuses the default world and worlds with players or a cancelled WorldUnloadEvent, like Bukkit. */
    @Override
    public boolean unloadWorld(World world, boolean save) {
        if (world == null || getWorlds().indexOf(world) == 0 || !world.getPlayers().isEmpty()) {
            return false;
        }
        WorldUnloadEvent event = new WorldUnloadEvent(world);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        // The save flag is ignored, so nothing is written when a world is unloaded, unlike Bukkit
        // with save set to true.
        return worlds.remove(world.getName().toLowerCase(Locale.ROOT)) != null;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }

    /** Runs the command line as the sender on the main thread; unknown commands and executor failures are told like Bukkit. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
        } catch (CommandException exception) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Command exception executing '" + commandLine + "' for " + sender.getName(), exception);
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcastMessage(String message) {
        int count = 0;
        // Every online player gets the message here with no permission check, and each is counted.
        // Bukkit sends it only to holders of the bukkit.broadcast.user permission and counts
        // those.
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count + 1;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size < 9 || size > 54) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type) {
        return new StandInInventory(owner, type, type.getDefaultSize(), type.getDefaultTitle());
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        StandInBossBar bar = new StandInBossBar(title, color, style, flags);
        bossBars.add(bar);
        return bar;
    }

    /** Reads a PNG; like Bukkit it must be 64x64 pixels. */
    @Override
    public CachedServerIcon loadServerIcon(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IllegalArgumentException(file + " is not an image");
        }
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            throw new IllegalArgumentException("Must be 64 pixels wide and 64 pixels high");
        }
        String path = file.getAbsolutePath();
        // The icon keeps only the file path, for toString, and holds no image data, unlike Bukkit,
        // which keeps the encoded image.
        return new CachedServerIcon() {
            @Override
            public String toString() {
                return "ServerIcon[" + path + "]";
            }
        };
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
