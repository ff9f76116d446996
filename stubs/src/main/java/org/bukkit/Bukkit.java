// Stand-in for the server API: static access to the one running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import org.bukkit.entity.Player;
import standin.StandInServer;

public final class Bukkit {

    private static StandInServer server;

    private Bukkit() {
    }

    public static StandInServer getServer() {
        return server;
    }

    /**
     * Replaces any server already set, where Bukkit's setServer refuses to redefine it and throws.
     */
    public static void setServer(StandInServer running) {
        server = running;
    }

    public static List<World> getWorlds() {
        return server.worlds;
    }

    public static World getWorld(String name) {
        for (World world : server.worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players;
    }

    public static double[] getTPS() {
        return server.tps();
    }

    public static double getAverageTickTime() {
        return server.averageTickTime();
    }

    public static RegionScheduler getRegionScheduler() {
        return server.regionScheduler;
    }
}
