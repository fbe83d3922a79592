/*
 * Reads cached blocks and column heights at world block coordinates.
 */
package com.brabefen.shaolib.cache.memory;

public interface CacheView {
    BlockSample block(int blockX, int y, int blockZ);

    HeightSample height(int blockX, int blockZ, SnapshotHeightKind kind);
}
