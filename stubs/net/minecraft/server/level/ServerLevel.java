// Stand-in for Minecraft's ServerLevel (the game is not served here): a world whose terrain is a
// function from a block column (x, z) to its surface height, read only where its chunk is loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.levelgen.Heightmap;

import java.util.function.IntBinaryOperator;

public class ServerLevel {
    /** The height read where the column's chunk is not loaded: the bottom of the world. */
    private static final int MIN_BUILD_HEIGHT = -64;

    private final IntBinaryOperator terrain;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(IntBinaryOperator terrain) {
        this.terrain = terrain;
    }

    /** The chunk source. */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** The surface height of the column. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return chunkSource.isLoaded(x >> 4, z >> 4) ? terrain.applyAsInt(x, z) : MIN_BUILD_HEIGHT;
    }
}
