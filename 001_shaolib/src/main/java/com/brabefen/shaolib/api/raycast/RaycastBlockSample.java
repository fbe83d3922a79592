/*
 * Describes what a raycast learned about one block position: whether data was available, how fresh
 * it was, where it came from, and the block and fluid shapes to test against. Factories build
 * three kinds of sample. Live samples are read from the world with exact shapes. Cached samples
 * get full-cube or empty shapes derived from a BlockSummary. Unavailable samples have no summary
 * and empty shapes. The constructor ties availability to the summary, so isAvailable also means a
 * summary is present.
 */
package com.brabefen.shaolib.api.raycast;

import com.brabefen.shaolib.api.cache.CacheAvailability;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.cache.core.BlockSummary;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public record RaycastBlockSample(
        CacheAvailability availability,
        CacheFreshness freshness,
        CacheQuerySource querySource,
        RaycastBlockSourceMode blockSourceMode,
        Optional<BlockSummary> summary,
        VoxelShape blockShape,
        VoxelShape fluidShape,
        boolean exactShape
) {

    public RaycastBlockSample {
        availability = Objects.requireNonNull(availability, "availability");
        freshness = Objects.requireNonNull(freshness, "freshness");
        querySource = Objects.requireNonNull(querySource, "querySource");
        blockSourceMode = Objects.requireNonNull(blockSourceMode, "blockSourceMode");
        summary = Objects.requireNonNull(summary, "summary");
        blockShape = Objects.requireNonNull(blockShape, "blockShape");
        fluidShape = Objects.requireNonNull(fluidShape, "fluidShape");

        // AVAILABLE requires a present summary, and any other availability requires an empty one.
        // For example, calling unavailable with AVAILABLE throws here.
        if ((availability == CacheAvailability.AVAILABLE) != summary.isPresent()) {
            throw new IllegalArgumentException("Available raycast block samples must carry exactly one summary");
        }
    }

    /**
     * Live samples are always FRESH, sourced from LIVE_WORLD and marked exact. Null shapes are
     * rejected by the constructor.
     */
    public static RaycastBlockSample live(
            BlockSummary summary,
            VoxelShape blockShape,
            VoxelShape fluidShape,
            RaycastBlockSourceMode mode
    ) {
        return new RaycastBlockSample(
                CacheAvailability.AVAILABLE,
                CacheFreshness.FRESH,
                CacheQuerySource.LIVE_WORLD,
                mode,
                Optional.of(Objects.requireNonNull(summary, "summary")),
                blockShape,
                fluidShape,
                true
        );
    }

    /**
     * Both shapes are empty, so a ray passes straight through this position.
     */
    public static RaycastBlockSample liveAir(RaycastBlockSourceMode mode) {
        return live(BlockSummary.AIR, Shapes.empty(), Shapes.empty(), mode);
    }

    /**
     * Defaults the mode to CACHE_ONLY.
     */
    public static RaycastBlockSample cached(BlockSummary summary, CacheFreshness freshness, CacheQuerySource source) {
        return cached(summary, freshness, source, RaycastBlockSourceMode.CACHE_ONLY);
    }

    public static RaycastBlockSample cached(
            BlockSummary summary,
            CacheFreshness freshness,
            CacheQuerySource source,
            RaycastBlockSourceMode mode
    ) {
        Objects.requireNonNull(summary, "summary");
        // A cache entry carries only a summary, so the shapes are approximated. SOLID becomes a
        // full-cube block shape and LIQUID a full-cube fluid shape, while any other summary leaves
        // both shapes empty. exactShape is false to mark the approximation.
        VoxelShape blockShape = summary == BlockSummary.SOLID ? Shapes.block() : Shapes.empty();
        VoxelShape fluidShape = summary == BlockSummary.LIQUID ? Shapes.block() : Shapes.empty();
        return new RaycastBlockSample(
                CacheAvailability.AVAILABLE,
                Objects.requireNonNull(freshness, "freshness"),
                Objects.requireNonNull(source, "source"),
                Objects.requireNonNull(mode, "mode"),
                Optional.of(summary),
                blockShape,
                fluidShape,
                false
        );
    }

    /**
     * Callers pass the reason data is missing. Passing AVAILABLE fails the constructor check,
     * because the summary is empty.
     */
    public static RaycastBlockSample unavailable(
            CacheAvailability availability,
            CacheFreshness freshness,
            CacheQuerySource source,
            RaycastBlockSourceMode mode
    ) {
        return new RaycastBlockSample(
                availability,
                freshness,
                source,
                mode,
                Optional.empty(),
                Shapes.empty(),
                Shapes.empty(),
                false
        );
    }

    public boolean isAvailable() {
        return availability == CacheAvailability.AVAILABLE;
    }

}
