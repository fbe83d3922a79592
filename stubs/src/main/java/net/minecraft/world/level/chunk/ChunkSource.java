// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource: the loaded chunks of one
// level. Loading makes a new chunk, lets the level generate it and posts ChunkEvent.Load;
// unloading posts ChunkEvent.Unload and keeps the chunk's blocks, as a save would, for the next load.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ChunkSource {
    protected final Level level;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    /** Unloaded chunks, kept as the game keeps them on disk. */
    private final Map<Long, LevelChunk> saved = new ConcurrentHashMap<>();

    public ChunkSource(Level level) {
        this.level = level;
    }

    /**
     * The loaded chunk, or null; never loads.
     */
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    /**
     * The chunk, loaded (kept from its unload, else generated) first when load is true; null when absent and not loaded.
     */
    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk != null || !load) {
            return chunk;
        }
        synchronized (this) {
            chunk = getChunkNow(x, z);
            if (chunk == null) {
                chunk = saved.remove(ChunkPos.asLong(x, z));
                if (chunk == null) {
                    chunk = new LevelChunk(level, new ChunkPos(x, z));
                    level.generateChunk(chunk);
                }
                chunks.put(ChunkPos.asLong(x, z), chunk);
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
            }
        }
        return chunk;
    }

    /**
     * Posts ChunkEvent.Unload and drops the chunk; false when it was not loaded.
     */
    public boolean unloadChunk(int x, int z) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk == null) {
            return false;
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        chunks.remove(ChunkPos.asLong(x, z));
        saved.put(ChunkPos.asLong(x, z), chunk);
        return true;
    }

    public Collection<LevelChunk> getLoadedChunks() {
        return List.copyOf(chunks.values());
    }

}
