// Stand-in for NeoForge's net.neoforged.fml.ModLoadingContext: the mod the stand-in host is constructing.
package net.neoforged.fml;

import standin.host.Loader;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /**
     * The container of the mod whose constructor is running; null outside mod construction.
     */
    public ModContainer getActiveContainer() {
        return Loader.activeContainer();
    }
}
