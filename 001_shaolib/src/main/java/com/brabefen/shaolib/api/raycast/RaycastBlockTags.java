/*
 * Defines the block tag projectile_raycast_ignored and a helper that tests a block state against
 * it. Which blocks belong to the tag is decided by tag data, not by this code.
 */
package com.brabefen.shaolib.api.raycast;

import com.brabefen.shaolib.Shaolib;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class RaycastBlockTags {

    public static final TagKey<Block> PROJECTILE_RAYCAST_IGNORED = TagKey.create(
            Registries.BLOCK,
            Shaolib.id("projectile_raycast_ignored")
    );

    private RaycastBlockTags() {
    }

    public static boolean isProjectileRaycastIgnored(BlockState state) {
        return state.is(PROJECTILE_RAYCAST_IGNORED);
    }

}
