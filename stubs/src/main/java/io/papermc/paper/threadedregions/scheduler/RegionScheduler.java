// Stand-in for the Folia server API: runs each chunk's task on the region thread that owns the chunk.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class RegionScheduler {

    private final ExecutorService[] regions;
    /**
     * Tasks handed in and not yet finished.
     */
    public final AtomicInteger pending = new AtomicInteger();

    public RegionScheduler(int threads) {
        regions = new ExecutorService[threads];
        for (int i = 0; i < threads; i++) {
            regions[i] = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "Region thread");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /**
     * A region here is a square of 8 x 8 chunks.
     */
    public void run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<Object> task) {
        int region = Math.floorMod((world.getName() + (chunkX >> 3) + "," + (chunkZ >> 3)).hashCode(), regions.length);
        pending.incrementAndGet();
        regions[region].execute(() -> {
            try {
                task.accept(null);
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    public void shutdown() {
        for (ExecutorService region : regions) {
            region.shutdownNow();
        }
    }
}
