// Stand-in for NeoForge's net.neoforged.fml.ModList: which mods the stand-in host loaded.
package net.neoforged.fml;

import standin.host.Loader;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return Loader.isLoaded(modId);
    }
}
