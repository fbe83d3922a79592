/*
 * Process-wide holder for the BlockBodyResolver that maps a block position to its owning physics
 * body. It starts as NOOP, is replaced by set and is restored by reset.
 */
package com.brabefen.shaolib.api.block;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class BlockBodyResolverServices {
    /**
     * Marked volatile so that a resolver set on one thread is visible to reads on other threads.
     */
    private static volatile BlockBodyResolver resolver = BlockBodyResolver.NOOP;

    private BlockBodyResolverServices() {
    }

    public static BlockBodyResolver get() {
        return resolver;
    }

    public static void set(BlockBodyResolver resolver) {
        BlockBodyResolverServices.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    public static void reset() {
        resolver = BlockBodyResolver.NOOP;
    }

    /**
     * Validates the arguments first, then delegates to whichever resolver is current at the moment
     * of the call.
     */
    public static Optional<UUID> bodyId(Level level, BlockPos pos) {
        BlockBodyResolver.validate(level, pos);
        return resolver.bodyId(level, pos);
    }
}
