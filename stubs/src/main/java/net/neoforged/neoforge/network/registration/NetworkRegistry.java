// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry: the payloads
// registered per direction, and the queue of encoded payloads the host delivers each tick (decode
// with the receiving side's codec, then call its handler).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Queue<Packet> PENDING = new ConcurrentLinkedQueue<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(
            boolean toServer,
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler
    ) {
        Registration<T> registration = new Registration<>(
                Objects.requireNonNull(codec, "codec"),
                Objects.requireNonNull(handler, "handler"));
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), registration);
    }

    /**
     * Encodes the payload at once (so encode errors reach the sender) and queues it. player is the
     * receiving player for the client direction and the sending player for the server direction.
     */
    public static void send(boolean toServer, Player player, HolderLookup.Provider registries, CustomPacketPayload payload) {
        Objects.requireNonNull(player, "player");
        ResourceLocation id = payload.type().id();
        Registration<?> registration = (toServer ? TO_SERVER : TO_CLIENT).get(id);
        if (registration == null) {
            throw new IllegalStateException("Payload " + id + " is not registered " + (toServer ? "to the server" : "to the client"));
        }
        ByteBuf bytes = Unpooled.buffer();
        registration.encode(new RegistryFriendlyByteBuf(bytes, registries), payload);
        PENDING.add(new Packet(toServer, player.getUUID(), id, bytes, registries));
    }

    /**
     * Delivers every queued payload in send order: server-bound ones to the server's player with
     * the sender's id, client-bound ones when the client's player is the receiver. A payload must
     * be read to its last byte.
     */
    public static void deliverPending(MinecraftServer server) {
        Packet packet;
        while ((packet = PENDING.poll()) != null) {
            Player receiver = packet.toServer() ? serverPlayer(server, packet.playerId()) : clientPlayer(packet.playerId());
            if (receiver == null) {
                continue;
            }
            Registration<?> registration = (packet.toServer() ? TO_SERVER : TO_CLIENT).get(packet.id());
            registration.handle(new RegistryFriendlyByteBuf(packet.bytes(), packet.registries()), () -> receiver);
            if (packet.bytes().isReadable()) {
                throw new IllegalStateException("Payload " + packet.id() + " left " + packet.bytes().readableBytes() + " bytes unread");
            }
        }
    }

    private static Player serverPlayer(MinecraftServer server, UUID playerId) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getUUID().equals(playerId)) {
                return player;
            }
        }
        return null;
    }

    private static Player clientPlayer(UUID playerId) {
        Player player = Minecraft.getInstance().player;
        return player != null && player.getUUID().equals(playerId) ? player : null;
    }

    private record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler
    ) {
        @SuppressWarnings("unchecked")
        void encode(RegistryFriendlyByteBuf buffer, CustomPacketPayload payload) {
            codec.encode(buffer, (T) payload);
        }

        void handle(RegistryFriendlyByteBuf buffer, IPayloadContext context) {
            handler.handle(codec.decode(buffer), context);
        }
    }

    private record Packet(boolean toServer, UUID playerId, ResourceLocation id, ByteBuf bytes, HolderLookup.Provider registries) {
    }
}
