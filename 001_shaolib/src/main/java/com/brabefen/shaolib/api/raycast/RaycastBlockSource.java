/*
 * Supplies a block sample for one position during a raycast, given the level, clip context and
 * options. An implementation that doesn't override mode, such as a lambda, reports CUSTOM.
 */
package com.brabefen.shaolib.api.raycast;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;

@FunctionalInterface
public interface RaycastBlockSource {

    RaycastBlockSample sample(
            ServerLevel level,
            BlockPos pos,
            ClipContext context,
            RaycastOptions options
    );

    default RaycastBlockSourceMode mode() {
        return RaycastBlockSourceMode.CUSTOM;
    }

}
