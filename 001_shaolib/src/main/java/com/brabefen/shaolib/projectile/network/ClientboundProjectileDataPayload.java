/*
 * Carries a projectile's custom data entries from server to client, registered as a play-phase
 * clientbound payload. The buffer layout is the type id as text, the long projectile id, then the
 * entries encoded by that type's schema. Both write and read look the type up in ProjectileTypes,
 * so an id that is not registered on the sending or receiving side throws IllegalStateException.
 */
package com.brabefen.shaolib.projectile.network;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ProjectileTypes;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataContainer;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataValue;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundProjectileDataPayload(
        ResourceLocation typeId,
        long projectileId,
        List<ProjectileDataValue> data
) implements CustomPacketPayload {

    public static final Type<ClientboundProjectileDataPayload> TYPE = new Type<>(Shaolib.id("projectile_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundProjectileDataPayload> STREAM_CODEC = StreamCodec.ofMember(
            ClientboundProjectileDataPayload::write,
            ClientboundProjectileDataPayload::read
    );

    /**
     * Rejects a null type id or list and keeps an unmodifiable copy of the list, so later changes
     * to the caller's list do not reach the payload being sent.
     */
    public ClientboundProjectileDataPayload {
        typeId = Objects.requireNonNull(typeId, "typeId");
        data = List.copyOf(Objects.requireNonNull(data, "data"));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // The type is resolved before any byte is written, so an unknown id fails without leaving
        // part of a payload in the buffer; its schema then drives how the entries are encoded.
        ProjectileType type = ProjectileTypes.get(typeId).orElseThrow(() -> new IllegalStateException("Unknown projectile type: " + typeId));
        ProjectilePayloadCodecs.writeId(buffer, typeId);
        buffer.writeLong(projectileId);
        ProjectileDataContainer.writeEntries(type.schema(), data, buffer);
    }

    private static ClientboundProjectileDataPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation typeId = ProjectilePayloadCodecs.readId(buffer);
        ProjectileType type = ProjectileTypes.get(typeId).orElseThrow(() -> new IllegalStateException("Unknown projectile type: " + typeId));
        long projectileId = buffer.readLong();
        // Entries are decoded with the schema of the type resolved on this side, so both sides
        // need the type registered with matching schemas for the bytes to line up.
        List<ProjectileDataValue> data = ProjectileDataContainer.readEntries(type.schema(), buffer);
        return new ClientboundProjectileDataPayload(typeId, projectileId, data);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
