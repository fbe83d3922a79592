/*
 * Public entry point for projectile work. Registration goes to ProjectileTypes, while spawning,
 * lookup by id, listing, removal, saving and restoring all delegate to ServerProjectileRuntime.
 * The spawnInstance variants call spawn and return only the projectile from the resulting handle.
 * restore likewise reduces the restored handle to its projectile. None of these methods hold state
 * of their own.
 */
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.projectile.runtime.ServerProjectileRuntime;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class ShaolibProjectiles {
    private ShaolibProjectiles() {
    }

    /**
     * Behaves exactly like ProjectileTypes.register, including throwing on a duplicate id.
     */
    public static <S extends ProjectileServerState> ProjectileType<S> register(ProjectileType<S> type) {
        return ProjectileTypes.register(type);
    }

    public static <S extends ProjectileServerState> ProjectileHandle<S> spawn(
            ServerLevel level,
            ProjectileType<S> type,
            Vec3 position,
            Vec3 velocity
    ) {
        return ServerProjectileRuntime.spawn(level, type, position, velocity);
    }

    public static <S extends ProjectileServerState> ProjectileHandle<S> spawn(
            ServerLevel level,
            ProjectileType<S> type,
            Vec3 position,
            Vec3 velocity,
            ProjectileSpawnInitializer<S> initializer
    ) {
        // The initializer is null-checked here, before the runtime receives it.
        Objects.requireNonNull(initializer, "initializer");
        return ServerProjectileRuntime.spawn(level, type, position, velocity, initializer);
    }

    /**
     * Drops the handle and its typed state; use spawn when the state is needed.
     */
    public static <S extends ProjectileServerState> ProjectileInstance spawnInstance(
            ServerLevel level,
            ProjectileType<S> type,
            Vec3 position,
            Vec3 velocity
    ) {
        return spawn(level, type, position, velocity).projectile();
    }

    public static <S extends ProjectileServerState> ProjectileInstance spawnInstance(
            ServerLevel level,
            ProjectileType<S> type,
            Vec3 position,
            Vec3 velocity,
            Consumer<ProjectileInstance> initializer
    ) {
        Objects.requireNonNull(initializer, "initializer");
        // The plain consumer is wrapped with ProjectileSpawnInitializer.instance, so only the
        // instance hook runs and the handle hook stays a no-op.
        return spawn(level, type, position, velocity, ProjectileSpawnInitializer.instance(initializer)).projectile();
    }

    public static Optional<ProjectileInstance> get(long projectileId) {
        return ServerProjectileRuntime.get(projectileId);
    }

    public static Optional<ProjectileHandle<?>> getHandle(long projectileId) {
        return ServerProjectileRuntime.getHandle(projectileId);
    }

    /**
     * The type is null-checked here; how a projectile of a different type is treated is left to
     * the runtime.
     */
    public static <S extends ProjectileServerState> Optional<ProjectileHandle<S>> getHandle(
            long projectileId,
            ProjectileType<S> type
    ) {
        Objects.requireNonNull(type, "type");
        return ServerProjectileRuntime.getHandle(projectileId, type);
    }

    public static Collection<ProjectileInstance> activeProjectiles() {
        return ServerProjectileRuntime.activeProjectiles();
    }

    public static void remove(long projectileId, String reason) {
        ServerProjectileRuntime.remove(projectileId, reason);
    }

    public static Optional<ProjectileInstance> restore(ServerLevel level, CompoundTag tag) {
        // Maps the restored handle to its projectile; an empty result stays empty.
        return ServerProjectileRuntime.restore(level, tag).map(ProjectileHandle::projectile);
    }

    public static Optional<ProjectileHandle<?>> restoreHandle(ServerLevel level, CompoundTag tag) {
        return ServerProjectileRuntime.restore(level, tag);
    }

    public static Optional<CompoundTag> save(ProjectileInstance projectile) {
        return ServerProjectileRuntime.save(projectile);
    }
}
