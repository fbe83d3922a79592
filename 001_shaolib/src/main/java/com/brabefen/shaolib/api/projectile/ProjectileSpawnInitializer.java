/*
 * Provides hooks that run on a newly spawned projectile: one receives the bare instance and the
 * other the typed handle. Both hooks default to doing nothing. The static factories build
 * anonymous implementations that override only the hooks they are given consumers for, so any hook
 * left unset stays a no-op. Null consumers are rejected when the initializer is built, not when it
 * runs.
 */
package com.brabefen.shaolib.api.projectile;

import java.util.Objects;
import java.util.function.Consumer;

public interface ProjectileSpawnInitializer<S extends ProjectileServerState> {

    default void initializeInstance(ProjectileInstance projectile) {
    }

    default void initializeHandle(ProjectileHandle<S> handle) {
    }

    /**
     * Overrides nothing, so both hooks stay no-ops.
     */
    static <S extends ProjectileServerState> ProjectileSpawnInitializer<S> none() {
        return new ProjectileSpawnInitializer<S>() {
        };
    }

    /**
     * Only initializeInstance forwards to the consumer; initializeHandle keeps its empty default.
     */
    static <S extends ProjectileServerState> ProjectileSpawnInitializer<S> instance(
            Consumer<ProjectileInstance> initializer
    ) {
        Objects.requireNonNull(initializer, "initializer");
        return new ProjectileSpawnInitializer<S>() {
            @Override
            public void initializeInstance(ProjectileInstance projectile) {
                initializer.accept(projectile);
            }
        };
    }

    /**
     * The reverse of instance: only the handle hook runs the consumer.
     */
    static <S extends ProjectileServerState> ProjectileSpawnInitializer<S> handle(
            Consumer<ProjectileHandle<S>> initializer
    ) {
        Objects.requireNonNull(initializer, "initializer");
        return new ProjectileSpawnInitializer<S>() {
            @Override
            public void initializeHandle(ProjectileHandle<S> handle) {
                initializer.accept(handle);
            }
        };
    }

    /**
     * Both consumers must be non-null, even if a caller needs only one side; each hook forwards to
     * its own consumer.
     */
    static <S extends ProjectileServerState> ProjectileSpawnInitializer<S> both(
            Consumer<ProjectileInstance> instanceInitializer,
            Consumer<ProjectileHandle<S>> handleInitializer
    ) {
        Objects.requireNonNull(instanceInitializer, "instanceInitializer");
        Objects.requireNonNull(handleInitializer, "handleInitializer");
        return new ProjectileSpawnInitializer<S>() {
            @Override
            public void initializeInstance(ProjectileInstance projectile) {
                instanceInitializer.accept(projectile);
            }

            @Override
            public void initializeHandle(ProjectileHandle<S> handle) {
                handleInitializer.accept(handle);
            }
        };
    }
}
