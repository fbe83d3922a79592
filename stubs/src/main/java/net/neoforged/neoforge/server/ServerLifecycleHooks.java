// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks: the running server,
// set by the host while one runs.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /**
     * The running server, or null when none runs.
     */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
