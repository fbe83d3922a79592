/*
 * Holds the outcome of one attempt to destroy an impacted block: a flag plus the block snapshot
 * captured when destruction succeeded.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

import com.brabefen.shaolib.api.block.BlockMassSnapshot;

import java.util.Objects;
import java.util.Optional;

public record BlockDestructionResult(boolean destroyed, Optional<BlockMassSnapshot> destroyedBlock) {
    /**
     * A null Optional is rejected, so callers can always query the snapshot without a null check.
     */
    public BlockDestructionResult {
        destroyedBlock = Objects.requireNonNull(destroyedBlock, "destroyedBlock");
    }

    public static BlockDestructionResult none() {
        return new BlockDestructionResult(false, Optional.empty());
    }

    public static BlockDestructionResult destroyed(BlockMassSnapshot block) {
        return new BlockDestructionResult(true, Optional.of(Objects.requireNonNull(block, "block")));
    }
}
