/*
 * Server-side handle to one projectile of a known type, exposing its instance, typed state,
 * liveness and requests for motion or data sync. Transient data lives in ProjectileTransients
 * keyed by id(), so inheriting means asking that store to carry entries from a source id to this
 * one. The boolean result comes straight from that store.
 */
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransientStore;
import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransients;

import net.minecraft.server.level.ServerLevel;

public interface ProjectileHandle<S extends ProjectileServerState> {

    long id();

    ProjectileType<S> type();

    ServerLevel level();

    ProjectileInstance projectile();

    S state();

    boolean alive();

    void discard(String reason);

    void requestMotionSync();

    void requestDataSync();

    default ProjectileTransientStore transientStore() {
        return ProjectileTransients.store(id());
    }

    default boolean inheritTransientsFrom(long sourceProjectileId) {
        return ProjectileTransients.inherit(sourceProjectileId, id());
    }

    default boolean inheritTransientsFrom(ProjectileHandle<?> source) {
        return inheritTransientsFrom(source.id());
    }
}
