/*
 * Persists chunk snapshots in region files under a root directory, one folder per dimension and
 * one file per 32 by 32 block of chunks. Each operation reads the whole region file into a map
 * from local chunk index to encoded bytes, changes that map and writes the whole file back, so
 * even a single write rewrites every chunk in its region. A file holds a magic number, a version
 * and an entry count, then entries of unsigned-short index, int length and payload. Reading
 * rejects any file that breaks these bounds, and writes go to a temporary sibling file that then
 * replaces the region file.
 */
package com.brabefen.shaolib.cache.store;

import com.brabefen.shaolib.cache.core.ChunkSnapshot;
import com.brabefen.shaolib.cache.core.codec.ChunkSnapshotCodec;
import com.brabefen.shaolib.cache.memory.ChunkCacheKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Durable chunk snapshot region store.
 * Chunk coordinates shard into region files below a root directory, and
 * payloads are encoded through Shaolib's snapshot codec.
 */
public final class RegionChunkSnapshotStore implements ChunkSnapshotStore {
    private static final int MAGIC = 0x534C5247; // SLRG
    private static final int FORMAT_VERSION = 1;
    private static final int REGION_SIDE_LENGTH = 32;
    /**
     * 1024 entries per region; the largest local index, 1023, fits in the unsigned short each
     * entry stores.
     */
    private static final int REGION_CHUNK_COUNT = REGION_SIDE_LENGTH * REGION_SIDE_LENGTH;
    /**
     * Upper bound of 16 MiB for one encoded snapshot, checked on both read and write, so a corrupt
     * length field is rejected before any payload bytes are read.
     */
    private static final int MAX_SNAPSHOT_BYTES = 16 * 1024 * 1024;

    private final Path root;

    public RegionChunkSnapshotStore(Path root) {
        this.root = Objects.requireNonNull(root, "root");
    }

    @Override
    public synchronized Optional<ChunkSnapshot> read(ChunkCacheKey key) throws IOException {
        RegionAddress address = RegionAddress.from(key);
        byte[] encoded = readRegion(address).get(address.localChunkIndex());
        if (encoded == null) {
            return Optional.empty();
        }
        return Optional.of(ChunkSnapshotCodec.INSTANCE.decode(encoded));
    }

    @Override
    public synchronized void write(ChunkCacheKey key, ChunkSnapshot snapshot) throws IOException {
        Objects.requireNonNull(snapshot, "snapshot");
        RegionAddress address = RegionAddress.from(key);
        Map<Integer, byte[]> region = readRegion(address);
        region.put(address.localChunkIndex(), ChunkSnapshotCodec.INSTANCE.encode(snapshot));
        writeRegion(address, region);
    }

    @Override
    public synchronized void delete(ChunkCacheKey key) throws IOException {
        RegionAddress address = RegionAddress.from(key);
        Map<Integer, byte[]> region = readRegion(address);
        // Only rewrites when the chunk was present; removing the last chunk leaves an empty map,
        // which writeRegion turns into deleting the file.
        if (region.remove(address.localChunkIndex()) != null) {
            writeRegion(address, region);
        }
    }

    @Override
    public void flush() {
        // Writes go straight to the region files, so nothing is buffered.
    }

