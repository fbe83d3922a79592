// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: the config kinds a mod registers.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    /**
     * SERVER configs live in the world folder and load when the server starts.
     */
    public enum Type {
        COMMON, CLIENT, SERVER
    }
}
