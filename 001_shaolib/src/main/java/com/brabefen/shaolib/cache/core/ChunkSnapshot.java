/*
 * Holds one chunk's blocks as per-section BlockSummary grids, together with per-column values
 * derived at build time: the highest non-air Y, the highest solid Y and the depth of water on top.
 * Callers fill a Builder through setBlock, which updates the column heights incrementally and
 * records a water flag per block, or through setSection, which swaps a whole section and forces
 * build() to rescan every column. build() freezes the section builders and hands heights and water
 * flags to the private constructor, which computes the water depths and their minimum. block()
 * reports AIR for a Y outside the range instead of failing.
 */
package com.brabefen.shaolib.cache.core;

import com.brabefen.shaolib.cache.core.section.SectionSnapshot;
import com.brabefen.shaolib.cache.core.section.SectionSnapshots;

import java.util.BitSet;
import java.util.Objects;
import java.util.OptionalInt;

/** Immutable 16-by-16 block-summary chunk snapshot with precomputed column summaries. */
public final class ChunkSnapshot {

    public static final int LOCAL_SIDE_LENGTH = 16;

    /**
     * Columns are numbered z * 16 + x (see columnIndex), which gives 256 slots in each per-column
     * array.
     */
    private static final int COLUMN_COUNT = LOCAL_SIDE_LENGTH * LOCAL_SIDE_LENGTH;
    private static final int SECTION_HEIGHT = 16;
    /**
     * Marks a column with no matching block. Because requireSectionCount rejects a minBuildY of
     * Integer.MIN_VALUE, every real Y is larger than this sentinel, so the Builder's "y > highest"
     * tests also treat an unset column as lower than any block.
     */
    private static final int NO_HEIGHT = Integer.MIN_VALUE;

    private final int minBuildY;
    private final int maxBuildYExclusive;
    private final SectionSnapshot[] sections;
    /**
     * Per-column arrays indexed by columnIndex, each holding a world Y or NO_HEIGHT.
     */
    private final int[] highestNonAirYs;
    private final int[] highestSolidYs;
    /**
     * Zero for every column whose top non-air block is not flagged as water.
     */
    private final int[] waterDepths;
    private final int minimumDepth;

    private ChunkSnapshot(
        int minBuildY,
        int maxBuildYExclusive,
        SectionSnapshot[] sections,
        int[] highestNonAirYs,
        int[] highestSolidYs,
        BitSet waterBlocks
    ) {
        this.minBuildY = minBuildY;
        this.maxBuildYExclusive = maxBuildYExclusive;
        // The arrays are copied (the section array shallowly), so the Builder's own arrays, which
        // it can keep editing after build(), are not shared with this snapshot.
        this.sections = sections.clone();
        this.highestNonAirYs = highestNonAirYs.clone();
        this.highestSolidYs = highestSolidYs.clone();
        this.waterDepths = new int[COLUMN_COUNT];
        int minimum = Integer.MAX_VALUE;
        for (int column = 0; column < COLUMN_COUNT; column++) {
            int top = highestNonAirYs[column];
            // The water bit of the column's top block sits at (top - minBuildY) * 256 + column,
            // the same layout setBlock writes.
            if (top != NO_HEIGHT && waterBlocks.get((top - minBuildY) * COLUMN_COUNT + column)) {
                // Depth counts blocks from the top water block down to, but not including, the
                // highest solid block; with no solid block the floor is taken as one below
                // minBuildY. Example with minBuildY -64: water top at 62 over solid at 58 gives 4,
                // and water top at 62 with no solid gives 62 - (-65) = 127. A solid block is never
                // above a water top, because the top is the highest non-air block.
                int bottom = highestSolidYs[column] == NO_HEIGHT ? minBuildY - 1 : highestSolidYs[column];
                waterDepths[column] = top - bottom;
            }
            // All 256 columns take part, so a single column without water on top makes the minimum
            // 0.
            minimum = Math.min(minimum, waterDepths[column]);
        }
        minimumDepth = minimum;
    }

    public static Builder builder(int minBuildY, int maxBuildYExclusive) {
        return new Builder(minBuildY, maxBuildYExclusive);
    }

    /** Inclusive minimum world Y covered by this snapshot. */
    public int minBuildY() {
        return minBuildY;
    }

    /** Exclusive maximum world Y covered by this snapshot. */
    public int maxBuildYExclusive() {
        return maxBuildYExclusive;
    }

