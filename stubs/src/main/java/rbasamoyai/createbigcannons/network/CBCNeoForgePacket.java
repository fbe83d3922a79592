// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.network.CBCNeoForgePacket: the payload
// that carries the cannon mod's packets to clients.
package rbasamoyai.createbigcannons.network;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import rbasamoyai.createbigcannons.CreateBigCannons;

public record CBCNeoForgePacket(ClientboundPlayBlockHitEffectPacket packet) implements CustomPacketPayload {
    public static final Type<CBCNeoForgePacket> TYPE = new Type<>(CreateBigCannons.resource("clientbound"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CBCNeoForgePacket> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buf) -> payload.packet.write(buf),
            buf -> new CBCNeoForgePacket(ClientboundPlayBlockHitEffectPacket.read(buf)));

    public CBCNeoForgePacket {
        Objects.requireNonNull(packet, "packet");
    }

    @Override
    public Type<CBCNeoForgePacket> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, (payload, context) -> payload.packet.handle());
    }
}
