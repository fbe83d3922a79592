/*
 * Tells the client to drop a projectile, identified by its long id, along with a short reason
 * string. The codec writes the id and then the reason, and read takes them back in that order.
 */
package com.brabefen.shaolib.projectile.network;

import com.brabefen.shaolib.Shaolib;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundProjectileRemovePayload(long projectileId, String reason) implements CustomPacketPayload {

    public static final Type<ClientboundProjectileRemovePayload> TYPE = new Type<>(Shaolib.id("projectile_remove"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundProjectileRemovePayload> STREAM_CODEC = StreamCodec.ofMember(
            ClientboundProjectileRemovePayload::write,
            ClientboundProjectileRemovePayload::read
    );

    public ClientboundProjectileRemovePayload {
        reason = Objects.requireNonNull(reason, "reason");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(projectileId);
        // The reason is capped at 64 characters: writeUtf fails on a longer string, so callers
        // must keep reasons short, and readUtf applies the same cap on the receiving side.
        buffer.writeUtf(reason, 64);
    }

    private static ClientboundProjectileRemovePayload read(RegistryFriendlyByteBuf buffer) {
        return new ClientboundProjectileRemovePayload(buffer.readLong(), buffer.readUtf(64));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
