/*
 * Static entry point to the cache API. view returns the cache view that NeoForgeChunkCacheRuntime
 * gives for the level. viewOrThrow turns an empty result into an IllegalStateException.
 */
package com.brabefen.shaolib.api.cache;

import com.brabefen.shaolib.cache.neoforge.NeoForgeChunkCacheRuntime;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public final class ShaolibCache {
    private ShaolibCache() {
    }

    public static Optional<ShaolibCacheView> view(ServerLevel level) {
        return NeoForgeChunkCacheRuntime.apiView(level);
    }

    public static ShaolibCacheView viewOrThrow(ServerLevel level) {
        return view(level).orElseThrow(() -> new IllegalStateException("Shaolib cache runtime is not active"));
    }
}
