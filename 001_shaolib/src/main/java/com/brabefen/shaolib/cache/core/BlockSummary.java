package com.brabefen.shaolib.cache.core;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Compact collision summary for one block within a cache layer. */
public enum BlockSummary {

    /**
     * These ids are serialized and must match fromSerializedId; changing one breaks data already
     * written.
     */
    AIR(0),
    SOLID(1),
    LIQUID(2);

    private final int serializedId;

    BlockSummary(int serializedId) {
        this.serializedId = serializedId;
    }

    /** Stable numeric id used for serialization. */
    public int serializedId() {
        return serializedId;
    }

    /** Whether this summary represents an empty block. */
    public boolean isAir() {
        return this == AIR;
    }

    /**
     * Classifies a block state for cache simulation.
     *
     * <p>Fluids take precedence only when the state has no collision shape. A
     * waterlogged block therefore remains {@link #SOLID}; callers that need water
     * metadata can test the fluid state themselves.</p>
     */
    public static BlockSummary fromBlockState(BlockState state) {
        Objects.requireNonNull(state, "state");
        if (state.isAir()) {
            return AIR;
        }
        // Collision is tested before fluid, so a waterlogged block with a shape stays SOLID.
        if (hasCollisionShape(state)) {
            return SOLID;
        }
        if (!state.getFluidState().isEmpty()) {
            return LIQUID;
        }
        // Non-air states with neither a collision shape nor a fluid count as AIR.
        return AIR;
    }

    private static boolean hasCollisionShape(BlockState state) {
        // Dynamic-shape blocks count as solid without a shape query. Other shapes are taken with
        // an empty getter at the origin, not at the block's real position.
        return state.getBlock().hasDynamicShape()
            || !state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    public static BlockSummary fromSerializedId(int serializedId) {
        return switch (serializedId) {
            case 0 -> AIR;
            case 1 -> SOLID;
            case 2 -> LIQUID;
            // Unknown ids throw instead of defaulting, so corrupt input is not read as air.
            default -> throw new IllegalArgumentException("Unknown block summary id: " + serializedId);
        };
    }
}
