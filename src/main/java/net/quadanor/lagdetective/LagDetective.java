/*
 * Scans every loaded chunk, scores each one from weighted counts of its entities and tile
 * entities, and reports ranked results to the command sender. onCommand dispatches the
 * subcommands. The scan, players and info subcommands go through scanFor and startScan, where the
 * scanning flag allows only one scan at a time. On Folia each chunk is read on its own region
 * thread. Elsewhere chunks are read on the main thread in time-limited batches, one batch per
 * tick. finish sorts the chunks by score and clears the flag before the callback runs. doScan
 * stores the result per sender so that go can jump to a listed rank, and back restores whatever
 * the first go saved.
 */
package net.quadanor.lagdetective;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class LagDetective extends JavaPlugin implements TabExecutor {

    /**
     * Key used in lastScan for any sender that is not a player, so every non-player sender shares
     * one stored scan.
     */
    private static final String CONSOLE_KEY = "#console";

    /**
     * Set once in onEnable by probing for a Folia-only class, and read by startScan to choose the
     * scanning strategy.
     */
    private boolean folia;
    private YamlConfiguration messages;
    /**
     * True while a scan is in progress. startScan sets it with compareAndSet, and finish or any
     * failure path clears it.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Only doScan writes here and doGo reads it, so the ranks used by go refer to the sorted list
     * from that sender's last scan. It is a concurrent map because on Folia the callback runs on a
     * region thread.
     */
    private final Map<String, Scan> lastScan = new ConcurrentHashMap<>();
    /**
     * Holds each player's position and game mode from before their first go, until back removes
     * the entry.
     */
    private final Map<UUID, Saved> saved = new ConcurrentHashMap<>();
    /**
     * Chunk tile-entity getters resolved by reflection in onEnable. Each stays null when the
     * server lacks that overload.
     */
    private Method tileMethodNoSnapshot;
    private Method tileMethodPlain;

    /**
     * Per-chunk tallies. The field y is the highest block Y at the chunk centre at scan time,
     * which doGo uses as the base height for teleporting. The field topMob is the mob type with
     * the largest count in mobTypes.
     */
    private static final class ChunkInfo {
        String world;
        int x, z;
        int y;
        int mobs, items, others, tiles, hoppers;
        final Map<String, Integer> mobTypes = new HashMap<>();
        String topMob = "";
        int topMobCount = 0;
        double score;

        /**
         * Counts mobs, items and other entities, but not tile entities.
         */
        int entities() {
            return mobs + items + others;
        }
    }

    /**
     * Aggregate for one scan. The count fields and maps cover every loaded chunk that was read,
     * while chunks holds only chunks with at least one entity or tile. On Folia several threads
     * update these through readChunk, which guards them with synchronized on this object.
     */
    private static final class Scan {
        final List<ChunkInfo> chunks = new ArrayList<>();
        final Map<String, Integer> worldChunks = new HashMap<>();
        final Map<String, Integer> worldEntities = new HashMap<>();
        final Map<String, Integer> worldTiles = new HashMap<>();
        final Map<String, Integer> entityTypes = new HashMap<>();
        final Map<String, Integer> tileTypes = new HashMap<>();
        int chunkCount;
        int entityCount;
        long millis;
    }

    private static final class Saved {
        final Location location;
        final GameMode mode;

        Saved(Location location, GameMode mode) {
            this.location = location;
            this.mode = mode;
        }
    }

    @Override
    public void onEnable() {
        // Folia is detected by whether its region server class can be loaded.
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        } catch (ClassNotFoundException ignored) {
            folia = false;
        }
        saveDefaultConfig();
        loadMessages();

        // The no-snapshot variant is not available on every server implementation
        try {
            // tiles prefers this boolean overload and passes false; the plain overload below is
            // the fallback.
            tileMethodNoSnapshot = Chunk.class.getMethod("getTileEntities", boolean.class);
        } catch (NoSuchMethodException ignored) {
            tileMethodNoSnapshot = null;
        }
        try {
            tileMethodPlain = Chunk.class.getMethod("getTileEntities");
        } catch (NoSuchMethodException ignored) {
            tileMethodPlain = null;
        }

        // getCommand returns null if the command is not declared for the plugin, so registration
        // is skipped in that case instead of throwing.
        if (getCommand("lagdetective") != null) {
            getCommand("lagdetective").setExecutor(this);
            getCommand("lagdetective").setTabCompleter(this);
        }
        getLogger().info("Lag Detective enabled" + (folia ? " (Folia mode)" : "") + ".");
    }

    /**
     * The bundled messages.yml is copied out if it is missing, the disk copy is loaded, and the
     * bundled copy is set as its defaults so keys missing on disk still resolve. If loading the
     * defaults fails, only the disk file is used.
     */
    private void loadMessages() {
        File file = new File(getDataFolder(), "messages.yml");
        if (!file.exists()) {
            saveResource("messages.yml", false);
        }
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        try {
            cfg.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(getResource("messages.yml"), StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
        }
        this.messages = cfg;
    }

    /**
     * A missing key yields the key itself as text. The placeholders {0}, {1} and so on are
     * replaced by position, then & colour codes are translated. For example, "&cFound {0}" with
     * the argument 5 becomes "Found 5" in red.
     */
    private String m(String key, Object... args) {
        String text = messages.getString(key, key);
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private void send(CommandSender sender, String line) {
        sender.sendMessage(line);
    }

    /**
     * Unloaded chunks contribute nothing. The weights are read from config on every call, so a
     * reload changes the scores from the next scan onward.
     */
    private void readChunk(Chunk chunk, Scan into, List<ChunkInfo> out, Map<String, Integer> ignored) {
        if (!chunk.isLoaded()) {
            return;
        }
        FileConfiguration cfg = getConfig();
        double wMob = cfg.getDouble("weights.mob", 1.0);
        double wItem = cfg.getDouble("weights.item", 0.5);
        double wOther = cfg.getDouble("weights.other-entity", 0.5);
        double wTile = cfg.getDouble("weights.tile-entity", 0.3);
        double wHopper = cfg.getDouble("weights.hopper", 3.0);

        ChunkInfo info = new ChunkInfo();
        info.world = chunk.getWorld().getName();
        info.x = chunk.getX();
        info.z = chunk.getZ();

        Map<String, Integer> localEntities = new HashMap<>();
        // Players are never counted. Items, then living entities other than armor stands (mobs),
        // then everything else (others) are tallied. Armor stands are LivingEntity instances, so
        // this test sends them to others.
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Player) {
                continue;
            }
            String type = entity.getType().name();
            localEntities.merge(type, 1, Integer::sum);
            if (entity instanceof Item) {
                info.items++;
            } else if (entity instanceof LivingEntity && !(entity instanceof ArmorStand)) {
                info.mobs++;
                info.mobTypes.merge(type, 1, Integer::sum);
            } else {
                info.others++;
            }
        }

        Map<String, Integer> localTiles = new HashMap<>();
        for (BlockState block : tiles(chunk)) {
            info.tiles++;
            localTiles.merge(block.getType().name(), 1, Integer::sum);
            if (block instanceof Hopper) {
                info.hoppers++;
            }
        }

        // The comparison is strict, so on a tie the type reached first in HashMap iteration order
        // stays topMob.
        for (Map.Entry<String, Integer> e : info.mobTypes.entrySet()) {
            if (e.getValue() > info.topMobCount) {
                info.topMobCount = e.getValue();
                info.topMob = e.getKey();
            }
        }

        // Hoppers are also counted in tiles, so each hopper adds wTile plus wHopper. With the
        // default weights, 10 mobs, 20 items, 5 hoppers and 5 other tiles give 10 + 10 + 10×0.3 +
        // 15 = 38.
        info.score = info.mobs * wMob + info.items * wItem + info.others * wOther + info.tiles * wTile + info.hoppers * wHopper;
        // Shifting left by 4 turns the chunk coordinate into the block coordinate of its minimum
        // corner, and adding 8 moves it to the centre. For example, chunk x = -3 gives -48 + 8 =
        // -40.
        int cx = (info.x << 4) + 8;
        int cz = (info.z << 4) + 8;
        info.y = chunk.getWorld().getHighestBlockYAt(cx, cz);

        // On Folia, several region threads merge into the same Scan at once. The per-chunk maps
        // above are built locally so that the lock is held only for these merges.
        synchronized (into) {
            into.chunkCount++;
            into.entityCount += info.entities();
            into.worldChunks.merge(info.world, 1, Integer::sum);
            into.worldEntities.merge(info.world, info.entities(), Integer::sum);
            into.worldTiles.merge(info.world, info.tiles, Integer::sum);
            for (Map.Entry<String, Integer> e : localEntities.entrySet()) {
                into.entityTypes.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            for (Map.Entry<String, Integer> e : localTiles.entrySet()) {
                into.tileTypes.merge(e.getKey(), e.getValue(), Integer::sum);
            }
        }
        // Chunks with no entities and no tiles still count in the totals above, but are left out
        // of the ranking list.
        if (info.entities() > 0 || info.tiles > 0) {
            out.add(info);
        }
    }

    /**
     * Any reflective failure is logged at fine level and yields an empty array, so that chunk
     * scores with zero tiles rather than aborting the scan.
     */
    private BlockState[] tiles(Chunk chunk) {
        try {
            if (tileMethodNoSnapshot != null) {
                return (BlockState[]) tileMethodNoSnapshot.invoke(chunk, false);
            }
            if (tileMethodPlain != null) {
                return (BlockState[]) tileMethodPlain.invoke(chunk);
            }
        } catch (Exception e) {
            getLogger().fine("Could not read tile entities: " + e);
        }
        return new BlockState[0];
    }

    // The second callback gets null when a scan is already running, otherwise the failure reason
    private void startScan(Consumer<Scan> onDone, Consumer<String> onFail) {
        // A second caller while a scan is running gets onFail(null) and nothing starts.
        if (!scanning.compareAndSet(false, true)) {
            onFail.accept(null);
            return;
        }
        long started = System.nanoTime();
        Scan scan = new Scan();
        try {
            if (folia) {
                scanFolia(scan, started, onDone, onFail);
            } else {
                scanBatched(scan, started, onDone, onFail);
            }
        } catch (Throwable t) {
            scanning.set(false);
            getLogger().warning("Scan failed: " + t);
            onFail.accept(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        }
    }

    /**
     * Sorting in descending order puts the highest score at index 0, which is what the 1-based
     * ranks shown by doScan and used by doGo rely on. The flag is cleared before onDone, so the
     * callback itself could start another scan.
     */
    private void finish(Scan scan, long started, Consumer<Scan> onDone) {
        Collections.sort(scan.chunks, (a, b) -> Double.compare(b.score, a.score));
        scan.millis = (System.nanoTime() - started) / 1_000_000L;
        scanning.set(false);
        onDone.accept(scan);
    }

    /**
     * The chunk list is taken once at the start. A chunk that unloads before its turn is skipped
     * by the isLoaded check in readChunk.
     */
    private void scanBatched(final Scan scan, final long started, final Consumer<Scan> onDone, final Consumer<String> onFail) {
        final List<Chunk> queue = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            Collections.addAll(queue, world.getLoadedChunks());
        }
        // Converts the configured milliseconds to nanoseconds, with a minimum of 1 ms. For
        // example, 8 becomes 8,000,000 ns.
        final long budget = Math.max(1L, getConfig().getLong("scan.max-ms-per-tick", 8L)) * 1_000_000L;
        // Reads chunks each tick until the per-tick time budget is used up
        new BukkitRunnable() {
            // The position in the queue persists across ticks, so each run resumes where the
            // previous one stopped.
            int index = 0;

            @Override
            public void run() {
                try {
                    long tickStart = System.nanoTime();
                    // The do-while reads at least one chunk per tick even with a tiny budget. The
                    // time check runs after each chunk, so a tick can exceed the budget by up to
                    // one chunk's read time.
                    do {
                        if (index >= queue.size()) {
                            cancel();
                            finish(scan, started, onDone);
                            return;
                        }
                        readChunk(queue.get(index++), scan, scan.chunks, null);
                    } while (System.nanoTime() - tickStart <= budget);
                } catch (Throwable t) {
                    cancel();
                    scanning.set(false);
                    getLogger().warning("Scan failed: " + t);
                    t.printStackTrace();
                    onFail.accept(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    /**
     * Resolves RegionScheduler.run and the scheduler instance by reflection, then schedules one
     * task per chunk on the region that owns that chunk.
     */
    private void scanFolia(final Scan scan, final long started, final Consumer<Scan> onDone, final Consumer<String> onFail) throws Exception {
        Method runMethod = Class.forName("io.papermc.paper.threadedregions.scheduler.RegionScheduler")
                .getMethod("run", Plugin.class, World.class, int.class, int.class, Consumer.class);
        Object scheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);

        final ConcurrentLinkedQueue<ChunkInfo> results = new ConcurrentLinkedQueue<>();
        final List<Chunk> chunks = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            Collections.addAll(chunks, world.getLoadedChunks());
        }
        // With no chunks, no task would ever bring remaining to zero, so the scan finishes
        // immediately.
        if (chunks.isEmpty()) {
            finish(scan, started, onDone);
            return;
        }
        // Counts the tasks that have not yet completed. Each task decrements it exactly once, in
        // its finally block.
        final AtomicInteger remaining = new AtomicInteger(chunks.size());
        for (final Chunk chunk : chunks) {
            final World world = chunk.getWorld();
            final int x = chunk.getX();
            final int z = chunk.getZ();
            Consumer<Object> task = scheduledTask -> {
                try {
                    // Results go through a per-task list into a concurrent queue, because tasks
                    // for different regions run on different threads at the same time.
                    List<ChunkInfo> local = new ArrayList<>();
                    readChunk(chunk, scan, local, null);
                    results.addAll(local);
                } catch (Throwable t) {
                    // A failed chunk is logged and skipped, and its task still decrements
                    // remaining, so the scan can complete.
                    getLogger().warning("Chunk read failed at " + x + "," + z + ": " + t);
                } finally {
                    // The last region task to complete publishes the results
                    if (remaining.decrementAndGet() == 0) {
                        // The callback then runs on this region thread rather than the main
                        // thread.
                        scan.chunks.addAll(results);
                        finish(scan, started, onDone);
                    }
                }
            };
            runMethod.invoke(scheduler, this, world, x, z, task);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand, including help, requires the permission.
        if (!sender.hasPermission("lagdetective.use")) {
            send(sender, m("no-permission"));
            return true;
        }
        // No arguments show help, and unknown subcommands fall through to the default case, which
        // also shows help.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "scan":
                doScan(sender);
                break;
            case "go":
                doGo(sender, args);
                break;
            case "back":
                doBack(sender);
                break;
            case "players":
                doPlayers(sender);
                break;
            case "info":
                doInfo(sender);
                break;
            case "reload":
                // Configuration and messages are reloaded, and the new weights apply from the next
                // scan.
                reloadConfig();
                loadMessages();
                send(sender, m("reload-done"));
                break;
            default:
                // Help lines are sent with colour translation only, without placeholder
                // substitution.
                for (String line : messages.getStringList("help")) {
                    send(sender, ChatColor.translateAlternateColorCodes('&', line));
                }
                break;
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Completes only the first argument, by a case-insensitive prefix match. Senders without
        // the permission get an empty list.
        List<String> out = new ArrayList<>();
        if (!sender.hasPermission("lagdetective.use")) {
            return out;
        }
        if (args.length == 1) {
            for (String sub : new String[]{"scan", "go", "back", "players", "info", "reload"}) {
                if (sub.startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    out.add(sub);
                }
            }
        }
        return out;
    }

    private String key(CommandSender sender) {
        return sender instanceof Player ? ((Player) sender).getUniqueId().toString() : CONSOLE_KEY;
    }

    private void scanFor(final CommandSender sender, final Consumer<Scan> onDone) {
        // The started message is sent before startScan, so a busy sender sees it followed by the
        // busy message.
        send(sender, m("scan-started"));
        startScan(onDone, reason -> {
            if (reason == null) {
                send(sender, m("scan-busy"));
            } else {
                send(sender, m("scan-failed", reason));
            }
        });
    }

    private void doScan(final CommandSender sender) {
        scanFor(sender, scan -> {
            lastScan.put(key(sender), scan);
            // The result limit is at least 1, even if the configured value is zero or negative.
            int top = Math.max(1, getConfig().getInt("top-results", 10));
            send(sender, m("scan-header", scan.chunkCount, scan.entityCount, scan.millis));
            // Because the chunks are sorted in descending order, the shown chunks that reach
            // min-score are exactly the first shown entries. For example, scores 40, 12, 6 and 3
            // with a minimum of 5 give shown = 3, and rows 1 to 3 are printed.
            double minScore = getConfig().getDouble("min-score", 5.0);
            int shown = 0;
            for (ChunkInfo c : scan.chunks) {
                if (c.score >= minScore) {
                    shown++;
                }
            }
            if (shown == 0) {
                send(sender, m("no-results"));
                return;
            }
            int count = Math.min(top, shown);
            for (int i = 0; i < count; i++) {
                sendRow(sender, i + 1, scan.chunks.get(i));
            }
            send(sender, m("footer", count));
        });
    }

    /**
     * Defaults: 300 or more is red, 100 or more is yellow, and anything lower is green. Callers
     * translate the returned & code themselves.
     */
    private String severityColor(double score) {
        if (score >= getConfig().getDouble("severity.high", 300.0)) {
            return "&c";
        }
        if (score >= getConfig().getDouble("severity.medium", 100.0)) {
            return "&e";
        }
        return "&a";
    }

    /**
     * Recomputes each category's share using the current weights, which may differ from those
     * behind the stored score if config was reloaded since the scan. Hoppers carry both weights,
     * and plain tiles are the tiles minus the hoppers. Only the three largest shares are printed.
     * With the defaults, 10 mobs, 20 items and 5 hoppers rank hoppers (16.5) first, then mobs and
     * items (10 each) in HashMap order.
     */
    private String describe(ChunkInfo c) {
        FileConfiguration cfg = getConfig();
        double wMob = cfg.getDouble("weights.mob", 1.0);
        double wItem = cfg.getDouble("weights.item", 0.5);
        double wOther = cfg.getDouble("weights.other-entity", 0.5);
        double wTile = cfg.getDouble("weights.tile-entity", 0.3);
        double wHopper = cfg.getDouble("weights.hopper", 3.0);

        Map<String, Double> parts = new HashMap<>();
        Map<String, String> texts = new HashMap<>();
        if (c.mobs > 0) {
            parts.put("mobs", c.mobs * wMob);
            texts.put("mobs", m("parts.mobs", c.mobs, niceName(c.topMob)));
        }
        if (c.items > 0) {
            parts.put("items", c.items * wItem);
            texts.put("items", m("parts.items", c.items));
        }
        if (c.hoppers > 0) {
            parts.put("hoppers", c.hoppers * wHopper + c.hoppers * wTile);
            texts.put("hoppers", m("parts.hoppers", c.hoppers));
        }
        int plainTiles = c.tiles - c.hoppers;
        if (plainTiles > 0) {
            parts.put("tiles", plainTiles * wTile);
            texts.put("tiles", m("parts.tiles", plainTiles));
        }
        if (c.others > 0) {
            parts.put("others", c.others * wOther);
            texts.put("others", m("parts.others", c.others));
        }
        List<String> order = new ArrayList<>(parts.keySet());
        Collections.sort(order, (a, b) -> Double.compare(parts.get(b), parts.get(a)));

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(3, order.size()); i++) {
            if (i > 0) {
                out.append(ChatColor.GRAY).append(", ").append(ChatColor.WHITE);
            }
            out.append(texts.get(order.get(i)));
        }
        return out.toString();
    }

    /**
     * The first threshold reached wins, in this order: hoppers, items, same mob type, other
     * entities, tiles. If none is reached, the generic tip is used. The resulting id selects the
     * message key tips.<id>.
     */
    private String tipFor(ChunkInfo c) {
        FileConfiguration cfg = getConfig();
        String id = "generic";
        if (c.hoppers >= cfg.getInt("causes.min-hoppers", 20)) {
            id = "hoppers";
        } else if (c.items >= cfg.getInt("causes.min-items", 100)) {
            id = "items";
        } else if (c.topMobCount >= cfg.getInt("causes.min-same-mob", 40)) {
            // A villager-dominated chunk gets its own tip instead of the general mob tip.
            id = "VILLAGER".equals(c.topMob) ? "villager" : "mobs";
        } else if (c.others >= cfg.getInt("causes.min-other-entities", 50)) {
            id = "others";
        } else if (c.tiles >= cfg.getInt("causes.min-tiles", 150)) {
            id = "tiles";
        }
        return m("tips." + id);
    }

    /**
     * Lowercases the name, splits it on underscores and capitalises each piece. For example,
     * "ZOMBIFIED_PIGLIN" becomes "Zombified Piglin". Null or empty input gives an empty string.
     */
    private static String niceName(String enumName) {
        if (enumName == null || enumName.isEmpty()) {
            return "";
        }
        String[] parts = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder();
        for (String p : parts) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return out.toString();
    }

    private void sendRow(CommandSender sender, int rank, ChunkInfo c) {
        // These are the block coordinates of the chunk centre, computed the same way as in
        // readChunk.
        String blockX = String.valueOf((c.x << 4) + 8);
        String blockZ = String.valueOf((c.z << 4) + 8);
        String line = m("row", rank, c.world, blockX, blockZ, ChatColor.translateAlternateColorCodes('&', severityColor(c.score)), Math.round(c.score), describe(c));
        // Players get a clickable button that runs /lagd go with this row's rank. Other senders
        // get the button text appended without colour.
        if (sender instanceof Player) {
            TextComponent row = new TextComponent(TextComponent.fromLegacyText(line));
            TextComponent button = new TextComponent(TextComponent.fromLegacyText(m("go-button")));
            button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/lagd go " + rank));
            button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatColor.stripColor(m("go-hover"))).create()));
            row.addExtra(button);
            ((Player) sender).spigot().sendMessage(row);
        } else {
            send(sender, line + ChatColor.stripColor(m("go-button")));
        }
        send(sender, m("row-tip", tipFor(c)));
    }

    private void doGo(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            send(sender, m("console-only-player"));
            return;
        }
        Scan scan = lastScan.get(key(sender));
        if (scan == null || scan.chunks.isEmpty()) {
            send(sender, m("no-scan"));
            return;
        }
        double minScore = getConfig().getDouble("min-score", 5.0);
        int shown = 0;
        for (ChunkInfo c : scan.chunks) {
            if (c.score >= minScore) {
                shown++;
            }
        }
        // The limit is computed the same way as in doScan, so with unchanged config the valid
        // ranks match the rows that were printed. It is 0 when no chunk reaches min-score.
        int limit = Math.min(Math.max(1, getConfig().getInt("top-results", 10)), shown);
        if (limit < 1) {
            send(sender, m("no-scan"));
            return;
        }
        int index;
        try {
            // A missing argument parses the empty string, which throws, so it is reported as a bad
            // index.
            index = Integer.parseInt(args.length > 1 ? args[1] : "");
        } catch (NumberFormatException e) {
            send(sender, m("bad-index", limit));
            return;
        }
        if (index < 1 || index > limit) {
            send(sender, m("bad-index", limit));
            return;
        }
        // Ranks are 1-based, and the list is still in the order finish sorted it.
        ChunkInfo target = scan.chunks.get(index - 1);
        World world = Bukkit.getWorld(target.world);
        // The world may have been unloaded or renamed since the scan.
        if (world == null) {
            send(sender, m("go-world-missing"));
            return;
        }
        Player player = (Player) sender;
        // Only the first jump remembers where the player came from
        if (!saved.containsKey(player.getUniqueId())) {
            saved.put(player.getUniqueId(), new Saved(player.getLocation().clone(), player.getGameMode()));
        }
        // Spectator mode is on by default.
        if (getConfig().getBoolean("go.spectator-mode", true)) {
            player.setGameMode(GameMode.SPECTATOR);
        }
        // Adding 8.5 puts the player in the middle of the centre block. For example, chunk (2, -1)
        // gives x 40.5 and z -7.5, with y at the ground height recorded during the scan plus 12 by
        // default.
        double blockX = (target.x << 4) + 8.5;
        double blockZ = (target.z << 4) + 8.5;
        int spotY = target.y + getConfig().getInt("go.height-above-ground", 12);
        Location spot = new Location(world, blockX, spotY, blockZ);
        spot.setYaw(player.getLocation().getYaw());
        // A pitch of 35 degrees tilts the view down toward the chunk.
        spot.setPitch(35f);
        teleport(player, spot);
        send(sender, m("go-done", target.x, target.z, target.world));
    }

    private void doBack(CommandSender sender) {
        if (!(sender instanceof Player)) {
            send(sender, m("console-only-player"));
            return;
        }
        Player player = (Player) sender;
        // Removing the entry means the next go saves a fresh origin.
        Saved back = saved.remove(player.getUniqueId());
        if (back == null) {
            send(sender, m("back-none"));
            return;
        }
        // The game mode is restored before the teleport, undoing spectator mode.
        player.setGameMode(back.mode);
        teleport(player, back.location);
        send(sender, m("back-done"));
    }

    /**
     * teleportAsync is used when the server has it. If it is missing, or the call fails (logged at
     * fine level), the synchronous teleport runs instead.
     */
    private void teleport(Player player, Location to) {
        try {
            Player.class.getMethod("teleportAsync", Location.class).invoke(player, to);
            return;
        } catch (NoSuchMethodException ignored) {
        } catch (Exception e) {
            getLogger().fine("teleportAsync failed, using teleport: " + e);
        }
        player.teleport(to);
    }

    private void doPlayers(final CommandSender sender) {
        scanFor(sender, scan -> {
            // Sums every indexed chunk in a square of side 2r+1 chunks around each player's chunk.
            // The default radius of 3 covers 7×7 = 49 chunks. Empty chunks are not in the index
            // and add nothing.
            int radius = Math.max(1, getConfig().getInt("players.radius-chunks", 3));
            Map<String, ChunkInfo> index = new HashMap<>();
            for (ChunkInfo c : scan.chunks) {
                index.put(c.world + ":" + c.x + ":" + c.z, c);
            }
            List<Object[]> rows = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                try {
                    Location where = player.getLocation();
                    String worldName = where.getWorld().getName();
                    // An arithmetic shift by 4 floors toward negative infinity, so block -1 maps
                    // to chunk -1, matching chunk coordinates.
                    int cx = where.getBlockX() >> 4;
                    int cz = where.getBlockZ() >> 4;
                    double score = 0;
                    int entities = 0;
                    int tiles = 0;
                    int hoppers = 0;
                    for (int x = -radius; x <= radius; x++) {
                        for (int z = -radius; z <= radius; z++) {
                            ChunkInfo area = index.get(worldName + ":" + (cx + x) + ":" + (cz + z));
                            if (area != null) {
                                score += area.score;
                                entities += area.entities();
                                tiles += area.tiles;
                                hoppers += area.hoppers;
                            }
                        }
                    }
                    rows.add(new Object[]{player.getName(), score, entities, tiles, hoppers});
                } catch (Throwable t) {
                    getLogger().fine("Skipped player " + player.getName() + ": " + t);
                }
            }
            // Players are ordered by area score, highest first, and at most 10 are listed.
            Collections.sort(rows, (a, b) -> Double.compare((Double) b[1], (Double) a[1]));
            send(sender, m("players-header", radius));
            if (rows.isEmpty()) {
                send(sender, m("players-none"));
                return;
            }
            int shown = 1;
            for (Object[] r : rows) {
                if (shown > 10) {
                    break;
                }
                send(sender, m("players-row", shown++, r[0], ChatColor.translateAlternateColorCodes('&', severityColor((Double) r[1])), Math.round((Double) r[1]), r[2], r[3], r[4]));
            }
        });
    }

    private void doInfo(final CommandSender sender) {
        // A full scan runs only to get the per-world and per-type totals. Worlds with nothing read
        // default to zero.
        scanFor(sender, scan -> {
            send(sender, m("info-header"));
            String tps = readTps();
            if (tps != null) {
                send(sender, m("info-tps", tps, readMspt()));
            } else {
                send(sender, m("info-tps-na"));
            }
            Runtime rt = Runtime.getRuntime();
            // Used heap is total minus free memory, converted to whole mebibytes by integer
            // division.
            long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
            send(sender, m("info-mem", usedMb, rt.maxMemory() / (1024 * 1024)));
            for (World world : Bukkit.getWorlds()) {
                String n = world.getName();
                send(sender, m("info-world", n, scan.worldChunks.getOrDefault(n, 0), scan.worldEntities.getOrDefault(n, 0), scan.worldTiles.getOrDefault(n, 0)));
            }
            send(sender, m("info-types", top(scan.entityTypes, 5)));
            send(sender, m("info-tiles", top(scan.tileTypes, 5)));
        });
    }

    /**
     * Counts are non-negative ints, so subtracting them for a descending sort cannot overflow. An
     * empty map returns "-".
     */
    private String top(Map<String, Integer> counts, int limit) {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        Collections.sort(list, (a, b) -> b.getValue() - a.getValue());
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(limit, list.size()); i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(niceName(list.get(i).getKey())).append(" x").append(list.get(i).getValue());
        }
        return out.length() == 0 ? "-" : out.toString();
    }

    /**
     * Bukkit.getTPS is looked up by reflection. If it is absent the method returns null, and the
     * caller shows the not-available message. Each of the three averages is capped at 20.
     */
    private String readTps() {
        try {
            double[] tps = (double[]) Bukkit.class.getMethod("getTPS").invoke(null);
            return String.format(Locale.ROOT, "%.1f / %.1f / %.1f", Math.min(20.0, tps[0]), Math.min(20.0, tps[1]), Math.min(20.0, tps[2]));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String readMspt() {
        try {
            // Any failure, including a missing getAverageTickTime method, yields "n/a" instead of
            // a number.
            return String.format(Locale.ROOT, "%.1f ms", Bukkit.class.getMethod("getAverageTickTime").invoke(null));
        } catch (Throwable ignored) {
            return "n/a";
        }
    }
}
