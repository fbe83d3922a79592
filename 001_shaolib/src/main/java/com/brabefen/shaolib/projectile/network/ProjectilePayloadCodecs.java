/*
 * Shared binary helpers for the projectile payloads: identifiers as length-capped text, vectors as
 * three doubles, quaternions as four doubles, and optional values as a boolean flag followed by
 * the value only when present. Each write method has a read counterpart that consumes the same
 * bytes in the same order.
 */
package com.brabefen.shaolib.projectile.network;

import com.brabefen.shaolib.api.projectile.ProjectileEmbeddedState;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

final class ProjectilePayloadCodecs {

    private ProjectilePayloadCodecs() {
    }

    /**
     * The id travels in its string form capped at 256 characters; readId parses it back and throws
     * if the text is not a valid resource location.
     */
    static void writeId(RegistryFriendlyByteBuf buffer, ResourceLocation id) {
        buffer.writeUtf(id.toString(), 256);
    }

    static ResourceLocation readId(RegistryFriendlyByteBuf buffer) {
        return ResourceLocation.parse(buffer.readUtf(256));
    }

    /**
     * Full double precision, so each vector takes 24 bytes.
     */
    static void writeVec3(RegistryFriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    static Vec3 readVec3(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Component order is x, y, z, w, matching the Quaterniond constructor that readQuaternion
     * calls.
     */
    static void writeQuaternion(RegistryFriendlyByteBuf buffer, Quaterniondc value) {
        buffer.writeDouble(value.x());
        buffer.writeDouble(value.y());
        buffer.writeDouble(value.z());
        buffer.writeDouble(value.w());
    }

    static Quaterniond readQuaternion(RegistryFriendlyByteBuf buffer) {
        return new Quaterniond(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * An empty Optional is encoded as a single false flag; the reader checks the flag before
     * deciding whether 32 bytes of quaternion follow.
     */
    static void writeOptionalQuaternion(RegistryFriendlyByteBuf buffer, Optional<Quaterniond> orientation) {
        buffer.writeBoolean(orientation.isPresent());
        orientation.ifPresent(value -> writeQuaternion(buffer, value));
    }

    static Optional<Quaterniond> readOptionalQuaternion(RegistryFriendlyByteBuf buffer) {
        return buffer.readBoolean() ? Optional.of(readQuaternion(buffer)) : Optional.empty();
    }

    /**
     * Layout after the flag is body UUID, model position, block position, then local orientation;
     * readEmbeddedState passes these to the record constructor in that same order, so the record's
     * components and this layout must agree.
     */
    static void writeEmbeddedState(RegistryFriendlyByteBuf buffer, Optional<ProjectileEmbeddedState> state) {
        buffer.writeBoolean(state.isPresent());
        state.ifPresent(embedded -> {
            buffer.writeUUID(embedded.bodyId());
            writeVec3(buffer, embedded.modelPosition());
            buffer.writeBlockPos(embedded.modelBlockPos());
            writeQuaternion(buffer, embedded.orientationLocal());
        });
    }

    static Optional<ProjectileEmbeddedState> readEmbeddedState(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return Optional.empty();
        }
        return Optional.of(new ProjectileEmbeddedState(
                buffer.readUUID(),
                readVec3(buffer),
                buffer.readBlockPos(),
                readQuaternion(buffer)
        ));
    }
}
