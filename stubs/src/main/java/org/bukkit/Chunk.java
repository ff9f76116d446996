// Stand-in for the server API: a loaded chunk of the stand-in server.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class Chunk {

    private final World world;
    private final int x, z;
    final int height;
    public final List<Entity> entities = new ArrayList<>();
    public final List<BlockState> tiles = new ArrayList<>();

    Chunk(World world, int x, int z, int height) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.height = height;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return true;
    }

    /**
     * The chunk's own entities, and the players who stand in it.
     */
    public Entity[] getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location at = player.getLocation();
            if (at.getWorld() == world && at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) {
                all.add(player);
            }
        }
        return all.toArray(new Entity[0]);
    }

    /**
     * useSnapshot is ignored and the live states are returned, where Bukkit gives copies when it
     * is true.
     */
    public BlockState[] getTileEntities(boolean useSnapshot) {
        return tiles.toArray(new BlockState[0]);
    }
}
