/*
 * Decides whether damage may destroy a block. Blocks that resolve to a physics body are always
 * destroyable. Ordinary world blocks must pass the server config switch, the world-bounds check
 * and the ignored-block tag, in that order.
 */
package com.brabefen.shaolib.api.block;

import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.config.ShaolibConfigs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockDamagePermissions {
    private BlockDamagePermissions() {
    }

    public static boolean canDestroy(Level level, BlockPos pos) {
        if (BlockBodyResolverServices.bodyId(level, pos).isPresent()) {
            return true;
        }
        return canDestroyWorldBlock(level, pos);
    }

    /**
     * Passes when the hit itself already carries a body id, or when the impacted position resolves
     * to one. The resolver is only consulted when the hit has no body.
     */
    public static boolean canDestroyImpactedBlock(Level level, ShaolibBlockHitResult hit, BlockPos impactedPos) {
        if (hit.bodyId().isPresent() || BlockBodyResolverServices.bodyId(level, impactedPos).isPresent()) {
            return true;
        }
        return canDestroyWorldBlock(level, impactedPos);
    }

    private static boolean canDestroyWorldBlock(Level level, BlockPos pos) {
        // With this config on, every block that does not belong to a body is refused, whatever its
        // tag.
        if (ShaolibConfigs.SERVER.blockDamage.restrictToPhysicsBodies()) {
            return false;
        }
        // Out-of-bounds positions are refused before their block state is read.
        if (!level.isInWorldBounds(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return !BlockDamageTags.isWorldBlockDamageIgnored(state);
    }
}
