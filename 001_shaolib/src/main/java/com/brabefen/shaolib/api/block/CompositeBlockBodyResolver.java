/*
 * A BlockBodyResolver that chains several others and returns the first body id any of them finds,
 * or empty when none does.
 */
package com.brabefen.shaolib.api.block;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class CompositeBlockBodyResolver implements BlockBodyResolver {
    private final List<BlockBodyResolver> resolvers;

    private CompositeBlockBodyResolver(List<BlockBodyResolver> resolvers) {
        // Stores an unmodifiable copy, so changes to the caller's array or list cannot alter the
        // chain later.
        this.resolvers = List.copyOf(resolvers);
    }

    /**
     * Each element is null-checked. With zero resolvers, the result always answers empty.
     */
    public static BlockBodyResolver of(BlockBodyResolver... resolvers) {
        Objects.requireNonNull(resolvers, "resolvers");
        return new CompositeBlockBodyResolver(Arrays.stream(resolvers)
                .map(resolver -> Objects.requireNonNull(resolver, "resolver"))
                .toList());
    }

    @Override
    public Optional<UUID> bodyId(Level level, BlockPos pos) {
        BlockBodyResolver.validate(level, pos);
        // Order decides precedence. With of(a, b), if a finds a body id, that id is returned and b
        // is never queried.
        for (BlockBodyResolver resolver : resolvers) {
            Optional<UUID> bodyId = resolver.bodyId(level, pos);
            if (bodyId.isPresent()) {
                return bodyId;
            }
        }
        return Optional.empty();
    }
}
