// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: encodes payloads and
// queues them in the NetworkRegistry for the host to deliver.
package net.neoforged.neoforge.network;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * Sent as the client's player.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft minecraft = Minecraft.getInstance();
        NetworkRegistry.send(true, minecraft.player, minecraft.level.registryAccess(), payload);
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.send(true, minecraft.player, minecraft.level.registryAccess(), next);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Objects.requireNonNull(player, "player");
        NetworkRegistry.send(false, player, player.serverLevel().registryAccess(), payload);
        // Extra payloads are queued as separate packets here, where NeoForge bundles them into one
        // bundle packet for the player.
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.send(false, player, player.serverLevel().registryAccess(), next);
        }
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, payload, payloads);
        }
    }
}
