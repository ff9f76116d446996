// Stand-in for the server API: a world of the stand-in server, holding only its loaded chunks.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public class World {

    private final String name;
    private final Map<String, Chunk> chunks = new LinkedHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Chunk addChunk(int x, int z, int height) {
        Chunk chunk = new Chunk(this, x, z, height);
        chunks.put(x + "," + z, chunk);
        return chunk;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    /**
     * Every column of a chunk has the chunk's height; outside the loaded chunks the ground lies at 64.
     */
    public int getHighestBlockYAt(int x, int z) {
        Chunk chunk = chunks.get((x >> 4) + "," + (z >> 4));
        return chunk == null ? 64 : chunk.height;
    }
}
