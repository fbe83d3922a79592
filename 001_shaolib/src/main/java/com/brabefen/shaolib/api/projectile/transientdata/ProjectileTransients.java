/*
 * Keeps a process-wide registry of transient stores indexed by projectile id, with static helpers
 * that forward to the matching store. Writers go through store, which creates a store on first
 * use, while get, findStore and tagCopy only look one up and never create it. A store stays until
 * remove or clear drops it, and both also empty the dropped store, so anyone still holding a
 * reference sees no data.
 */
package com.brabefen.shaolib.api.projectile.transientdata;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;

public final class ProjectileTransients {

    private static final Map<Long, ProjectileTransientStore> STORES = new ConcurrentHashMap<>();

    private ProjectileTransients() {
    }

    public static ProjectileTransientStore store(long projectileId) {
        // computeIfAbsent makes creation atomic, so concurrent first calls for one id share a
        // single store.
        return STORES.computeIfAbsent(projectileId, ignored -> new ProjectileTransientStore());
    }

    public static Optional<ProjectileTransientStore> findStore(long projectileId) {
        return Optional.ofNullable(STORES.get(projectileId));
    }

    public static <T> void put(long projectileId, ProjectileTransientKey<T> key, T value) {
        store(projectileId).put(key, value);
    }

    public static <T> Optional<T> get(long projectileId, ProjectileTransientKey<T> key) {
        return findStore(projectileId).flatMap(store -> store.get(key));
    }

    /**
     * Creates the store when absent, because the returned live tag is meant to be written to.
     */
    public static CompoundTag tag(long projectileId) {
        return store(projectileId).tag();
    }

    public static CompoundTag tagCopy(long projectileId) {
        return findStore(projectileId)
                .map(ProjectileTransientStore::tagCopy)
                .orElseGet(CompoundTag::new);
    }

    /**
     * Returns false and creates nothing when the source has no store. Otherwise it creates the
     * target store if needed and adds only the entries the target lacks.
     */
    public static boolean inherit(long sourceProjectileId, long targetProjectileId) {
        Optional<ProjectileTransientStore> source = findStore(sourceProjectileId);
        if (source.isEmpty()) {
            return false;
        }

        store(targetProjectileId).inheritFrom(source.orElseThrow());
        return true;
    }

    public static void remove(long projectileId) {
        ProjectileTransientStore store = STORES.remove(projectileId);
        if (store != null) {
            store.clear();
        }
    }

    public static void clear() {
        STORES.values().forEach(ProjectileTransientStore::clear);
        STORES.clear();
    }

}
