package com.brabefen.shaolib.api.projectile.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ProjectileDataSerializer<T> {
    Class<T> type();

    void write(RegistryFriendlyByteBuf buffer, T value);

    T read(RegistryFriendlyByteBuf buffer);

    /**
     * When this is false, the container skips the field on both save and load.
     */
    default boolean supportsNbt() {
        return false;
    }

    /**
     * Data can be saved by overriding both NBT methods and {@link #supportsNbt()}. The container
     * omits serializers that do not support NBT.
     */
    default void writeNbt(CompoundTag tag, String key, T value) {
        // Reached only if a caller ignores supportsNbt().
        throw new UnsupportedOperationException("Projectile data serializer does not support NBT: " + type().getName());
    }

    default T readNbt(CompoundTag tag, String key) {
        throw new UnsupportedOperationException("Projectile data serializer does not support NBT: " + type().getName());
    }
}
