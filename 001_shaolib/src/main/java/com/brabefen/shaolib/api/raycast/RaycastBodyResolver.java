/*
 * Tests the segment from start to end in a level against bodies, returning the block hit found, or
 * empty when nothing is hit.
 */
package com.brabefen.shaolib.api.raycast;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

@FunctionalInterface
public interface RaycastBodyResolver {

    Optional<ShaolibBlockHitResult> raycast(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            RaycastOptions options
    );

}
