/*
 * Selects which column height query runs on a chunk snapshot; each constant delegates to the
 * matching snapshot method.
 */
package com.brabefen.shaolib.cache.memory;

import com.brabefen.shaolib.cache.core.ChunkSnapshot;

import java.util.OptionalInt;

public enum SnapshotHeightKind {
    SOLID {
        @Override
        OptionalInt height(ChunkSnapshot snapshot, int localX, int localZ) {
            return snapshot.highestSolidY(localX, localZ);
        }
    },
    NON_AIR {
        @Override
        OptionalInt height(ChunkSnapshot snapshot, int localX, int localZ) {
            return snapshot.highestNonAirY(localX, localZ);
        }
    };

    /**
     * Package-private; callers pass coordinates already reduced to the chunk-local range.
     */
    abstract OptionalInt height(ChunkSnapshot snapshot, int localX, int localZ);
}
