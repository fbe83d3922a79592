package com.brabefen.shaolib.api.projectile.data;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;

import net.minecraft.nbt.CompoundTag;

/**
 * Optional serialization hook for projectile server state.
 *
 * @param <S> server state type handled by this serializer
 */
public interface ProjectileSerializer<S extends ProjectileServerState> {
    /**
     * This shared instance does nothing, for states that need no saved data.
     */
    ProjectileSerializer<ProjectileServerState.None> DEFAULT = new ProjectileSerializer<>() {
    };

    /**
     * Both hooks default to no-ops, so a serializer overrides only what it needs.
     */
    default void save(ProjectileSerializationContext context, ProjectileInstance projectile, S state, CompoundTag tag) {
    }

    default void load(ProjectileSerializationContext context, ProjectileInstance projectile, S state, CompoundTag tag) {
    }
}
