/*
 * Produces immutable SectionSnapshot values in two forms: a shared SingleValueSection per summary
 * for uniform sections, and a PackedSection holding 2-bit codes plus per-summary counts. A Builder
 * edits a MutableSectionStorage, which stays uniform until a differing block is set, switches to
 * packed data then, and switches back once one summary fills all 4096 blocks. build() copies the
 * storage state, so later edits through the same builder never reach snapshots already built.
 */
package com.brabefen.shaolib.cache.core.section;

import com.brabefen.shaolib.cache.core.BlockSummary;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public final class SectionSnapshots {
    private static final int BITS_PER_BLOCK = 2;
    private static final int BLOCKS_PER_BYTE = Byte.SIZE / BITS_PER_BLOCK;
    private static final int PACKED_BYTE_COUNT = SectionSnapshot.BLOCK_COUNT / BLOCKS_PER_BYTE;
    /**
     * One prebuilt section per summary in values() order; single() looks entries up by
     * serializedId, so this relies on each summary's serialized id matching its position in
     * values().
     */
    private static final SectionSnapshot[] SINGLE_VALUE_SECTIONS = Arrays.stream(BlockSummary.values())
            .map(SingleValueSection::new)
            .toArray(SectionSnapshot[]::new);

    private SectionSnapshots() {
    }

    /**
     * Returns the shared instance, so repeated calls with the same summary give the same object.
     */
    public static SectionSnapshot single(BlockSummary summary) {
        Objects.requireNonNull(summary, "summary");
        return SINGLE_VALUE_SECTIONS[summary.serializedId()];
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies base block by block through set, so the storage ends in whichever form the copied
     * contents call for.
     */
    public static Builder builder(SectionSnapshot base) {
        return new Builder(base);
    }

    public static final class Builder {
        private final MutableSectionStorage storage;

        private Builder() {
            this.storage = new MutableSectionStorage();
        }

        private Builder(SectionSnapshot base) {
            Objects.requireNonNull(base, "base");
            this.storage = new MutableSectionStorage();
            for (int localX = 0; localX < SectionSnapshot.SIDE_LENGTH; localX++) {
                for (int localY = 0; localY < SectionSnapshot.SIDE_LENGTH; localY++) {
                    for (int localZ = 0; localZ < SectionSnapshot.SIDE_LENGTH; localZ++) {
                        storage.set(localX, localY, localZ, base.block(localX, localY, localZ));
                    }
                }
            }
        }

        public BlockSummary block(int localX, int localY, int localZ) {
            return storage.get(localX, localY, localZ);
        }

        public Builder setBlock(int localX, int localY, int localZ, BlockSummary summary) {
            storage.set(localX, localY, localZ, Objects.requireNonNull(summary, "summary"));
            return this;
        }

        public SectionSnapshot build() {
            return storage.snapshot();
        }
    }

    /**
     * All three coordinates are checked first, so any value outside 0 to 15 throws
     * IndexOutOfBoundsException; the layout matches the codec's, (y<<8)|(z<<4)|x.
     */
    private static int index(int localX, int localY, int localZ) {
        requireLocalCoordinate(localX, "localX");
        requireLocalCoordinate(localY, "localY");
        requireLocalCoordinate(localZ, "localZ");
        return (localY << 8) | (localZ << 4) | localX;
    }

    private static void requireLocalCoordinate(int coordinate, String name) {
        if (coordinate < 0 || coordinate >= SectionSnapshot.SIDE_LENGTH) {
            throw new IndexOutOfBoundsException(
                    name + " must be between 0 and " + (SectionSnapshot.SIDE_LENGTH - 1) + ": " + coordinate
            );
        }
    }

    private static int packedCode(byte[] data, int index) {
        final int bitOffset = (index % BLOCKS_PER_BYTE) * BITS_PER_BLOCK;
        return (Byte.toUnsignedInt(data[index / BLOCKS_PER_BYTE]) >>> bitOffset) & 0b11;
    }

    private static void setPackedCode(byte[] data, int index, int code) {
        final int byteIndex = index / BLOCKS_PER_BYTE;
        final int bitOffset = (index % BLOCKS_PER_BYTE) * BITS_PER_BLOCK;
        final int mask = 0b11 << bitOffset;
        final int value = Byte.toUnsignedInt(data[byteIndex]);
        data[byteIndex] = (byte) ((value & ~mask) | (code << bitOffset));
    }

    /**
     * A new array holds code 0 in every slot and is returned unchanged for AIR, so this shortcut
     * requires AIR's serialized id to be 0; any other summary is written into each of the 4096
     * slots.
     */
    private static byte[] filledPackedData(BlockSummary summary) {
        final var data = new byte[PACKED_BYTE_COUNT];
        if (summary == BlockSummary.AIR) {
            return data;
        }
        for (int index = 0; index < SectionSnapshot.BLOCK_COUNT; index++) {
            setPackedCode(data, index, summary.serializedId());
        }
        return data;
    }

    private record SingleValueSection(BlockSummary summary) implements SectionSnapshot {
        private SingleValueSection {
            Objects.requireNonNull(summary, "summary");
        }

        @Override
        public BlockSummary block(int localX, int localY, int localZ) {
            // index is called only for its bounds check, so out-of-range coordinates throw even
            // though every position holds the same summary.
            index(localX, localY, localZ);
            return summary;
        }

        @Override
        public boolean isSingleValue() {
            return true;
        }

        @Override
        public Optional<BlockSummary> singleValue() {
            return Optional.of(summary);
        }

        @Override
        public boolean containsOnly(BlockSummary summary) {
            // A uniform section contains only, and contains at all, exactly its own summary, which
            // is why contains delegates here.
            return this.summary == Objects.requireNonNull(summary, "summary");
        }

        @Override
        public boolean contains(BlockSummary summary) {
            return containsOnly(summary);
        }
    }

    private static final class PackedSection implements SectionSnapshot {
        private final byte[] data;
        /**
         * Number of blocks per summary, indexed by serialized id, so contains and containsOnly
         * answer without scanning data.
         */
        private final int[] counts;

        /**
         * Arrays are kept as given; the only caller passes clones from MutableSectionStorage, so
         * no builder can change them afterwards.
         */
        private PackedSection(byte[] data, int[] counts) {
            this.data = data;
            this.counts = counts;
        }

        @Override
        public BlockSummary block(int localX, int localY, int localZ) {
            return BlockSummary.fromSerializedId(packedCode(data, index(localX, localY, localZ)));
        }

        @Override
        public boolean isSingleValue() {
            return false;
        }

        @Override
        public Optional<BlockSummary> singleValue() {
            return Optional.empty();
        }

        @Override
        public boolean containsOnly(BlockSummary summary) {
            return counts[Objects.requireNonNull(summary, "summary").serializedId()] == SectionSnapshot.BLOCK_COUNT;
        }

        @Override
        public boolean contains(BlockSummary summary) {
            return counts[Objects.requireNonNull(summary, "summary").serializedId()] > 0;
        }
    }

    private static final class MutableSectionStorage {
        /**
         * Per-summary block counts indexed by serialized id; the constructor gives AIR all 4096
         * and each change moves one count, so the total stays 4096.
         */
        private final int[] counts = new int[BlockSummary.values().length];
        /**
         * Exactly one of singleValue and packedData is non-null: singleValue while the section is
         * uniform, packedData once blocks differ.
         */
        private BlockSummary singleValue = BlockSummary.AIR;
        private byte[] packedData;

        private MutableSectionStorage() {
            counts[BlockSummary.AIR.serializedId()] = SectionSnapshot.BLOCK_COUNT;
        }

        private BlockSummary get(int localX, int localY, int localZ) {
            final var index = index(localX, localY, localZ);
            if (packedData == null) {
                return singleValue;
            }
            return BlockSummary.fromSerializedId(packedCode(packedData, index));
        }

        private void set(int localX, int localY, int localZ, BlockSummary summary) {
            final var index = index(localX, localY, localZ);
            final var previous = packedData == null
                    ? singleValue
                    : BlockSummary.fromSerializedId(packedCode(packedData, index));
            // Setting the summary a block already has is a no-op, so neither counts nor form
            // change.
            if (previous == summary) {
                return;
            }

            // Expands to packed form filled with the current uniform value before the one
            // differing slot is written.
            if (packedData == null) {
                packedData = filledPackedData(singleValue);
                singleValue = null;
            }

            counts[previous.serializedId()]--;
            counts[summary.serializedId()]++;
            setPackedCode(packedData, index, summary.serializedId());

            // Collapses back to uniform once the summary just written covers every block; for
            // example, an all-AIR section with one block set to LIQUID and then back to AIR
            // returns AIR's count to 4096 and drops the packed data.
            if (counts[summary.serializedId()] == SectionSnapshot.BLOCK_COUNT) {
                singleValue = summary;
                packedData = null;
            }
        }

        /**
         * The uniform form returns the shared instance; the packed form gets cloned arrays so
         * later set calls leave the built snapshot untouched.
         */
        private SectionSnapshot snapshot() {
            if (packedData == null) {
                return SectionSnapshots.single(singleValue);
            }
            return new PackedSection(packedData.clone(), counts.clone());
        }
    }
}
