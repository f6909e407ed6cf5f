// Stand-in for Forge's MinecraftForge (Forge is not served here): the game's event bus. The loader
// (MinecraftServer.loadMod) starts it afresh for each server made in this JVM.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;

public class MinecraftForge {
    /**
     * Not final here, unlike Forge, where it is a final field.
     */
    public static EventBus EVENT_BUS = new EventBus();
}
