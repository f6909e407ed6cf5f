// Stand-in for Minecraft's ServerChunkCache (the game is not served here): which chunks are loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkStatus;

import java.util.HashSet;
import java.util.Set;

public class ServerChunkCache {
    private final Set<Long> loaded = new HashSet<>();

    /** Loads the chunk. */
    public void m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        if (load) {
            loaded.add(key(chunkX, chunkZ));
        }
    }

    boolean isLoaded(int chunkX, int chunkZ) {
        return loaded.contains(key(chunkX, chunkZ));
    }

    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
