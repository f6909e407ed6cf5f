// Stand-in for Forge's FMLCommonSetupEvent (Forge is not served here): posted on the mod's bus once
// the mod is constructed.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
