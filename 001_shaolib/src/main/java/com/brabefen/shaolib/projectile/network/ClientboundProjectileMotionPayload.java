/*
 * Carries a projectile's per-update motion state from server to client: age, position, velocity,
 * optional orientation with angular velocity, a snap flag, optional embedded state and data
 * entries. write and read use one fixed field order and resolve the type through ProjectileTypes
 * on both ends. The type's orientationSync setting decides whether the orientation block is on the
 * wire at all, and the reader skips it by the same test. Writer and reader must therefore see the
 * same orientationSync for the type, or every field after the velocity is misread.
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

public record ClientboundProjectileMotionPayload(
        ResourceLocation typeId,
        long projectileId,
        int ageTicks,
        Vec3 position,
        Vec3 velocity,
        Vec3 angularVelocity,
        Optional<Quaterniond> orientation,
        boolean snap,
        Optional<ProjectileEmbeddedState> embeddedState,
        List<ProjectileDataValue> data
) implements CustomPacketPayload {

    public static final Type<ClientboundProjectileMotionPayload> TYPE = new Type<>(Shaolib.id("projectile_motion"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundProjectileMotionPayload> STREAM_CODEC = StreamCodec.ofMember(
            ClientboundProjectileMotionPayload::write,
            ClientboundProjectileMotionPayload::read
    );

    /**
     * Null checks run at construction, so payloads built by the server and payloads rebuilt by
     * read both fail fast; the data list is stored as an unmodifiable copy.
     */
    public ClientboundProjectileMotionPayload {
        typeId = Objects.requireNonNull(typeId, "typeId");
        position = Objects.requireNonNull(position, "position");
        velocity = Objects.requireNonNull(velocity, "velocity");
        angularVelocity = Objects.requireNonNull(angularVelocity, "angularVelocity");
        // Each present quaternion is copied into a new Quaterniond, so mutating the caller's
        // quaternion afterwards does not change this payload; an empty Optional stays empty.
        orientation = Objects.requireNonNull(orientation, "orientation").map(Quaterniond::new);
        embeddedState = Objects.requireNonNull(embeddedState, "embeddedState");
        data = List.copyOf(Objects.requireNonNull(data, "data"));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        ProjectileType type = ProjectileTypes.get(typeId).orElseThrow(() -> new IllegalStateException("Unknown projectile type: " + typeId));
        ProjectilePayloadCodecs.writeId(buffer, typeId);
        buffer.writeLong(projectileId);
        // Age goes out as a VarInt, so small tick counts take fewer bytes; read mirrors it with
        // readVarInt.
        buffer.writeVarInt(ageTicks);
        ProjectilePayloadCodecs.writeVec3(buffer, position);
        ProjectilePayloadCodecs.writeVec3(buffer, velocity);
        // Only MOVEMENT types carry orientation in motion updates, a narrower test than the spawn
        // payload uses; the presence flag and quaternion come first, then angular velocity, the
        // same order read expects.
        if (type.orientationSync() == ProjectileOrientationSync.MOVEMENT) {
            ProjectilePayloadCodecs.writeOptionalQuaternion(buffer, orientation);
            ProjectilePayloadCodecs.writeVec3(buffer, angularVelocity);
        }
        buffer.writeBoolean(snap);
        // Embedded state and data entries follow the snap flag in this order in both methods.
        ProjectilePayloadCodecs.writeEmbeddedState(buffer, embeddedState);
        ProjectileDataContainer.writeEntries(type.schema(), data, buffer);
    }

    private static ClientboundProjectileMotionPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation typeId = ProjectilePayloadCodecs.readId(buffer);
        ProjectileType type = ProjectileTypes.get(typeId).orElseThrow(() -> new IllegalStateException("Unknown projectile type: " + typeId));
        long projectileId = buffer.readLong();
        int ageTicks = buffer.readVarInt();
        Vec3 position = ProjectilePayloadCodecs.readVec3(buffer);
        Vec3 velocity = ProjectilePayloadCodecs.readVec3(buffer);
        // Defaults for types that do not sync orientation with movement: the decoded payload
        // reports zero angular velocity and no orientation, whatever the sender held.
        Vec3 angularVelocity = Vec3.ZERO;
        Optional<Quaterniond> orientation = Optional.empty();
        if (type.orientationSync() == ProjectileOrientationSync.MOVEMENT) {
            orientation = ProjectilePayloadCodecs.readOptionalQuaternion(buffer);
            angularVelocity = ProjectilePayloadCodecs.readVec3(buffer);
        }
        boolean snap = buffer.readBoolean();
        Optional<ProjectileEmbeddedState> embeddedState = ProjectilePayloadCodecs.readEmbeddedState(buffer);
        // Data entries come last and are decoded with the schema of the type resolved above.
        List<ProjectileDataValue> data = ProjectileDataContainer.readEntries(type.schema(), buffer);
        return new ClientboundProjectileMotionPayload(typeId, projectileId, ageTicks, position, velocity, angularVelocity, orientation, snap, embeddedState, data);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
