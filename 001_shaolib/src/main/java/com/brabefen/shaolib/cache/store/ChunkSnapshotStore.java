/*
 * Declares blocking, IOException-throwing read, write, delete and flush of chunk snapshots by
 * cache key, with read answering through an Optional.
 */
package com.brabefen.shaolib.cache.store;

import com.brabefen.shaolib.cache.core.ChunkSnapshot;
import com.brabefen.shaolib.cache.memory.ChunkCacheKey;

import java.io.IOException;
import java.util.Optional;

/**
 * Durable storage for chunk snapshots.
 */
public interface ChunkSnapshotStore extends AutoCloseable {
    Optional<ChunkSnapshot> read(ChunkCacheKey key) throws IOException;

    void write(ChunkCacheKey key, ChunkSnapshot snapshot) throws IOException;

    void delete(ChunkCacheKey key) throws IOException;

    void flush() throws IOException;

    @Override
    default void close() throws IOException {
        flush();
    }
}
