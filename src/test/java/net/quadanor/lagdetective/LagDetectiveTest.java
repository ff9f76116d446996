/*
 * Runs the LagDetective plug-in end to end. Each test writes a world.yml with its chunks and the
 * two fixed players, starts a StandInServer that loads the plug-in's compiled classes, types
 * commands through run and checks the exact lines each sender got. run queues every line before
 * one tick and then ticks until no task, queued line or region task is left, so a scan spread over
 * several ticks has finished before the assertions read its output. Tab completions go only to the
 * server log, so the tests read them from there.
 */
package net.quadanor.lagdetective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Loads the plug-in's classes into the stand-in server, as a server loads its jar, and types its
 * commands as the console or as the operator Alex (in chunk 0, 0) or Guest (in chunk 2, 0).
 */
class LagDetectiveTest {

    /**
     * JUnit gives each test a fresh folder, and both world.yml and plugins/LagDetective live in
     * it, so no config carries over from one test to the next.
     */
    @TempDir
    Path dir;
    private StandInServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Builds one world's block under worlds:, where each chunk string becomes a flow map such as
     * {x: 1, z: 0, entities: {COW: 4}}; a chunk's optional height sets the ground that go flies
     * above.
     */
    private static String world(String name, String... chunks) {
        StringBuilder out = new StringBuilder("  " + name + ":\n    chunks:\n");
        for (String chunk : chunks) {
            out.append("      - {").append(chunk).append("}\n");
        }
        return out.toString();
    }

    private void start(boolean folia, String... worlds) throws Exception {
        Path file = dir.resolve("world.yml");
        // Alex stands at block 8, 8, which is chunk 0, 0 (8 >> 4 = 0), and Guest at 40, 8, which
        // is chunk 2, 0; Guest gives no mode, so starts in SURVIVAL, and as no operator holds no
        // permission.
        Files.writeString(file, "worlds:\n" + String.join("", worlds) + "players:\n"
                + "  - {name: Alex, world: world, x: 8.5, y: 70, z: 8.5, mode: CREATIVE, op: true}\n"
                + "  - {name: Guest, world: world, x: 40, y: 70, z: 8, op: false}\n");
        // The plug-in is read from target/classes, so the main build must have compiled it first;
        // its data folder is plugins/ plus the name in plugin.yml.
        server = new StandInServer(file.toFile(), new File("target/classes"), dir.resolve("plugins").toFile(), folia);
    }

    private void write(String name, String text) throws Exception {
        // The folder must match that data folder; a file written before start is read on enable,
        // one written later only on reload.
        Files.createDirectories(dir.resolve("plugins/LagDetective"));
        Files.writeString(dir.resolve("plugins/LagDetective/" + name), text);
    }

    /**
     * Types the lines in one tick, ticks until no task is left and returns what the sender got.
     */
    private List<String> run(String sender, String... lines) {
        List<String> got = server.sent(sender);
        // got is the live list the server appends to, so only entries past this index answer these
        // lines; the copy at the end keeps later commands out of the result.
        int from = got.size();
        for (String line : lines) {
            // A player's lines get the @NAME prefix that dispatch turns into that sender; all are
            // queued before the tick, so they run in the same tick, in order.
            server.enqueue(sender.equals("CONSOLE") ? line : "@" + sender + " " + line);
        }
        server.tickUntilIdle();
        return new ArrayList<>(got.subList(from, got.size()));
    }

