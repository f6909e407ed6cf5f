// Stand-in for Minecraft's ChunkStatus (the game is not served here): how far a chunk is generated.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    /** Fully generated. */
    public static final ChunkStatus f_62326_ = new ChunkStatus();
}
