/*
 * Maps a block position to the UUID of the Synaxis physics body holding that block, after
 * validating the arguments, and treats the ground body as no body.
 */
package com.brabefen.shaolib.compat.synaxis;

import com.brabefen.shaolib.api.block.BlockBodyResolver;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SynaxisBlockBodyResolver implements BlockBodyResolver {
    public static final BlockBodyResolver INSTANCE = new SynaxisBlockBodyResolver();

    private SynaxisBlockBodyResolver() {
    }

    @Override
    public Optional<UUID> bodyId(Level level, BlockPos pos) {
        BlockBodyResolver.validate(level, pos);
        // Ground is filtered out before mapping, so a block on the ground gives empty rather than
        // the ground's id.
        return SynaxisPhysics.bodyAt(level, pos)
                .filter(bodyId -> !bodyId.isGround())
                .map(BodyId::id);
    }
}
