// Stand-in for Forge's FMLPaths (Forge is not served here): the config folder in the game directory,
// which is the working directory.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        // A relative path here; Forge gives it resolved under the game directory.
        return Path.of("config");
    }
}
