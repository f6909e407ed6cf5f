// Stand-in for Minecraft's ServerLevel (the game is not served here): a world whose terrain is a
// function from a block column (x, z) to its ground height, under a sea up to SEA_LEVEL, read only
// where its chunk is loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.levelgen.Heightmap;

import java.util.function.IntBinaryOperator;

public class ServerLevel {
    /** The height read where the column's chunk is not loaded: the bottom of the world. */
    private static final int MIN_BUILD_HEIGHT = -64;
    /** The height above the water of a column whose ground lies lower. */
    private static final int SEA_LEVEL = 63;

    private final IntBinaryOperator terrain;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(IntBinaryOperator terrain) {
        this.terrain = terrain;
    }

    /** The chunk source. */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** The height above the column's ground or the water over it. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The type is ignored here, unlike Minecraft, where each heightmap type gives its own
        // height.
        return chunkSource.isLoaded(x >> 4, z >> 4) ? Math.max(terrain.applyAsInt(x, z), SEA_LEVEL) : MIN_BUILD_HEIGHT;
    }
}
