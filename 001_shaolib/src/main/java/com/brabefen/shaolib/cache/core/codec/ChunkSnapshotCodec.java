/*
 * Serializes a ChunkSnapshot to a versioned binary form and rebuilds it, turning malformed input
 * into IOException. The byte[] overloads wrap in-memory Data streams around the
 * DataOutput/DataInput overloads, which do the work. The layout is five ints (magic, version, both
 * build-height bounds, section count), then each section as a kind byte followed by either one
 * summary id or a 2-bit-per-block packed array, then one water-surface flag byte per column.
 * Decoding must read every section before the flags, because each set flag is checked against the
 * terrain those sections built.
 */
package com.brabefen.shaolib.cache.core.codec;

import com.brabefen.shaolib.cache.core.BlockSummary;
import com.brabefen.shaolib.cache.core.ChunkSnapshot;
import com.brabefen.shaolib.cache.core.section.SectionSnapshot;
import com.brabefen.shaolib.cache.core.section.SectionSnapshots;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class ChunkSnapshotCodec {
    /**
     * Shared instance; the codec keeps no mutable state, only static constants.
     */
    public static final ChunkSnapshotCodec INSTANCE = new ChunkSnapshotCodec();
    /**
     * Decoding accepts only this exact value, so data carrying any other version number is refused
     * rather than converted.
     */
    public static final int CURRENT_VERSION = 2;

    private static final int MAGIC = 0x534C4949;
    private static final int BITS_PER_BLOCK = 2;
    private static final int BLOCKS_PER_BYTE = Byte.SIZE / BITS_PER_BLOCK;
    /**
     * 4096 blocks at four blocks per byte gives 1024 packed bytes per mixed section.
     */
    private static final int MIXED_SECTION_BYTE_COUNT = SectionSnapshot.BLOCK_COUNT / BLOCKS_PER_BYTE;
    /**
     * Kind byte values written before each section so the reader knows which body follows.
     */
    private static final int SINGLE_VALUE_SECTION = 0;
    private static final int MIXED_SECTION = 1;

    private ChunkSnapshotCodec() {
    }

    /**
     * The only IOException source here is the in-memory streams, so it is rethrown unchecked
     * instead of being declared to callers.
     */
    public byte[] encode(ChunkSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        try (
                final var bytes = new ByteArrayOutputStream();
                final var output = new DataOutputStream(bytes)
        ) {
            encode(output, snapshot);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unexpected in-memory codec failure", exception);
        }
    }

    public void encode(DataOutput output, ChunkSnapshot snapshot) throws IOException {
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(snapshot, "snapshot");
        output.writeInt(MAGIC);
        output.writeInt(CURRENT_VERSION);
        output.writeInt(snapshot.minBuildY());
        output.writeInt(snapshot.maxBuildYExclusive());
        output.writeInt(snapshot.sectionCount());
        // Sections are written from index 0 upward, matching the order decode hands them to the
        // builder.
        for (int sectionIndex = 0; sectionIndex < snapshot.sectionCount(); sectionIndex++) {
            writeSection(output, snapshot.section(sectionIndex));
        }
        // Only whether a column has water depth is kept, as 0 or 1, with z as the outer loop and x
        // as the inner; the depth itself is dropped, and decode must walk columns in the same
        // order.
        for (int z = 0; z < ChunkSnapshot.LOCAL_SIDE_LENGTH; z++) {
            for (int x = 0; x < ChunkSnapshot.LOCAL_SIDE_LENGTH; x++) {
                output.writeByte(snapshot.waterDepth(x, z) > 0 ? 1 : 0);
            }
        }
    }

    public ChunkSnapshot decode(byte[] data) throws IOException {
        Objects.requireNonNull(data, "data");
        try (
                final var input = new DataInputStream(new ByteArrayInputStream(data))
        ) {
            final var snapshot = decode(input);
            // ByteArrayInputStream reports its remaining bytes through available(), so any
            // non-zero value means extra bytes followed a complete snapshot.
            if (input.available() != 0) {
                throw new IOException("Trailing data after chunk snapshot");
            }
            return snapshot;
        }
    }

    public ChunkSnapshot decode(DataInput input) throws IOException {
        Objects.requireNonNull(input, "input");
        final var magic = input.readInt();
        if (magic != MAGIC) {
            throw new IOException("Unknown chunk snapshot header: " + Integer.toHexString(magic));
        }
        final var version = input.readInt();
        if (version != CURRENT_VERSION) {
            throw new IOException("Unsupported chunk snapshot version: " + version);
        }
        final var minBuildY = input.readInt();
        final var maxBuildYExclusive = input.readInt();
        final var sectionCount = input.readInt();
        // The builder signals a bad height range with IllegalArgumentException, which is converted
        // so callers see every format problem as IOException.
        final ChunkSnapshot.Builder builder;
        try {
            builder = ChunkSnapshot.builder(minBuildY, maxBuildYExclusive);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid build height range in chunk snapshot", exception);
        }
        // The stored count must equal the count the builder derives from the height range;
        // otherwise sections would land on the wrong heights or the stream would be misread.
        if (sectionCount != builder.sectionCount()) {
            throw new IOException("Section count does not match build height range: " + sectionCount);
        }
        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
            builder.setSection(sectionIndex, readSection(input));
        }
        // An intermediate build yields a queryable snapshot so highestNonAirY can find each
        // column's top; the builder is edited further below and built a second time for the
        // result.
        final ChunkSnapshot terrain = builder.build();
        for (int z = 0; z < ChunkSnapshot.LOCAL_SIDE_LENGTH; z++) {
            for (int x = 0; x < ChunkSnapshot.LOCAL_SIDE_LENGTH; x++) {
                final var water = input.readUnsignedByte();
                if (water > 1) {
                    throw new IOException("Invalid water surface flag: " + water);
                }
                // A set flag is valid only when the column's topmost non-air block is LIQUID; a
                // column with no non-air block (mapped to MIN_VALUE) or a different top block is
                // rejected. The block is then set again with the extra true argument, which is how
                // the flag is put back onto the builder.
                if (water == 1) {
                    final var top = terrain.highestNonAirY(x, z).orElse(Integer.MIN_VALUE);
                    if (top == Integer.MIN_VALUE || terrain.block(x, top, z) != BlockSummary.LIQUID) {
                        throw new IOException("Water surface flag requires a top LIQUID block");
                    }
                    builder.setBlock(x, top, z, BlockSummary.LIQUID, true);
                }
            }
        }
        return builder.build();
    }

    private static void writeSection(DataOutput output, SectionSnapshot section) throws IOException {
        // A uniform section costs two bytes: the kind and its one summary id.
        if (section.isSingleValue()) {
            output.writeByte(SINGLE_VALUE_SECTION);
            output.writeByte(section.singleValue().orElseThrow().serializedId());
            return;
        }
        output.writeByte(MIXED_SECTION);
        // The loops together visit all 4096 indices, so every 2-bit slot of the fresh array is
        // written before it is output.
        final var packed = new byte[MIXED_SECTION_BYTE_COUNT];
        for (int localX = 0; localX < SectionSnapshot.SIDE_LENGTH; localX++) {
            for (int localY = 0; localY < SectionSnapshot.SIDE_LENGTH; localY++) {
                for (int localZ = 0; localZ < SectionSnapshot.SIDE_LENGTH; localZ++) {
                    final var index = index(localX, localY, localZ);
                    setPackedCode(packed, index, section.block(localX, localY, localZ).serializedId());
                }
            }
        }
        output.write(packed);
    }

    private static SectionSnapshot readSection(DataInput input) throws IOException {
        final var kind = input.readUnsignedByte();
        return switch (kind) {
            case SINGLE_VALUE_SECTION -> SectionSnapshots.single(readSummary(input.readUnsignedByte()));
            case MIXED_SECTION -> readMixedSection(input);
            default -> throw new IOException("Unknown section encoding kind: " + kind);
        };
    }

    private static SectionSnapshot readMixedSection(DataInput input) throws IOException {
        final var packed = new byte[MIXED_SECTION_BYTE_COUNT];
        input.readFully(packed);
        final var builder = SectionSnapshots.builder();
        for (int localX = 0; localX < SectionSnapshot.SIDE_LENGTH; localX++) {
            for (int localY = 0; localY < SectionSnapshot.SIDE_LENGTH; localY++) {
                for (int localZ = 0; localZ < SectionSnapshot.SIDE_LENGTH; localZ++) {
                    final var index = index(localX, localY, localZ);
                    final var summary = readSummary(packedCode(packed, index));
                    // The section builder starts with every block AIR, so AIR entries are skipped;
                    // setting them would change nothing.
                    if (summary != BlockSummary.AIR) {
                        builder.setBlock(localX, localY, localZ, summary);
                    }
                }
            }
        }
        return builder.build();
    }

    private static BlockSummary readSummary(int serializedId) throws IOException {
        try {
            return BlockSummary.fromSerializedId(serializedId);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Unknown block summary id: " + serializedId, exception);
        }
    }

    /**
     * Y-major, then z, then x, four bits each: x=3, y=2, z=1 gives 512+16+3 = 531. No bounds check
     * here; the callers' loops keep each coordinate within 0 to 15.
     */
    private static int index(int localX, int localY, int localZ) {
        return (localY << 8) | (localZ << 4) | localX;
    }

    /**
     * Four 2-bit codes per byte, lowest bits first: index 531 sits in byte 132 at bit offset 6, so
     * that byte is shifted right 6 and masked to two bits.
     */
    private static int packedCode(byte[] data, int index) {
        final int bitOffset = (index % BLOCKS_PER_BYTE) * BITS_PER_BLOCK;
        return (Byte.toUnsignedInt(data[index / BLOCKS_PER_BYTE]) >>> bitOffset) & 0b11;
    }

    /**
     * Clears the 2-bit slot with the mask and ORs the code in, leaving the other three codes in
     * the byte as they were; code must fit in two bits because it is shifted without masking.
     */
    private static void setPackedCode(byte[] data, int index, int code) {
        final int byteIndex = index / BLOCKS_PER_BYTE;
        final int bitOffset = (index % BLOCKS_PER_BYTE) * BITS_PER_BLOCK;
        final int mask = 0b11 << bitOffset;
        final int value = Byte.toUnsignedInt(data[byteIndex]);
        data[byteIndex] = (byte) ((value & ~mask) | (code << bitOffset));
    }
}
