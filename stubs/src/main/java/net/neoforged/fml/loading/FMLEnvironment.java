// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment: the physical side, always the client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * CLIENT: one JVM runs the integrated server and the client, as single player does.
     */
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
