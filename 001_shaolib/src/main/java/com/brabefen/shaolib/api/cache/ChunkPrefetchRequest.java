/*
 * Names the chunks to prefetch as any Iterable of chunk coordinates. around builds a square area
 * that yields its positions lazily, without allocating a list. The iterable is not copied, so a
 * caller-supplied collection can still change afterwards.
 */
package com.brabefen.shaolib.api.cache;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

public record ChunkPrefetchRequest(Iterable<ChunkPrefetchRequest.ChunkPos> chunks) {
    public ChunkPrefetchRequest {
        chunks = Objects.requireNonNull(chunks, "chunks");
    }

    /**
     * A radius r covers (2r+1)^2 chunks. For example, r=0 gives only the center chunk and r=2
     * gives 25 chunks. A negative radius is rejected.
     */
    public static ChunkPrefetchRequest around(int centerChunkX, int centerChunkZ, int radiusChunks) {
        if (radiusChunks < 0) {
            throw new IllegalArgumentException("radiusChunks must be >= 0");
        }
        return new ChunkPrefetchRequest(new SquareArea(centerChunkX, centerChunkZ, radiusChunks));
    }

    private record SquareArea(int centerChunkX, int centerChunkZ, int radiusChunks) implements Iterable<ChunkPos> {

        @Override
        public Iterator<ChunkPos> iterator() {
            // Every call returns a new iterator, so the same area can be walked more than once.
            return new Iterator<>() {
                private final int minChunkX = centerChunkX - radiusChunks;
                private final int maxChunkX = centerChunkX + radiusChunks;
                private final int maxChunkZ = centerChunkZ + radiusChunks;
                private int nextChunkX = minChunkX;
                private int nextChunkZ = centerChunkZ - radiusChunks;

                @Override
                public boolean hasNext() {
                    // Only Z needs checking, because X wraps back to minChunkX whenever a row
                    // ends.
                    return nextChunkZ <= maxChunkZ;
                }

                @Override
                public ChunkPos next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    ChunkPos pos = new ChunkPos(nextChunkX, nextChunkZ);
                    // Walks row by row with X changing fastest. For center (0,0) and radius 1 the
                    // order is (-1,-1), (0,-1), (1,-1), (-1,0) and so on, ending at (1,1).
                    if (nextChunkX == maxChunkX) {
                        nextChunkX = minChunkX;
                        nextChunkZ++;
                    } else {
                        nextChunkX++;
                    }
                    return pos;
                }
            };
        }
    }

    public record ChunkPos(int chunkX, int chunkZ) {
    }
}
