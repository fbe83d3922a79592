/*
 * Describes one typed projectile data slot: its position in a schema, a name that is unique within
 * that schema, the serializer that carries its value over the network and into NBT, a non-null
 * default, and the sync policy that decides when the value is sent.
 * ProjectileDataSchema.Builder.define creates these and assigns the id as the next index in the
 * schema's list.
 */
package com.brabefen.shaolib.api.projectile.data;

import java.util.Objects;

public final class ProjectileDataAccessor<T> {
    private final int id;
    private final String name;
    private final ProjectileDataSerializer<T> serializer;
    private final T defaultValue;
    private final ProjectileSyncPolicy syncPolicy;

    ProjectileDataAccessor(
            int id,
            String name,
            ProjectileDataSerializer<T> serializer,
            T defaultValue,
            ProjectileSyncPolicy syncPolicy
    ) {
        // The id is used directly as an index into the container's value array and dirty bitset,
        // so negative ids are rejected here.
        if (id < 0) throw new IllegalArgumentException("id must be >= 0");
        this.id = id;
        this.name = Objects.requireNonNull(name, "name");
        this.serializer = Objects.requireNonNull(serializer, "serializer");
        // Generics are erased at runtime, so the cast through the serializer's class catches a
        // default of the wrong type now, with a ClassCastException, rather than on a later get.
        this.defaultValue = serializer.type().cast(Objects.requireNonNull(defaultValue, "defaultValue"));
        this.syncPolicy = Objects.requireNonNull(syncPolicy, "syncPolicy");
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public ProjectileDataSerializer<T> serializer() {
        return serializer;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public ProjectileSyncPolicy syncPolicy() {
        return syncPolicy;
    }

    @Override
    public String toString() {
        // Used in the ownership error that the container throws.
        return "ProjectileDataAccessor[" + id + ":" + name + "]";
    }
}
