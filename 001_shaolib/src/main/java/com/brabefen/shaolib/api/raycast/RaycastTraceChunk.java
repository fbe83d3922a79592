/*
 * Chunk column holding a block: arithmetic shift floors, so x=-1 gives -1, x=17 gives 1.
 */
package com.brabefen.shaolib.api.raycast;

import net.minecraft.core.BlockPos;

public record RaycastTraceChunk(int chunkX, int chunkZ) {
    public static RaycastTraceChunk containing(BlockPos pos) {
        return new RaycastTraceChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
