/*
 * Builds a server on a temporary world directory, captures a chunk after placing a few known
 * blocks, writes it through RegionChunkSnapshotStore and reads it back with a second store
 * instance. The first test checks the region folder and file name, then compares every column
 * summary and every block in the build height range. The second test damages the written region
 * file in three ways and expects each read to throw IOException.
 */
package com.brabefen.shaolib.cache.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.cache.build.LevelChunkSnapshotCapture;
import com.brabefen.shaolib.cache.core.BlockSummary;
import com.brabefen.shaolib.cache.core.ChunkSnapshot;
import com.brabefen.shaolib.cache.memory.ChunkCacheKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A captured chunk goes through the region store and its codec and comes back the same. */
class RegionChunkSnapshotStoreTest {

    /**
     * JUnit injects a fresh empty directory for each test; it serves as the server's world
     * directory and as the parent of the cache root, so the two tests never see each other's
     * region files.
     */
    @TempDir
    Path world;

    /** Captures chunk (-1, 33) of flat stone with water on top, a glass block and a hole. */
    private ChunkSnapshot capture(ServerLevel level) {
        LevelChunk chunk = level.getChunk(-1, 33);
        // Offsets are added to the chunk's minimum block corner, so the local coordinates later
        // passed to read.block and its siblings are (3, 2), (5, 7) and (9, 9); the capture on the
        // last line runs after all three changes, so the snapshot includes them.
        int x = chunk.getPos().getMinBlockX();
        int z = chunk.getPos().getMinBlockZ();
        level.setBlock(new BlockPos(x + 3, 64, z + 2), Blocks.WATER.defaultBlockState(), Level.UPDATE_ALL);
        level.setBlock(new BlockPos(x + 5, 100, z + 7), Blocks.GLASS.defaultBlockState(), Level.UPDATE_ALL);
        level.setBlock(new BlockPos(x + 9, 10, z + 9), Blocks.AIR.defaultBlockState(), Level.UPDATE_ALL);
        return LevelChunkSnapshotCapture.capture(chunk);
    }

    @Test
    void capturedChunkRoundTripsThroughRegionFile() throws IOException {
        // The overworld of a server rooted at the temporary directory supplies the chunks, and its
        // dimension id as text becomes the dimension of each cache key.
        ServerLevel level = new MinecraftServer(world).overworld();
        String dimension = level.dimension().location().toString();
        ChunkSnapshot written = capture(level);
        // The store root is shaolib/chunk_cache under the world directory, the same path the file
        // check below resolves.
        RegionChunkSnapshotStore store = new RegionChunkSnapshotStore(world.resolve("shaolib/chunk_cache"));
        ChunkCacheKey key = new ChunkCacheKey(dimension, -1, 33);
        // A second key in the same dimension is written too, so the store holds more than one
        // chunk when the first is read back.
        ChunkCacheKey neighbour = new ChunkCacheKey(dimension, -32, 32);
        store.write(key, written);
        store.write(neighbour, LevelChunkSnapshotCapture.capture(level.getChunk(-32, 32)));

        // The expected folder name is the dimension id's UTF-8 bytes in URL-safe Base64 without
        // padding, which keeps characters such as the colon of a namespaced id out of the path.
        String folder = Base64.getUrlEncoder().withoutPadding().encodeToString(dimension.getBytes(StandardCharsets.UTF_8));
        assertTrue(Files.isRegularFile(world.resolve("shaolib/chunk_cache").resolve(folder).resolve("r.-1.1.slregion")));
        // Reading through a new store instance makes the data come from the file rather than from
        // anything the writing store kept.
        ChunkSnapshot read = new RegionChunkSnapshotStore(world.resolve("shaolib/chunk_cache")).read(key).orElseThrow();

        // The single water block placed at local (3, 64, 2) summarises as LIQUID and gives that
        // column a water depth of 1.
        assertEquals(BlockSummary.LIQUID, read.block(3, 64, 2));
        assertEquals(1, read.waterDepth(3, 2));
        // The glass at y 100 is the highest solid block in column (5, 7), so highestSolidY returns
        // 100 there.
        assertEquals(100, read.highestSolidY(5, 7).getAsInt());
        // The block cleared to air at local (9, 10, 9) must read back as AIR.
        assertEquals(BlockSummary.AIR, read.block(9, 10, 9));
        assertEquals(written.minBuildY(), read.minBuildY());
        assertEquals(written.maxBuildYExclusive(), read.maxBuildYExclusive());
        // Every column summary and every block from minBuildY up to, but not including,
        // maxBuildYExclusive must equal the captured snapshot.
        for (int x = 0; x < ChunkSnapshot.LOCAL_SIDE_LENGTH; x++) {
            for (int z = 0; z < ChunkSnapshot.LOCAL_SIDE_LENGTH; z++) {
                assertEquals(written.highestNonAirY(x, z), read.highestNonAirY(x, z));
                assertEquals(written.highestSolidY(x, z), read.highestSolidY(x, z));
                assertEquals(written.waterDepth(x, z), read.waterDepth(x, z));
                for (int y = written.minBuildY(); y < written.maxBuildYExclusive(); y++) {
                    assertEquals(written.block(x, y, z), read.block(x, y, z));
                }
            }
        }
        // A key that was never written reads as an empty Optional rather than throwing.
        assertTrue(store.read(new ChunkCacheKey(dimension, 0, 33)).isEmpty());
    }

    @Test
    void damagedRegionFileIsRejected() throws IOException {
        ServerLevel level = new MinecraftServer(world).overworld();
        Path root = world.resolve("shaolib/chunk_cache");
        ChunkCacheKey key = new ChunkCacheKey(level.dimension().location().toString(), -1, 33);
        new RegionChunkSnapshotStore(root).write(key, capture(level));
        Path region;
        // Files.walk returns a stream that holds open directory handles, so try-with-resources
        // closes it; the first file ending in .slregion is the one just written.
        try (var files = Files.walk(root)) {
            region = files.filter(path -> path.toString().endsWith(".slregion")).findFirst().orElseThrow();
        }
        // The intact bytes are kept so each damage case starts from the good file contents.
        byte[] bytes = Files.readAllBytes(region);

        // One extra byte appended after the valid data must make the read fail.
        Files.write(region, new byte[] {0}, StandardOpenOption.APPEND);
        assertThrows(IOException.class, () -> new RegionChunkSnapshotStore(root).read(key));

        // Files.write without options truncates the file, so it now holds the original bytes minus
        // the last one.
        Files.write(region, java.util.Arrays.copyOf(bytes, bytes.length - 1));
        assertThrows(IOException.class, () -> new RegionChunkSnapshotStore(root).read(key));

        // The full length is restored with only the final byte changed, so the file size is right
        // and this failure has to come from checking the decoded snapshot data.
        bytes[bytes.length - 1] = 2; // an invalid water-surface flag inside the snapshot payload
        Files.write(region, bytes);
        assertThrows(IOException.class, () -> new RegionChunkSnapshotStore(root).read(key));
    }
}
