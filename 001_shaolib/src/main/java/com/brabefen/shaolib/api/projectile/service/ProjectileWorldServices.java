/*
 * World access for projectiles: the block cache, raycasts between two points, body queries and
 * asynchronous chunk prefetching. Prefetch returns a future that completes with a report.
 */
package com.brabefen.shaolib.api.projectile.service;

import com.brabefen.shaolib.api.cache.CachePrefetchReport;
import com.brabefen.shaolib.api.cache.ChunkPrefetchRequest;
import com.brabefen.shaolib.api.cache.ShaolibCacheView;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueries;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.phys.Vec3;

public interface ProjectileWorldServices {

    Optional<ShaolibCacheView> cache();

    /**
     * Counterpart of cache() for callers that need a cache to be present; it throws rather than
     * returning empty.
     */
    ShaolibCacheView cacheOrThrow();

    ShaolibBlockHitResult raycast(Vec3 start, Vec3 end, RaycastOptions options);

    ProjectileBodyQueries bodies();

    CompletableFuture<CachePrefetchReport> prefetch(ChunkPrefetchRequest request);
}
