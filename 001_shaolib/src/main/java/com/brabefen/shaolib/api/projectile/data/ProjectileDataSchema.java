/*
 * Keeps an immutable, ordered list of accessors in which each accessor's id equals its index.
 * Builder assigns ids in definition order and rejects blank or duplicate names. Calling extend
 * starts a builder prefilled with this schema's accessors, so a derived schema keeps the same ids
 * and accessor objects for inherited slots and appends new ones after them.
 */
package com.brabefen.shaolib.api.projectile.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ProjectileDataSchema {
    private final List<ProjectileDataAccessor<?>> accessors;

    private ProjectileDataSchema(List<ProjectileDataAccessor<?>> accessors) {
        // Copying means later define calls on the same builder do not change an already built
        // schema. Each build call therefore yields an independent snapshot.
        this.accessors = List.copyOf(accessors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder extend() {
        // Inherited accessors are shared objects, so they pass owns on the extended schema too.
        // For example, if the base defines "speed" as id 0, an extension's first define gets id 1.
        return new Builder(accessors);
    }

    public int size() {
        return accessors.size();
    }

    public List<ProjectileDataAccessor<?>> accessors() {
        return accessors;
    }

    public ProjectileDataAccessor<?> accessor(int id) {
        // Ids read from the network or NBT are resolved here, so an out-of-range id fails with
        // this message instead of a bare list error.
        if (id < 0 || id >= accessors.size()) {
            throw new IndexOutOfBoundsException("Unknown projectile data accessor id: " + id);
        }
        return accessors.get(id);
    }

    boolean owns(ProjectileDataAccessor<?> accessor) {
        Objects.requireNonNull(accessor, "accessor");
        // An identity check rather than matching by id or name, so a same-numbered accessor from
        // another schema is refused.
        return accessor.id() >= 0
                && accessor.id() < accessors.size()
                && accessors.get(accessor.id()) == accessor;
    }

    public static final class Builder {
        private final List<ProjectileDataAccessor<?>> accessors = new ArrayList<>();
        /**
         * Seeded with inherited names, so an extension cannot redefine a base name.
         */
        private final Set<String> names = new HashSet<>();

        private Builder() {
        }

        private Builder(List<ProjectileDataAccessor<?>> inherited) {
            accessors.addAll(inherited);
            for (ProjectileDataAccessor<?> accessor : inherited) {
                names.add(accessor.name());
            }
        }

        public <T> ProjectileDataAccessor<T> define(
                String name,
                ProjectileDataSerializer<T> serializer,
                T defaultValue
        ) {
            // The default policy is RELIABLE_DELTA, so the value is sent on spawn and again
            // whenever it changes.
            return define(name, serializer, defaultValue, ProjectileSyncPolicy.RELIABLE_DELTA);
        }

        public <T> ProjectileDataAccessor<T> define(
                String name,
                ProjectileDataSerializer<T> serializer,
                T defaultValue,
                ProjectileSyncPolicy syncPolicy
        ) {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(serializer, "serializer");
            Objects.requireNonNull(syncPolicy, "syncPolicy");
            if (name.isBlank()) {
                throw new IllegalArgumentException("Projectile data accessor name may not be blank");
            }
            if (!names.add(name)) {
                throw new IllegalArgumentException("Duplicate projectile data accessor: " + name);
            }
            // Using the current size as the id keeps ids contiguous from 0, which the container's
            // array indexing relies on.
            ProjectileDataAccessor<T> accessor = new ProjectileDataAccessor<>(
                    accessors.size(),
                    name,
                    serializer,
                    defaultValue,
                    syncPolicy
            );
            accessors.add(accessor);
            return accessor;
        }

        public ProjectileDataSchema build() {
            return new ProjectileDataSchema(accessors);
        }
    }
}
