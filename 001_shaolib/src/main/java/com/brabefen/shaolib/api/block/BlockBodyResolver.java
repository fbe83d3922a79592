package com.brabefen.shaolib.api.block;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Tells which physics body, if any, a block position belongs to.
 */
@FunctionalInterface
public interface BlockBodyResolver {
    /**
     * Checks its arguments and then places every block in the world, never on a body.
     */
    BlockBodyResolver NOOP = (level, pos) -> {
        validate(level, pos);
        return Optional.empty();
    };

    /**
     * Returns the id of the body that owns the block at pos, or empty for a plain world block.
     */
    Optional<UUID> bodyId(Level level, BlockPos pos);

    /**
     * Shared null check run before any lookup.
     */
    static void validate(Level level, BlockPos pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
    }
}
