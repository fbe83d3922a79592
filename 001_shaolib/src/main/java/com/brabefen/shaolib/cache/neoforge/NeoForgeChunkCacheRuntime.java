/*
 * Keeps one process-wide chunk cache service in a static field guarded by the class lock. start
 * creates a service backed by a region store under the world's shaolib/chunk_cache folder, and
 * stop shuts that service down and clears the field. The other methods read the field through
 * service() and return empty while no service is running.
 */
package com.brabefen.shaolib.cache.neoforge;

import com.brabefen.shaolib.api.cache.ShaolibCacheView;
import com.brabefen.shaolib.cache.internal.NeoForgeShaolibCacheViews;
import com.brabefen.shaolib.cache.memory.CacheView;
import com.brabefen.shaolib.cache.store.RegionChunkSnapshotStore;

import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public final class NeoForgeChunkCacheRuntime {

    private static NeoForgeChunkCacheService service;

    private NeoForgeChunkCacheRuntime() {
    }

    public static synchronized void start(MinecraftServer server) {
        Path root = server.getWorldPath(LevelResource.ROOT).resolve("shaolib").resolve("chunk_cache");
        // Each call to start builds a new service and replaces whatever the field held before.
        service = new NeoForgeChunkCacheService(new RegionChunkSnapshotStore(root));
    }

    public static synchronized void stop(MinecraftServer server) {
        if (service == null) {
            return;
        }
        // The field is cleared after shutdown, so later events and lookups see no service.
        service.shutdown(server);
        service = null;
    }

    static synchronized Optional<NeoForgeChunkCacheService> service() {
        return Optional.ofNullable(service);
    }

    /**
     * Reads the service once through service() and then calls it outside the lock, returning the
     * number onBlockChanged reports or empty when no service exists.
     */
    public static OptionalLong markDirty(ServerLevel level, BlockPos pos) {
        Optional<NeoForgeChunkCacheService> cache = service();
        if (cache.isEmpty()) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(cache.orElseThrow().onBlockChanged(level, pos));
    }

    /**
     * Java monitors are reentrant, so calling the synchronized service() while already holding the
     * class lock does not block.
     */
    static synchronized Optional<CacheView> view(ServerLevel level) {
        return service().map(cache -> cache.view(level));
    }

    public static synchronized Optional<ShaolibCacheView> apiView(ServerLevel level) {
        return service().map(cache -> NeoForgeShaolibCacheViews.create(level, cache));
    }
}
