// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: who a payload
// is handled for.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /**
     * On the server the sending player; on the client the local player.
     */
    Player player();
}