    private static List<String> starting(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    private static void assertAt(Player player, double x, double y, double z, GameMode mode) {
        Location at = player.getLocation();
        assertEquals(List.of(x, y, z, mode), List.of(at.getX(), at.getY(), at.getZ(), player.getGameMode()));
    }

    @Test
    void scanListsChunksByScoreWithTheirLargestPartsAndTip() throws Exception {
        start(false, world("world", "x: 0, z: 0, entities: {ZOMBIE: 10, ITEM: 4}, tiles: {CHEST: 15, HOPPER: 5}",
                "x: 1, z: 0, entities: {VILLAGER: 40, COW: 39}", "x: 2, z: 0, entities: {ZOMBIE: 150}",
                "x: 3, z: 0, entities: {COW: 4}", "x: 4, z: 0"));
        List<String> got = run("CONSOLE", "lagd scan");
        assertEquals("&7Scanning loaded chunks...", got.get(0));
        // The timing at the end varies, so only the start is checked; 247 is 10 + 4 + 40 + 39 +
        // 150 + 4.
        assertTrue(got.get(1).startsWith("&6Scanned 5 chunks with 247 entities in "), got.get(1));
        // Rows show the chunk's centre block, x * 16 + 8 and z * 16 + 8: chunk 2, 0 gives 40, 8
        // and chunk 1, 0 gives 24, 8. Chunks 3, 0 and 4, 0 get no row.
        assertEquals(List.of("&6#1 &fworld &740, 8 &escore 150 &7- &f150 mobs (mostly Zombie) [Go]",
                "   &8Tip: &7Many mobs of one kind: check for a farm or spawner without a kill limit.",
                "&6#2 &fworld &724, 8 &ascore 79 &7- &f79 mobs (mostly Villager) [Go]",
                "   &8Tip: &7Many villagers: spread the trading hall out or reduce it.",
                "&6#3 &fworld &78, 8 &ascore 33 &7- &f5 hoppers&7, &f10 mobs (mostly Zombie)&7, &f15 block entities [Go]",
                "   &8Tip: &7A mix of causes; look around for farms and storage.",
                "&73 chunks shown. /lagd go <n> flies you to one."), got.subList(2, got.size()));
    }

    @Test
    void tipsFollowTheCausesOrderAndRowsTakeTheSeverityColour() throws Exception {
        start(false, world("world", "x: 0, z: 0, entities: {ITEM: 100}, tiles: {HOPPER: 20}",
                "x: 1, z: 0, entities: {ITEM: 100, ZOMBIE: 40}", "x: 2, z: 0, entities: {ZOMBIE: 40, MINECART: 50}",
                "x: 3, z: 0, entities: {VILLAGER: 40}", "x: 4, z: 0, entities: {MINECART: 50}, tiles: {CHEST: 150}",
                "x: 5, z: 0, tiles: {CHEST: 150}", "x: 6, z: 0, entities: {ITEM: 99, ZOMBIE: 39, SKELETON: 39, COW: 39, PIG: 39,"
                        + " MINECART: 49}, tiles: {CHEST: 130, HOPPER: 19}"));
        List<String> got = run("CONSOLE", "lagd scan");
        // The prefix "   &8Tip: &7" is 12 characters long, so characters 12 to 23 are each tip's
        // first twelve letters; tips come in row order, highest score first.
        List<String> tips = starting(got, "   &8Tip: &7").stream().map(l -> l.substring(12, 24)).collect(Collectors.toList());
        assertEquals(List.of("A mix of cau", "Many hoppers", "Many dropped", "Many other e", "Many mobs of", "Many block e",
                "Many village"), tips);
        List<String> rows = starting(got, "&6#");
        // With the first test these fix the colours seen: red at 332, yellow at 116 and 150, green
        // at 90 and below.
        assertTrue(rows.get(0).contains("&cscore 332"), rows.get(0));
        assertTrue(rows.get(1).contains("&escore 116"), rows.get(1));
        assertTrue(rows.get(2).contains("&ascore 90"), rows.get(2));
    }

    @Test
    void aSecondScanWhileOneRunsIsBusy() throws Exception {
        start(false, world("world", "x: 0, z: 0, entities: {ZOMBIE: 10}"));
        // Both lines dispatch in one tick, so the second comes while the first scan is still under
        // way; exactly one scan reports.
        List<String> got = run("CONSOLE", "lagd scan", "lagd scan");
        assertEquals(1, starting(got, "&cA scan is already running").size());
        assertEquals(1, starting(got, "&6Scanned").size());
    }

    @Test
    void aPlayersRowsCarryTheGoClick() throws Exception {
        start(false, world("world", "x: 0, z: 0, entities: {ZOMBIE: 10}", "x: 1, z: 0, entities: {ZOMBIE: 20}"));
        // A player's rows are chat components whose legacy text starts with the white code, hence
        // &f&6#, and end with the command each click runs.
        List<String> rows = starting(run("Alex", "lagd scan"), "&f&6#");
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).endsWith("&b[Go] [click: /lagd go 1]"), rows.get(0));
        assertTrue(rows.get(1).endsWith("&b[Go] [click: /lagd go 2]"), rows.get(1));
    }

    @Test
    void foliaScansThroughTheRegionSchedulerWithTheSameRows() throws Exception {
        // By the scheduler's chunk >> 3 grouping these chunks fall in regions 0, 0 and 1, 1 and
        // -2, 0.
        String world = world("world", "x: 0, z: 0, entities: {ZOMBIE: 10}", "x: 9, z: 9, tiles: {HOPPER: 5}", "x: -9, z: 0, entities: {ITEM: 40}");
        start(false, world);
        List<String> plain = starting(run("CONSOLE", "lagd scan"), "&6#");
        // Closing stops the first server's region threads; start then rewrites world.yml and
        // builds a new server, which also becomes the one Bukkit returns.
        server.close();
        start(true, world);
        // Only the Folia server lets the plug-in load RegionizedServer, and this line shows the
        // plug-in found it.
        assertTrue(server.log.contains("[INFO] [LagDetective] Lag Detective enabled (Folia mode)."), server.log.toString());
        assertEquals(3, plain.size());
        assertEquals(plain, starting(run("CONSOLE", "lagd scan"), "&6#"));
    }

    @Test
    void goFliesAboveTheChunkAndBackRestoresTheFirstSpot() throws Exception {
        start(false, world("world", "x: 2, z: -1, height: 60, entities: {ZOMBIE: 50}", "x: 0, z: 0, height: 64, entities: {ZOMBIE: 20}"));
        Player alex = server.player("Alex");
        run("Alex", "lagd scan");
        assertEquals(List.of("&aTeleported to chunk 2, -1 in world. /lagd back takes you back."), run("Alex", "lagd go 1"));
        // Chunk 2, -1 at ground height 60 gives x 32 + 8.5 = 40.5, z -16 + 8.5 = -7.5 and y 72,
        // twelve blocks above the ground.
        assertAt(alex, 40.5, 72, -7.5, GameMode.SPECTATOR);
        assertEquals(35f, alex.getLocation().getPitch());
        run("Alex", "lagd go 2");
        // Chunk 0, 0 at height 64 gives y 76, again twelve above; this go comes while a back spot
        // is already held.
        assertAt(alex, 8.5, 76, 8.5, GameMode.SPECTATOR);
        assertEquals(List.of("&aBack where you were."), run("Alex", "lagd back"));
        // back returns to the spot before the first go, not the one between the two, with the
        // creative mode it had.
        assertAt(alex, 8.5, 70, 8.5, GameMode.CREATIVE);
        assertEquals(List.of("&cThere is no spot to go back to."), run("Alex", "lagd back"));
    }

    @Test
    void goRejectsTheConsoleAMissingScanAndBadNumbers() throws Exception {
        // top-results 2, read on enable, cuts the three chunks to two rows, so the valid range is
        // 1 to 2.
        write("config.yml", "top-results: 2\n");
        start(false, world("world", "x: 0, z: 0, entities: {ZOMBIE: 10}", "x: 1, z: 0, entities: {ZOMBIE: 20}",
                "x: 2, z: 0, entities: {ZOMBIE: 30}"));
        assertEquals(List.of("&cOnly players can use this."), run("CONSOLE", "lagd go 1"));
        assertEquals(List.of("&cRun /lagd scan first."), run("Alex", "lagd go 1"));
        assertEquals(2, starting(run("Alex", "lagd scan"), "&f&6#").size());
        // 0 and 3 lie outside 1 to 2 and x is no number; all three get the same answer.
        for (String index : new String[]{"0", "3", "x"}) {
            assertEquals(List.of("&cPick a number from 1 to 2."), run("Alex", "lagd go " + index));
        }
    }

    @Test
    void playersSumsTheChunksWithinTheRadiusHighestFirst() throws Exception {
        start(false, world("world", "x: 0, z: 0, entities: {ZOMBIE: 10}", "x: -3, z: 0, tiles: {HOPPER: 10}",
                "x: 5, z: 0, entities: {ZOMBIE: 50}", "x: -4, z: 0, entities: {ZOMBIE: 7}"));
        // Radius 3 around Guest's chunk 2, 0 takes chunks 0 and 5 (10 + 50 = 60 entities) and
        // leaves -3 out; around Alex's chunk 0, 0 it takes 0 and -3 and leaves -4 and 5 out.
        assertEquals(List.of("&7Scanning loaded chunks...", "&6Load within 3 chunks of each player:",
                "&6#1 &fGuest &ascore 60 &7- 60 entities, 0 block entities, 0 hoppers",
                "&6#2 &fAlex &ascore 43 &7- 10 entities, 10 block entities, 10 hoppers"), run("CONSOLE", "lagd players"));
    }

    @Test
    void infoShowsTpsWorldsAndTopTypes() throws Exception {
        start(false, world("world", "x: 0, z: 0, entities: {ZOMBIE: 10, ITEM: 4}, tiles: {CHEST: 15, HOPPER: 5}"),
                world("nether", "x: 0, z: 0, entities: {MINECART: 3}", "x: 1, z: 0"));
        List<String> got = run("CONSOLE", "lagd info");
        // The first and fourth lines are not checked.
        assertEquals("&6Lag Detective server info:", got.get(1));
        assertTrue(got.get(2).matches("&7TPS \\(1m, 5m, 15m\\): &f(\\d+\\.\\d / ){2}\\d+\\.\\d &7- tick time: &f\\d+\\.\\d ms"), got.get(2));
        // world holds 10 + 4 = 14 entities and 15 + 5 = 20 block entities; the top lists join both
        // worlds, largest first.
        assertEquals(List.of("&7World &fworld&7: 1 chunks, 14 entities, 20 block entities",
                "&7World &fnether&7: 2 chunks, 3 entities, 0 block entities", "&7Top entities: &fZombie x10, Item x4, Minecart x3",
                "&7Top block entities: &fChest x15, Hopper x5"), got.subList(4, got.size()));
    }

    @Test
    void reloadAppliesTheEditedConfigAndMessages() throws Exception {
        start(false, world("world", "x: 0, z: 0, entities: {ZOMBIE: 10}"));
        assertEquals(1, starting(run("CONSOLE", "lagd scan"), "&6#").size());
        // Written after start, so only the reload applies them; with min-score 20 the one chunk
        // gets no row and the edited no-results message shows.
        write("config.yml", "min-score: 20\n");
        write("messages.yml", "no-results: '&aAll calm'\n");
        assertEquals(List.of("&aConfiguration and messages reloaded."), run("CONSOLE", "lagd reload"));
        assertEquals("&aAll calm", run("CONSOLE", "lagd scan").get(2));
    }

    @Test
    void helpPermissionAndTabCompletion() throws Exception {
        start(false, world("world", "x: 0, z: 0"));
        List<String> help = run("CONSOLE", "lagd");
        assertEquals(7, help.size());
        assertEquals("&e/lagd go <n> &7- fly to chunk n of your last scan", help.get(2));
        // lagdetective reaches the same command as lagd through its alias, and an unknown
        // subcommand gets the help.
        assertEquals(help, run("CONSOLE", "lagdetective nonsense"));
        assertEquals(List.of("&cYou don't have permission to use this command."), run("Guest", "lagd scan"));
        // A trailing Tab makes dispatch log the completions instead of running the line; "lagd "
        // splits into the label and one empty argument, so every subcommand is offered, while
        // Guest gets none.
        run("CONSOLE", "lagd \t", "lagd s\t", "@Guest lagd \t");
        assertEquals(List.of("Tab completions for CONSOLE: [scan, go, back, players, info, reload]",
                "Tab completions for CONSOLE: [scan]", "Tab completions for Guest: []"), starting(server.log, "Tab"));
    }
}
