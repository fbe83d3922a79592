/*
 * Relays NeoForge server and chunk lifecycle events to the chunk cache runtime. Server start
 * builds the service and server stop shuts it down, while chunk loads and unloads go to the
 * current service if one is running.
 */
package com.brabefen.shaolib.cache.neoforge;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class ChunkCacheEvents {

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        NeoForgeChunkCacheRuntime.start(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        NeoForgeChunkCacheRuntime.stop(event.getServer());
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        // Only LevelChunk instances whose level is a ServerLevel are forwarded, and the event is
        // dropped when service() is empty before start or after stop.
        if (event.getChunk() instanceof LevelChunk chunk && chunk.getLevel() instanceof ServerLevel level) {
            NeoForgeChunkCacheRuntime.service().ifPresent(service -> service.onChunkLoad(level, chunk));
        }
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getChunk() instanceof LevelChunk chunk && chunk.getLevel() instanceof ServerLevel level) {
            NeoForgeChunkCacheRuntime.service().ifPresent(service -> service.onChunkUnload(level, chunk));
        }
    }
}