    private Map<Integer, byte[]> readRegion(RegionAddress address) throws IOException {
        Path regionPath = address.path(root);
        // A missing file reads as an empty, mutable map, so write can add the first chunk of a new
        // region.
        if (Files.notExists(regionPath)) {
            return new HashMap<>();
        }

        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(regionPath)))) {
            int magic = input.readInt();
            if (magic != MAGIC) {
                throw new IOException("Unknown Shaolib region header: " + Integer.toHexString(magic));
            }

            int version = input.readInt();
            if (version != FORMAT_VERSION) {
                throw new IOException("Unsupported Shaolib region version: " + version);
            }

            int entryCount = input.readInt();
            if (entryCount < 0 || entryCount > REGION_CHUNK_COUNT) {
                throw new IOException("Invalid Shaolib region entry count: " + entryCount);
            }

            Map<Integer, byte[]> entries = new HashMap<>(entryCount);
            for (int entry = 0; entry < entryCount; entry++) {
                int localChunkIndex = input.readUnsignedShort();
                int byteCount = input.readInt();
                if (localChunkIndex >= REGION_CHUNK_COUNT) {
                    throw new IOException("Invalid local chunk index in Shaolib region: " + localChunkIndex);
                }
                if (byteCount <= 0 || byteCount > MAX_SNAPSHOT_BYTES) {
                    throw new IOException("Invalid chunk snapshot byte count in Shaolib region: " + byteCount);
                }

                // put returns the previous value, so a non-null result means the same index
                // appeared twice in the file.
                if (entries.put(localChunkIndex, input.readNBytes(byteCount)) != null) {
                    throw new IOException("Duplicate local chunk index in Shaolib region: " + localChunkIndex);
                }
                // readNBytes returns fewer bytes than asked when the stream ends early, which
                // marks a truncated file.
                if (entries.get(localChunkIndex).length != byteCount) {
                    throw new EOFException("Truncated chunk snapshot in Shaolib region");
                }
            }

            // The entry count must account for the whole file; any byte left over is rejected.
            if (input.read() != -1) {
                throw new IOException("Trailing data after Shaolib region payload");
            }
            return entries;
        }
    }

    private void writeRegion(RegionAddress address, Map<Integer, byte[]> entries) throws IOException {
        Path regionPath = address.path(root);
        if (entries.isEmpty()) {
            Files.deleteIfExists(regionPath);
            return;
        }

        Files.createDirectories(regionPath.getParent());
        // A random name in the region's own directory keeps concurrent writers from sharing a temp
        // file and keeps the move within one directory.
        Path temporary = regionPath.resolveSibling(regionPath.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                output.writeInt(MAGIC);
                output.writeInt(FORMAT_VERSION);
                output.writeInt(entries.size());
                // Entries come out in HashMap order; readRegion does not depend on their order.
                for (Map.Entry<Integer, byte[]> entry : entries.entrySet()) {
                    int localChunkIndex = entry.getKey();
                    byte[] payload = entry.getValue();
                    if (localChunkIndex < 0 || localChunkIndex >= REGION_CHUNK_COUNT) {
                        throw new IOException("Invalid local chunk index for Shaolib region write: " + localChunkIndex);
                    }
                    if (payload.length <= 0 || payload.length > MAX_SNAPSHOT_BYTES) {
                        throw new IOException("Invalid chunk snapshot payload size for Shaolib region write: " + payload.length);
                    }
                    output.writeShort(localChunkIndex);
                    output.writeInt(payload.length);
                    output.write(payload);
                }
            }
            // The region file is only replaced after the stream is closed, so when the move is
            // atomic, readers see either the old file or the complete new one.
            replaceAtomically(temporary, regionPath);
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the partial file.
            Files.deleteIfExists(temporary);
        }
    }

    private static void replaceAtomically(Path temporary, Path target) throws IOException {
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Falls back to a plain replacing move when the file system cannot move atomically.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private record RegionAddress(String dimensionId, int regionX, int regionZ, int localChunkIndex) {
        private static RegionAddress from(ChunkCacheKey key) {
            Objects.requireNonNull(key, "key");
            // floorDiv and floorMod keep negative coordinates in the right region: chunkX -1 gives
            // regionX -1 and localX 31, chunkZ 33 gives regionZ 1 and localZ 1, so the index is 1
            // * 32 + 31 = 63.
            int regionX = Math.floorDiv(key.chunkX(), REGION_SIDE_LENGTH);
            int regionZ = Math.floorDiv(key.chunkZ(), REGION_SIDE_LENGTH);
            int localX = Math.floorMod(key.chunkX(), REGION_SIDE_LENGTH);
            int localZ = Math.floorMod(key.chunkZ(), REGION_SIDE_LENGTH);
            return new RegionAddress(key.dimensionId(), regionX, regionZ, localZ * REGION_SIDE_LENGTH + localX);
        }

        private Path path(Path root) {
            // URL-safe Base64 of the UTF-8 dimension id gives a folder name without path
            // separators, one folder per distinct dimension id.
            String dimensionFolder = Base64.getUrlEncoder()
                    .withoutPadding()
                    .encodeToString(dimensionId.getBytes(StandardCharsets.UTF_8));
            return root.resolve(dimensionFolder).resolve("r." + regionX + "." + regionZ + ".slregion");
        }
    }
}
