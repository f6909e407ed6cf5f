// Stand-in for Forge's FMLJavaModLoadingContext (Forge is not served here): the context of the mod
// being loaded. The loader (MinecraftServer.loadMod) starts a fresh one before it constructs a mod.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current = new FMLJavaModLoadingContext();

    private final EventBus modEventBus = new EventBus();

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    public static FMLJavaModLoadingContext begin() {
        current = new FMLJavaModLoadingContext();
        return current;
    }

    public EventBus getModEventBus() {
        return modEventBus;
    }
}
