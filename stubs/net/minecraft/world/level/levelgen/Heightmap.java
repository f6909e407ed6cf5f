// Stand-in for Minecraft's Heightmap (the game is not served here): the kinds of surface height.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        /**
         * Only this type exists here; Minecraft has several more.
         */
        MOTION_BLOCKING
    }
}