    /** Number of vertical 16-block sections in this snapshot. */
    public int sectionCount() {
        return sections.length;
    }

    public SectionSnapshot section(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            throw new IndexOutOfBoundsException("sectionIndex out of range: " + sectionIndex);
        }
        return sections[sectionIndex];
    }

    public boolean containsY(int y) {
        return y >= minBuildY && y < maxBuildYExclusive;
    }

    /**
     * Local X or Z outside 0..15 throws, while a Y outside the build range quietly yields AIR.
     */
    public BlockSummary block(int localX, int y, int localZ) {
        requireLocalColumn(localX, localZ);
        if (!containsY(y)) {
            return BlockSummary.AIR;
        }
        // Example with minBuildY -64: y 5 is 69 blocks up, so it falls in section 4 at offset 5.
        // The difference is never negative here, so division and remainder act as floor
        // operations.
        return sections[sectionIndex(y)].block(localX, sectionOffset(y), localZ);
    }

    /** Highest non-air summary in a local column, or empty when the column is empty. */
    public OptionalInt highestNonAirY(int localX, int localZ) {
        return optionalHeight(highestNonAirYs[columnIndex(localX, localZ)]);
    }

    /** Highest solid summary in a local column, or empty when no solid block exists. */
    public OptionalInt highestSolidY(int localX, int localZ) {
        return optionalHeight(highestSolidYs[columnIndex(localX, localZ)]);
    }

    /**
     * Distance from the column's top water block down to its highest solid block, or zero when the
     * column's top block is not water.
     */
    public int waterDepth(int localX, int localZ) {
        return waterDepths[columnIndex(localX, localZ)];
    }

    /** Smallest water depth over all columns of the snapshot. */
    public int minimumDepth() {
        return minimumDepth;
    }

    private static OptionalInt optionalHeight(int height) {
        return height == NO_HEIGHT ? OptionalInt.empty() : OptionalInt.of(height);
    }

    private int sectionIndex(int y) {
        return (y - minBuildY) / SECTION_HEIGHT;
    }

    private int sectionOffset(int y) {
        return (y - minBuildY) % SECTION_HEIGHT;
    }

    private static int columnIndex(int localX, int localZ) {
        requireLocalColumn(localX, localZ);
        // Example: localX 3 and localZ 2 give 2 * 16 + 3 = 35; the bitwise OR equals addition
        // because localX stays below 16.
        return (localZ << 4) | localX;
    }

    private static void requireLocalColumn(int localX, int localZ) {
        requireLocalCoordinate(localX, "localX");
        requireLocalCoordinate(localZ, "localZ");
    }

    private static void requireLocalCoordinate(int coordinate, String name) {
        if (coordinate < 0 || coordinate >= LOCAL_SIDE_LENGTH) {
            throw new IndexOutOfBoundsException(name + " must be between 0 and " + (LOCAL_SIDE_LENGTH - 1)
                + ": " + coordinate);
        }
    }

    /**
     * Validates the Y range and returns the number of 16-block sections, with the subtraction done
     * in long so wide int ranges cannot overflow. Example: -64 to 320 is 384 blocks, giving 24
     * sections, while -64 to 300 fails because 364 is not a multiple of 16.
     */
    private static int requireSectionCount(int minBuildY, int maxBuildYExclusive) {
        // Keeps NO_HEIGHT out of the range of real Y values.
        if (minBuildY == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("minBuildY may not be Integer.MIN_VALUE");
        }
        if (maxBuildYExclusive <= minBuildY) {
            throw new IllegalArgumentException("maxBuildYExclusive must be greater than minBuildY");
        }
        long buildHeight = (long) maxBuildYExclusive - minBuildY;
        if (buildHeight % SECTION_HEIGHT != 0L) {
            throw new IllegalArgumentException("build height must be a multiple of " + SECTION_HEIGHT
                + ": " + buildHeight);
        }
        if (buildHeight / SECTION_HEIGHT > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("build height range is too large: " + buildHeight);
        }
        return (int) (buildHeight / SECTION_HEIGHT);
    }

    /**
     * Full rescan used when setSection has made the incremental heights stale: each column is
     * walked from the top Y down until both a non-air and a solid block have been seen, or the
     * bottom is reached, leaving NO_HEIGHT for whatever was never found.
     */
    private static HeightData collectHeights(int minBuildY, int maxBuildYExclusive, SectionSnapshot[] sections) {
        int[] highestNonAirYs = new int[COLUMN_COUNT];
        int[] highestSolidYs = new int[COLUMN_COUNT];
        for (int column = 0; column < COLUMN_COUNT; column++) {
            highestNonAirYs[column] = NO_HEIGHT;
            highestSolidYs[column] = NO_HEIGHT;
        }
        for (int localX = 0; localX < LOCAL_SIDE_LENGTH; localX++) {
            for (int localZ = 0; localZ < LOCAL_SIDE_LENGTH; localZ++) {
                int column = columnIndex(localX, localZ);
                for (int y = maxBuildYExclusive - 1; y >= minBuildY; y--) {
                    SectionSnapshot section = sections[(y - minBuildY) / SECTION_HEIGHT];
                    BlockSummary summary = section.block(localX, (y - minBuildY) % SECTION_HEIGHT, localZ);
                    // The first hit from above is the highest; later hits are ignored because the
                    // value is no longer NO_HEIGHT.
                    if (highestNonAirYs[column] == NO_HEIGHT && summary != BlockSummary.AIR) {
                        highestNonAirYs[column] = y;
                    }
                    if (highestSolidYs[column] == NO_HEIGHT && summary == BlockSummary.SOLID) {
                        highestSolidYs[column] = y;
                    }
                    if (highestNonAirYs[column] != NO_HEIGHT && highestSolidYs[column] != NO_HEIGHT) {
                        break;
                    }
                }
            }
        }
        return new HeightData(highestNonAirYs, highestSolidYs);
    }

    private record HeightData(int[] highestNonAirYs, int[] highestSolidYs) {
    }

    /** Mutable chunk builder; {@link #build()} turns the edits into a snapshot. */
    public static final class Builder {

        private final int minBuildY;
        private final int maxBuildYExclusive;
        private final SectionSnapshots.Builder[] sections;
        private final int[] highestNonAirYs = new int[COLUMN_COUNT];
        private final int[] highestSolidYs = new int[COLUMN_COUNT];
        /**
         * Set by setSection; once true, build() ignores the incremental height arrays and rescans
         * all columns.
         */
        private boolean heightsDirty;
        /**
         * One bit per block at (y - minBuildY) * 256 + column, so each 16-block section owns a run
         * of 4096 bits; a bit is set only for a LIQUID block marked as water.
         */
        private final BitSet waterBlocks = new BitSet();

        private Builder(int minBuildY, int maxBuildYExclusive) {
            this.minBuildY = minBuildY;
            this.maxBuildYExclusive = maxBuildYExclusive;
            // Validates the range before any array is sized from it.
            int sectionCount = requireSectionCount(minBuildY, maxBuildYExclusive);
            this.sections = new SectionSnapshots.Builder[sectionCount];
            for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
                sections[sectionIndex] = SectionSnapshots.builder();
            }
            // Every column starts at NO_HEIGHT, so the first non-air or solid setBlock in a column
            // always raises it.
            for (int column = 0; column < COLUMN_COUNT; column++) {
                highestNonAirYs[column] = NO_HEIGHT;
                highestSolidYs[column] = NO_HEIGHT;
            }
        }

        public int minBuildY() {
            return minBuildY;
        }

        public int maxBuildYExclusive() {
            return maxBuildYExclusive;
        }

        public int sectionCount() {
            return sections.length;
        }

        public Builder setBlock(int localX, int y, int localZ, BlockSummary summary) {
            return setBlock(localX, y, localZ, summary, false);
        }

        public Builder setBlock(int localX, int y, int localZ, BlockSummary summary, boolean water) {
            Objects.requireNonNull(summary, "summary");
            requireLocalColumn(localX, localZ);
            if (y < minBuildY || y >= maxBuildYExclusive) {
                throw new IndexOutOfBoundsException("y is outside the build height range: " + y);
            }
            if (water && summary != BlockSummary.LIQUID) {
                throw new IllegalArgumentException("Water metadata requires a LIQUID summary");
            }
            // The water bit is written before the unchanged-summary check, so setting the same
            // summary again can still switch the flag on or off. multiplyExact and addExact throw
            // ArithmeticException instead of wrapping to a wrong index.
            waterBlocks.set(
                Math.addExact(Math.multiplyExact(y - minBuildY, COLUMN_COUNT), columnIndex(localX, localZ)),
                water
            );
            SectionSnapshots.Builder section = sections[sectionIndex(y)];
            BlockSummary previous = section.block(localX, sectionOffset(y), localZ);
            // An unchanged summary needs neither a section write nor a height update.
            if (previous == summary) {
                return this;
            }
            section.setBlock(localX, sectionOffset(y), localZ, summary);
            // Runs after the section write, because a rescan inside updateHeights must see the new
            // summary.
            updateHeights(localX, y, localZ, previous, summary);
            return this;
        }

        /**
         * Replaces a whole section with a builder seeded from the given snapshot. It clears that
         * section's 4096 water bits (section 2 covers bits 8192 to 12287), so none of its blocks
         * count as water until setBlock flags them again. The column heights can no longer be kept
         * incrementally, so heightsDirty forces a full rescan in build().
         */
        public Builder setSection(int sectionIndex, SectionSnapshot section) {
            if (sectionIndex < 0 || sectionIndex >= sections.length) {
                throw new IndexOutOfBoundsException("sectionIndex out of range: " + sectionIndex);
            }
            sections[sectionIndex] = SectionSnapshots.builder(Objects.requireNonNull(section, "section"));
            waterBlocks.clear(sectionIndex * COLUMN_COUNT * SECTION_HEIGHT, (sectionIndex + 1) * COLUMN_COUNT * SECTION_HEIGHT);
            heightsDirty = true;
            return this;
        }

        /**
         * Freezes every section builder, then either copies the incrementally kept heights or
         * rescans them when a section was replaced. The water BitSet is passed as is; the
         * constructor only reads it and keeps just the derived depths.
         */
        public ChunkSnapshot build() {
            SectionSnapshot[] builtSections = new SectionSnapshot[sections.length];
            for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                builtSections[sectionIndex] = sections[sectionIndex].build();
            }
            HeightData heights = heightsDirty
                ? collectHeights(minBuildY, maxBuildYExclusive, builtSections)
                : new HeightData(highestNonAirYs.clone(), highestSolidYs.clone());
            return new ChunkSnapshot(
                minBuildY,
                maxBuildYExclusive,
                builtSections,
                heights.highestNonAirYs(),
                heights.highestSolidYs(),
                waterBlocks
            );
        }

        private int sectionIndex(int y) {
            return (y - minBuildY) / SECTION_HEIGHT;
        }

        private int sectionOffset(int y) {
            return (y - minBuildY) % SECTION_HEIGHT;
        }

        /**
         * Keeps both column maxima correct after a single change. A non-air block above the
         * current top raises it directly, and turning the top block itself into air triggers a
         * top-down rescan; the solid height follows the same rule. Example: with the top non-air
         * block at 70, setting y 70 to AIR rescans and finds the next one, say 64. Changes that
         * leave the current maximum in place do not touch it.
         */
        private void updateHeights(int localX, int y, int localZ, BlockSummary previous, BlockSummary summary) {
            int column = columnIndex(localX, localZ);
            if (summary != BlockSummary.AIR && y > highestNonAirYs[column]) {
                highestNonAirYs[column] = y;
            } else if (previous != BlockSummary.AIR && summary == BlockSummary.AIR
                && highestNonAirYs[column] == y) {
                highestNonAirYs[column] = findHighest(localX, localZ, BlockSummary.AIR, false);
            }

            if (summary == BlockSummary.SOLID && y > highestSolidYs[column]) {
                highestSolidYs[column] = y;
            } else if (previous == BlockSummary.SOLID && summary != BlockSummary.SOLID
                && highestSolidYs[column] == y) {
                highestSolidYs[column] = findHighest(localX, localZ, BlockSummary.SOLID, true);
            }
        }

        /**
         * Scans a column from the top Y down. With exactMatch it returns the first Y whose summary
         * equals the given one; otherwise it returns the first Y whose summary differs, which for
         * AIR is the highest non-air block. Returns NO_HEIGHT when nothing qualifies.
         */
        private int findHighest(int localX, int localZ, BlockSummary summary, boolean exactMatch) {
            for (int y = maxBuildYExclusive - 1; y >= minBuildY; y--) {
                BlockSummary current = sections[sectionIndex(y)].block(localX, sectionOffset(y), localZ);
                if (exactMatch ? current == summary : current != summary) {
                    return y;
                }
            }
            return NO_HEIGHT;
        }
    }
}
