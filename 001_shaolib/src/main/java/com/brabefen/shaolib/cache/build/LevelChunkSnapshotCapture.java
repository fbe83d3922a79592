/*
 * Turns a loaded LevelChunk into a ChunkSnapshot in two steps that can be run separately.
 * copySections copies the block-state container of every section that holds something other than
 * air and records the chunk's build-height range. build then reads only those copies: it
 * classifies each state with BlockSummary.fromBlockState and writes every non-air result into a
 * ChunkSnapshot.Builder, flagging liquid blocks whose fluid is tagged as water. capture simply
 * chains the two steps.
 */
package com.brabefen.shaolib.cache.build;

import com.brabefen.shaolib.cache.core.BlockSummary;
import com.brabefen.shaolib.cache.core.ChunkSnapshot;

import java.util.Objects;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/** Copies and summarizes a loaded Minecraft chunk. */
public final class LevelChunkSnapshotCapture {

    private LevelChunkSnapshotCapture() {
    }

    public static ChunkSnapshot capture(LevelChunk chunk) {
        return build(copySections(chunk));
    }

    public static CopiedChunk copySections(LevelChunk chunk) {
        Objects.requireNonNull(chunk, "chunk");
        int minBuildY = chunk.getLevel().getMinBuildHeight();
        int maxBuildYExclusive = chunk.getLevel().getMaxBuildHeight();
        LevelChunkSection[] sections = chunk.getSections();
        CopiedSection[] copiedSections = new CopiedSection[sections.length];
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // Section Y is in 16-block units; build multiplies it by 16 to get the section's first
            // world Y.
            int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
            // All-air sections keep a null container instead of a copy, and build skips them
            // entirely.
            if (section.hasOnlyAir()) {
                copiedSections[sectionIndex] = new CopiedSection(sectionY, null);
                continue;
            }
            // The container is copied, so build works on data detached from the live chunk.
            copiedSections[sectionIndex] = new CopiedSection(sectionY, section.getStates().copy());
        }
        return new CopiedChunk(minBuildY, maxBuildYExclusive, copiedSections);
    }

    public static ChunkSnapshot build(CopiedChunk copiedChunk) {
        Objects.requireNonNull(copiedChunk, "copiedChunk");
        ChunkSnapshot.Builder builder = ChunkSnapshot.builder(copiedChunk.minBuildY, copiedChunk.maxBuildYExclusive);
        for (CopiedSection section : copiedChunk.sections) {
            if (section.isEmpty()) {
                continue;
            }
            // Example: sectionY -4 gives a first world Y of -64.
            int sectionMinY = section.sectionY * ChunkSnapshot.LOCAL_SIDE_LENGTH;
            for (int localX = 0; localX < ChunkSnapshot.LOCAL_SIDE_LENGTH; localX++) {
                for (int localZ = 0; localZ < ChunkSnapshot.LOCAL_SIDE_LENGTH; localZ++) {
                    for (int localY = 0; localY < ChunkSnapshot.LOCAL_SIDE_LENGTH; localY++) {
                        int y = sectionMinY + localY;
                        // Skips any Y of the section that lies outside the chunk's build range,
                        // which the builder's setBlock would reject with an
                        // IndexOutOfBoundsException.
                        if (y < copiedChunk.minBuildY || y >= copiedChunk.maxBuildYExclusive) {
                            continue;
                        }
                        BlockState state = section.states.get(localX, localY, localZ);
                        BlockSummary summary = BlockSummary.fromBlockState(state);
                        // Air summaries are not written; this includes states that have no
                        // collision shape and no fluid, which fromBlockState also maps to AIR.
                        if (summary != BlockSummary.AIR) {
                            // The summary test comes first because setBlock throws when a water
                            // flag is set on anything but LIQUID; a waterlogged block classifies
                            // as SOLID and so never gets the flag.
                            builder.setBlock(
                                localX,
                                y,
                                localZ,
                                summary,
                                summary == BlockSummary.LIQUID && state.getFluidState().is(FluidTags.WATER)
                            );
                        }
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * Copy of the vertical section table.
     *
     * @param minBuildY inclusive minimum world Y
     * @param maxBuildYExclusive exclusive maximum world Y
     * @param sections copied sections; a section's states are {@code null} when it is entirely air
     */
    public record CopiedChunk(int minBuildY, int maxBuildYExclusive, CopiedSection[] sections) {

        /**
         * Requires only that the range is non-empty; ChunkSnapshot.builder also rejects heights
         * that are not a multiple of 16. The array is cloned shallowly, so replacing entries in
         * the caller's array afterwards does not affect this record.
         */
        public CopiedChunk {
            if (maxBuildYExclusive <= minBuildY) {
                throw new IllegalArgumentException("Max build height must be greater than min build height");
            }
            sections = Objects.requireNonNull(sections, "sections").clone();
        }
    }

    public record CopiedSection(int sectionY, PalettedContainer<BlockState> states) {

        /**
         * A null container marks an all-air section.
         */
        private boolean isEmpty() {
            return states == null;
        }
    }
}
