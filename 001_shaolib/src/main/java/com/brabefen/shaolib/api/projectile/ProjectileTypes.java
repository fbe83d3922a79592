/*
 * Global registry of projectile types keyed by id, backed by a concurrent map so registration and
 * lookup can run on different threads.
 */
package com.brabefen.shaolib.api.projectile;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class ProjectileTypes {
    private static final Map<ResourceLocation, ProjectileType<?>> TYPES = new ConcurrentHashMap<>();

    private ProjectileTypes() {
    }

    public static <S extends ProjectileServerState> ProjectileType<S> register(ProjectileType<S> type) {
        Objects.requireNonNull(type, "type");
        // putIfAbsent makes the check and the insert one atomic step. On a duplicate id, the first
        // registered type stays and the call throws.
        var previous = TYPES.putIfAbsent(type.id(), type);
        if (previous != null) {
            throw new IllegalArgumentException("Duplicate projectile type: " + type.id());
        }
        return type;
    }

    /**
     * A null id throws; an unknown id gives an empty Optional.
     */
    public static Optional<ProjectileType<?>> get(ResourceLocation id) {
        return Optional.ofNullable(TYPES.get(Objects.requireNonNull(id, "id")));
    }
}
