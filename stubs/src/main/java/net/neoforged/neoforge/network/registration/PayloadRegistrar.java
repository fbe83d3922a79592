// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: records
// each payload's codec and handler per direction in the NetworkRegistry.
package net.neoforged.neoforge.network.registration;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /**
     * The version is accepted and not negotiated: both sides run in one process.
     */
    public PayloadRegistrar(String version) {
        Objects.requireNonNull(version, "version");
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler
    ) {
        NetworkRegistry.register(false, type, codec, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler
    ) {
        NetworkRegistry.register(true, type, codec, handler);
        return this;
    }
}
