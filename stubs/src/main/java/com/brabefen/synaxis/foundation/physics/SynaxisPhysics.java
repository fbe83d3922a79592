// Stand-in for the optional physics mod's com.brabefen.synaxis.foundation.physics.SynaxisPhysics:
// the stand-in has no bodies of its own, so every block is on the ground body.
package com.brabefen.synaxis.foundation.physics;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SynaxisPhysics {
    private SynaxisPhysics() {
    }

    public static Optional<BodyId> bodyAt(Level level, BlockPos pos) {
        return Optional.of(BodyId.GROUND);
    }
}
