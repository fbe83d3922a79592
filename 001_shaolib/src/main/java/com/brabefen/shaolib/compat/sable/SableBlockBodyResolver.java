/*
 * Maps a world block position to the id of the Sable sub-level that owns the plot containing its
 * chunk. It answers empty when the level has no sub-level container, the chunk has no plot, or the
 * plot's sub-level is missing or removed.
 */
package com.brabefen.shaolib.compat.sable;

import com.brabefen.shaolib.api.block.BlockBodyResolver;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Resolves world-block membership through Sable's chunk plot ownership.
 */
public final class SableBlockBodyResolver implements BlockBodyResolver {
    public static final BlockBodyResolver INSTANCE = new SableBlockBodyResolver();

    private SableBlockBodyResolver() {
    }

    @Override
    public Optional<UUID> bodyId(Level level, BlockPos pos) {
        BlockBodyResolver.validate(level, pos);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return Optional.empty();
        }

        // Shifting right by 4 floors block coordinates to chunk coordinates, so x = -1 maps to
        // chunk -1 and x = 17 to chunk 1.
        LevelPlot plot = container.getPlot(pos.getX() >> 4, pos.getZ() >> 4);
        if (plot == null) {
            return Optional.empty();
        }
        SubLevel subLevel = plot.getSubLevel();
        if (subLevel == null || subLevel.isRemoved()) {
            return Optional.empty();
        }
        return Optional.ofNullable(subLevel.getUniqueId());
    }
}
