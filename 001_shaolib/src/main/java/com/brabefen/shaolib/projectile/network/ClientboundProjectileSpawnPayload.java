/*
 * Carries what a client needs to start tracking a projectile: type id, long id, dimension id text,
 * age, position, velocity, optional orientation with angular velocity, optional embedded state and
 * data entries. write and read emit and consume these fields in one order, resolving the type
 * through ProjectileTypes on each side. The type's orientationSync decides whether the orientation
 * block is present; here it is included for every mode except NONE, unlike the motion payload,
 * which includes it only for MOVEMENT. So a spawn carries orientation even for types whose later
 * motion updates omit it.
 */
package com.brabefen.shaolib.projectile.network;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.api.projectile.ProjectileEmbeddedState;
import com.brabefen.shaolib.api.projectile.ProjectileOrientationSync;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ProjectileTypes;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataContainer;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataValue;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

public record ClientboundProjectileSpawnPayload(
        ResourceLocation typeId,
        long projectileId,
        String dimensionId,
        int ageTicks,
        Vec3 position,
        Vec3 velocity,
        Vec3 angularVelocity,
        Optional<Quaterniond> orientation,
        Optional<ProjectileEmbeddedState> embeddedState,
        List<ProjectileDataValue> data
) implements CustomPacketPayload {

    public static final Type<ClientboundProjectileSpawnPayload> TYPE = new Type<>(Shaolib.id("projectile_spawn"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundProjectileSpawnPayload> STREAM_CODEC = StreamCodec.ofMember(
            ClientboundProjectileSpawnPayload::write,
            ClientboundProjectileSpawnPayload::read
    );

    /**
     * Null checks run at construction for payloads built on the server and for payloads rebuilt by
     * read; the data list is stored as an unmodifiable copy.
     */
    public ClientboundProjectileSpawnPayload {
        typeId = Objects.requireNonNull(typeId, "typeId");
        dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
        position = Objects.requireNonNull(position, "position");
        velocity = Objects.requireNonNull(velocity, "velocity");
        angularVelocity = Objects.requireNonNull(angularVelocity, "angularVelocity");
        // Present quaternions are copied, so later changes to the caller's mutable quaternion do
        // not alter the payload.
        orientation = Objects.requireNonNull(orientation, "orientation").map(Quaterniond::new);
        embeddedState = Objects.requireNonNull(embeddedState, "embeddedState");
        data = List.copyOf(Objects.requireNonNull(data, "data"));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        ProjectileType type = ProjectileTypes.get(typeId).orElseThrow(() -> new IllegalStateException("Unknown projectile type: " + typeId));
        ProjectilePayloadCodecs.writeId(buffer, typeId);
        buffer.writeLong(projectileId);
        // The dimension id travels as plain text capped at 256 characters; read uses the same cap
        // so the two stay in step.
        buffer.writeUtf(dimensionId, 256);
        buffer.writeVarInt(ageTicks);
        ProjectilePayloadCodecs.writeVec3(buffer, position);
        ProjectilePayloadCodecs.writeVec3(buffer, velocity);
        // Presence flag and quaternion, then angular velocity; read applies the identical NONE
        // test, so the condition must stay the same in both methods or later fields shift.
        if (type.orientationSync() != ProjectileOrientationSync.NONE) {
            ProjectilePayloadCodecs.writeOptionalQuaternion(buffer, orientation);
            ProjectilePayloadCodecs.writeVec3(buffer, angularVelocity);
        }
        ProjectilePayloadCodecs.writeEmbeddedState(buffer, embeddedState);
        ProjectileDataContainer.writeEntries(type.schema(), data, buffer);
    }

    private static ClientboundProjectileSpawnPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation typeId = ProjectilePayloadCodecs.readId(buffer);
        ProjectileType type = ProjectileTypes.get(typeId).orElseThrow(() -> new IllegalStateException("Unknown projectile type: " + typeId));
        long projectileId = buffer.readLong();
        String dimensionId = buffer.readUtf(256);
        int ageTicks = buffer.readVarInt();
        Vec3 position = ProjectilePayloadCodecs.readVec3(buffer);
        Vec3 velocity = ProjectilePayloadCodecs.readVec3(buffer);
        // For NONE types the decoded payload always has no orientation and zero angular velocity,
        // whatever the sender passed in.
        Optional<Quaterniond> orientation = Optional.empty();
        Vec3 angularVelocity = Vec3.ZERO;
        if (type.orientationSync() != ProjectileOrientationSync.NONE) {
            orientation = ProjectilePayloadCodecs.readOptionalQuaternion(buffer);
            angularVelocity = ProjectilePayloadCodecs.readVec3(buffer);
        }
        Optional<ProjectileEmbeddedState> embeddedState = ProjectilePayloadCodecs.readEmbeddedState(buffer);
        // Data entries come last and are decoded with the resolved type's schema, which must match
        // the writer's.
        List<ProjectileDataValue> data = ProjectileDataContainer.readEntries(type.schema(), buffer);
        return new ClientboundProjectileSpawnPayload(typeId, projectileId, dimensionId, ageTicks, position, velocity, angularVelocity, orientation, embeddedState, data);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
