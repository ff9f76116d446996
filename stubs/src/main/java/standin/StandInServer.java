// Stand-in server: no server of the Bukkit family can be had here, so this one does the host's part
// and no more. It reads its worlds and players from a YAML file, loads one plug-in through a class
// loader of its own, ticks 20 times a second and runs the lines typed at its console as commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private static final String FOLIA_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";

    public final List<World> worlds = new ArrayList<>();
    public final List<Player> players = new ArrayList<>();
    public final CommandSender console = new Console();
    /**
     * Set only in Folia mode.
     */
    public final RegionScheduler regionScheduler;
    /**
     * Every line the server printed.
     */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<String>> sent = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    /**
     * Each task with the tick it runs next and its period.
     */
    private final Map<BukkitRunnable, long[]> tasks = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();
    private final ArrayDeque<Long> tickStarts = new ArrayDeque<>();
    private final ArrayDeque<Long> tickLengths = new ArrayDeque<>();
    private long currentTick;
    private long started;
    private long nextTick;

    public StandInServer(File worldFile, File plugin, File pluginsFolder, boolean folia) throws Exception {
        Bukkit.setServer(this);
        loadWorld(worldFile);
        regionScheduler = folia ? new RegionScheduler(3) : null;
        loadPlugin(plugin, pluginsFolder, folia);
    }

    @SuppressWarnings("unchecked")
    private void loadWorld(File file) throws IOException {
        Map<String, Object> root;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = new Yaml().load(reader);
        }
        Map<String, Map<String, Object>> worldList = (Map<String, Map<String, Object>>) root.get("worlds");
        for (Map.Entry<String, Map<String, Object>> entry : worldList.entrySet()) {
            World world = new World(entry.getKey());
            worlds.add(world);
            for (Map<String, Object> c : (List<Map<String, Object>>) entry.getValue().get("chunks")) {
                Chunk chunk = world.addChunk((Integer) c.get("x"), (Integer) c.get("z"), (Integer) c.getOrDefault("height", 64));
                ((Map<String, Integer>) c.getOrDefault("entities", Map.of())).forEach((name, count) -> {
                    EntityType type = EntityType.valueOf(name);
                    for (int i = 0; i < count; i++) {
                        chunk.entities.add(type == EntityType.ITEM ? new Item() : type == EntityType.ARMOR_STAND ? new ArmorStand()
                                : type.isAlive() ? new LivingEntity(type) : new Entity(type));
                    }
                });
                ((Map<String, Integer>) c.getOrDefault("tiles", Map.of())).forEach((name, count) -> {
                    Material type = Material.valueOf(name);
                    for (int i = 0; i < count; i++) {
                        chunk.tiles.add(type == Material.HOPPER ? new Hopper() : new BlockState(type));
                    }
                });
            }
        }
        for (Map<String, Object> p : (List<Map<String, Object>>) root.getOrDefault("players", List.of())) {
            Location at = new Location(Bukkit.getWorld((String) p.get("world")), ((Number) p.get("x")).doubleValue(),
                    ((Number) p.get("y")).doubleValue(), ((Number) p.get("z")).doubleValue());
            players.add(new Player((String) p.get("name"), at, GameMode.valueOf((String) p.getOrDefault("mode", "SURVIVAL")),
                    Boolean.TRUE.equals(p.get("op"))));
        }
    }

    /**
     * Loads the plug-in from its jar or class folder as a server does: plugin.yml names the main
     * class and the commands, whose aliases reach the same command.
     */
    @SuppressWarnings("unchecked")
    private void loadPlugin(File plugin, File pluginsFolder, boolean folia) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(plugin.toURI().toURL(), folia);
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Command> own = new ConcurrentHashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, info) -> {
            Command command = new Command();
            own.put(label, command);
            commands.put(label, command);
            for (Object alias : (List<Object>) info.getOrDefault("aliases", List.of())) {
                commands.put(String.valueOf(alias), command);
            }
        });
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        JavaPlugin main = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        main.init(new File(pluginsFolder, name), logger, own);
        print("Enabling " + name + " " + description.get("version"));
        main.onEnable();
    }

    public void schedule(BukkitRunnable task, long delay, long period) {
        tasks.put(task, new long[]{currentTick + delay, Math.max(1, period)});
    }

    public void print(String line) {
        String shown = line.replace('\u00a7', '&');
        log.add(shown);
        System.out.println(shown);
    }

    /**
     * Prints a message to a sender, in front of it the player's name, and keeps it for the tests.
     */
    public void send(CommandSender to, String message) {
        String shown = message.replace('\u00a7', '&');
        sent(to.getName()).add(shown);
        print(to == console ? shown : "[" + to.getName() + "] " + shown);
    }

    /**
     * The live list of what a sender ("CONSOLE" or a player's name) was sent.
     */
    public List<String> sent(String name) {
        return sent.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public Player player(String name) {
        for (Player player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Queues a console line for the next tick.
     */
    public void enqueue(String line) {
        lines.add(line);
    }

    public boolean busy() {
        return !tasks.isEmpty() || !lines.isEmpty() || (regionScheduler != null && regionScheduler.pending.get() > 0);
    }

    public void tickUntilIdle() {
        do {
            tick();
        } while (busy());
    }

    /**
     * One tick, 50 ms after the one before: the due tasks, then the console lines that came in.
     */
    public void tick() {
        long now = System.nanoTime();
        if (started == 0) {
            started = now;
            nextTick = now;
        }
        try {
            Thread.sleep(Math.max(0, (nextTick - now) / 1_000_000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long start = System.nanoTime();
        nextTick = Math.max(nextTick, start) + 50_000_000L;
        for (Map.Entry<BukkitRunnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
            if (!task.getKey().isCancelled() && task.getValue()[0] <= currentTick) {
                task.getKey().run();
                task.getValue()[0] = currentTick + task.getValue()[1];
            }
            if (task.getKey().isCancelled()) {
                tasks.remove(task.getKey());
            }
        }
        for (String line = lines.poll(); line != null; line = lines.poll()) {
            dispatch(line);
        }
        currentTick++;
        synchronized (tickStarts) {
            tickStarts.add(start);
            tickLengths.add(System.nanoTime() - start);
            while (tickStarts.peekFirst() < start - 900_000_000_000L) {
                tickStarts.removeFirst();
            }
            if (tickLengths.size() > 100) {
                tickLengths.removeFirst();
            }
        }
    }

    /**
     * Ticks per second over the last 1, 5 and 15 minutes, or since the first tick where that is
     * shorter.
     */
    public double[] tps() {
        long now = System.nanoTime();
        double[] out = new double[3];
        synchronized (tickStarts) {
            for (int i = 0; i < 3; i++) {
                long from = now - Math.min(new long[]{1, 5, 15}[i] * 60_000_000_000L, now - started);
                long count = tickStarts.stream().filter(t -> t >= from).count();
                out[i] = now > from ? count * 1e9 / (now - from) : 0;
            }
        }
        return out;
    }

    /**
     * Milliseconds of work per tick over the last 100 ticks.
     */
    public double averageTickTime() {
        synchronized (tickStarts) {
            return tickLengths.stream().mapToLong(Long::longValue).average().orElse(0) / 1e6;
        }
    }

    /**
     * "@NAME line" runs the line as that player. A line ending in a Tab prints the completions of
     * what comes before it instead of running it.
     */
    private void dispatch(String line) {
        CommandSender sender = console;
        if (line.startsWith("@")) {
            String[] split = line.split(" ", 2);
            sender = player(split[0].substring(1));
            if (sender == null || split.length < 2) {
                print("No such player online: " + split[0].substring(1));
                return;
            }
            line = split[1];
        }
        boolean complete = line.endsWith("\t");
        line = complete ? line.substring(0, line.length() - 1) : line.trim();
        if (line.isEmpty()) {
            return;
        }
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (complete) {
            print("Tab completions for " + sender.getName() + ": " + command.getTabCompleter().onTabComplete(sender, command, words[0], args));
        } else {
            command.getExecutor().onCommand(sender, command, words[0], args);
        }
    }

    public void close() {
        if (regionScheduler != null) {
            regionScheduler.shutdown();
        }
    }

    /**
     * Usage: WORLD.yml PLUGIN.jar [--folia]. The plug-in's data folder is plugins/ in the working
     * folder. At the end of its input the server stops once no task is left.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: StandInServer WORLD.yml PLUGIN.jar [--folia]");
            System.exit(2);
        }
        boolean folia = Arrays.asList(args).contains("--folia");
        StandInServer server = new StandInServer(new File(args[0]), new File(args[1]), new File("plugins"), folia);
        server.print("Ready" + (folia ? " (Folia)" : "") + ". Type commands such as: lagd scan, @NAME lagd go 1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Queue<String> typed = new ConcurrentLinkedQueue<>();
        AtomicBoolean ended = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    typed.add(line);
                }
            } catch (IOException e) {
                server.print("Console closed: " + e);
            }
            ended.set(true);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        // A line waits until the commands before it are done, as an operator waits for the answer.
        while (!ended.get() || !typed.isEmpty() || server.busy()) {
            if (!server.busy() && !typed.isEmpty()) {
                server.enqueue(typed.poll());
            }
            server.tick();
        }
        server.close();
    }

    private final class Console implements CommandSender {

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            send(this, message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }

    /**
     * Loads the plug-in's classes from its own jar or folder first, so two servers in one JVM each
     * get their own copy, and hides Folia's marker class unless the server runs as Folia.
     */
    private static final class PluginClassLoader extends URLClassLoader {

        private final boolean folia;

        PluginClassLoader(URL plugin, boolean folia) {
            super(new URL[]{plugin}, StandInServer.class.getClassLoader());
            this.folia = folia;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!folia && name.equals(FOLIA_CLASS)) {
                throw new ClassNotFoundException(name);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try {
                        loaded = findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
                return loaded;
            }
        }
    }
}
