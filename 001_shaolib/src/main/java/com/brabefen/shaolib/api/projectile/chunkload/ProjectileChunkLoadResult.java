package com.brabefen.shaolib.api.projectile.chunkload;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Result of a projectile-owned chunk-load request.
 *
 * <p>Live chunk access is represented by an {@link Optional} instead of a sentinel field.</p>
 *
 * @param status policy result for the request
 * @param chunk live chunk when available; empty for denied or failed requests
 */
public record ProjectileChunkLoadResult(
        ProjectileChunkLoadStatus status,
        Optional<LevelChunk> chunk
) {
    /**
     * Both fields are required, so a result never carries a null status or a null Optional. The
     * factories below pass the chunk to Optional.of, which rejects null.
     */
    public ProjectileChunkLoadResult {
        status = Objects.requireNonNull(status, "status");
        chunk = Objects.requireNonNull(chunk, "chunk");
    }

    public static ProjectileChunkLoadResult alreadyLoaded(LevelChunk chunk) {
        return new ProjectileChunkLoadResult(ProjectileChunkLoadStatus.ALREADY_LOADED, Optional.of(chunk));
    }

    public static ProjectileChunkLoadResult loaded(LevelChunk chunk) {
        return new ProjectileChunkLoadResult(ProjectileChunkLoadStatus.LOADED, Optional.of(chunk));
    }

    public static ProjectileChunkLoadResult deniedByPolicy() {
        return new ProjectileChunkLoadResult(ProjectileChunkLoadStatus.DENIED_BY_POLICY, Optional.empty());
    }

    public static ProjectileChunkLoadResult failed() {
        return new ProjectileChunkLoadResult(ProjectileChunkLoadStatus.FAILED, Optional.empty());
    }

    /**
     * This is true only for ALREADY_LOADED and LOADED results.
     */
    public boolean liveAvailable() {
        return chunk.isPresent();
    }
}
