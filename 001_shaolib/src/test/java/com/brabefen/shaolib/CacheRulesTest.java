/*
 * Checks the rules under the cache and raycasts with one Host started once. Some tests run against
 * the live world and its cache, while the snapshot, cache-epoch and resistance-registry tests
 * build their own objects. Setup settles the four chunks the rays and lookups use, writes water
 * into the captured chunk (-3,-3), and moves the player to x=200, chunk 12. It then waits for
 * (-3,-3) to be captured again with its water and for (12,0) to load. Tests that change blocks use
 * separate chunks from those the others read.
 */
package com.brabefen.shaolib;

import static com.brabefen.shaolib.cache.core.BlockSummary.AIR;
import static com.brabefen.shaolib.cache.core.BlockSummary.LIQUID;
import static com.brabefen.shaolib.cache.core.BlockSummary.SOLID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.block.BlockBodyResolver;
import com.brabefen.shaolib.api.block.BlockDamagePermissions;
import com.brabefen.shaolib.api.block.CompositeBlockBodyResolver;
import com.brabefen.shaolib.api.cache.CacheBlockSample;
import com.brabefen.shaolib.api.cache.CacheChunkState;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQueryOptions;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.cache.QuerySourcePolicy;
import com.brabefen.shaolib.api.cache.ShaolibCache;
import com.brabefen.shaolib.api.cache.ShaolibCacheView;
import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastBodyType;
import com.brabefen.shaolib.api.raycast.RaycastHitSource;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastSamplingMethod;
import com.brabefen.shaolib.api.raycast.RaycastTraceChunk;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.api.util.ResistanceModifierRegistry;
import com.brabefen.shaolib.cache.core.ChunkSnapshot;
import com.brabefen.shaolib.cache.core.codec.ChunkSnapshotCodec;
import com.brabefen.shaolib.cache.memory.ChunkCacheKey;
import com.brabefen.shaolib.cache.memory.InMemoryChunkCache;
import com.brabefen.shaolib.cache.memory.InMemoryChunkCache.CaptureInstallResult;
import com.brabefen.shaolib.cache.memory.SnapshotChunkState;
import com.brabefen.shaolib.cache.neoforge.NeoForgeChunkCacheRuntime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/**
 * Rules under the cache and raycast jobs. The host starts at spawn, water goes into chunk (-3,-3),
 * then the player moves to x=200: the spawn chunks stay cached but unloaded.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CacheRulesTest {
    private Host host;
    private ServerLevel level;

    @BeforeAll
    void start(@TempDir Path world) throws Exception {
        host = Host.start(world);
        level = host.server().overworld();
        // Chunk (-2,-2) holds the ground rays at -24, (0,0) the stale lookup at (8,63,8), and
        // (1,-2) the stale raycast at x 20..28, z -24.
        for (int[] chunk : new int[][] {{-3, -3}, {-2, -2}, {0, 0}, {1, -2}}) {
            settle(chunk[0], chunk[1]);
        }
        // Placed after (-3,-3) was captured, so its snapshot lacks the water until it is captured
        // again.
        host.command("/setblock -40 64 -40 minecraft:water");
        host.command("/tp 200.5 64 8.5");
        host.tick(1);
        // Leaving unloads (-3,-3), which recaptures it; this waits for that new snapshot.
        settle(-3, -3);
        settle(12, 0);
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @Test
    void snapshotHeightsWaterDepthBuildEdgesAndWaterFlagCheck() throws IOException {
        // The range is -64 up to 320 exclusive. Column (0,0) has solid at 15 and flagged water at
        // 16 and 18. Column (1,0) is set solid at 319 and then air, so only -64 stays solid.
        // Column (2,0) has one flagged water block at -64.
        ChunkSnapshot.Builder builder = ChunkSnapshot.builder(-64, 320).setBlock(0, 15, 0, SOLID).setBlock(0, 16, 0, LIQUID, true)
                .setBlock(0, 18, 0, LIQUID, true).setBlock(1, -64, 0, SOLID).setBlock(1, 319, 0, SOLID).setBlock(1, 319, 0, AIR)
                .setBlock(2, -64, 0, LIQUID, true);
        ChunkSnapshot snapshot = builder.build();
        assertEquals(OptionalInt.of(18), snapshot.highestNonAirY(0, 0));
        // Depth 3 spans y 16 to 18, although y 17 was never set.
        assertEquals(3, snapshot.waterDepth(0, 0));
        assertEquals(OptionalInt.of(-64), snapshot.highestSolidY(1, 0));
        assertEquals(1, snapshot.waterDepth(2, 0));
        // Reading y 320, one past the top, returns AIR, while writing there throws.
        assertEquals(AIR, snapshot.block(1, 320, 0));
        assertThrows(IndexOutOfBoundsException.class, () -> builder.setBlock(0, 320, 0, SOLID));
        byte[] bytes = ChunkSnapshotCodec.INSTANCE.encode(snapshot);
        bytes[bytes.length - 255] = 1; // a water flag on column (1,0), whose top block is SOLID
        // Decoding checks water flags against column contents and rejects the altered bytes with
        // IOException.
        assertThrows(IOException.class, () -> ChunkSnapshotCodec.INSTANCE.decode(bytes));
    }

    @Test
    void captureEpochsDecideFreshStaleAndRejectedInstallsAndLookupsKeepSnapshotsCached() {
        // The final asserts show it keeps two chunks and drops the least recently used one.
        InMemoryChunkCache cache = new InMemoryChunkCache(2);
        ChunkCacheKey key = new ChunkCacheKey("test:dim", 0, 0);
        ChunkSnapshot snapshot = ChunkSnapshot.builder(0, 16).build();
        assertEquals(1L, cache.markDirty(key));
        // Marking an already dirty key keeps its epoch at 1.
        assertEquals(1L, cache.markDirty(key));
        InMemoryChunkCache.CaptureToken token = cache.beginCapture(key).orElseThrow();
        // Only one capture per key may be in flight, so a second begin is empty.
        assertTrue(cache.beginCapture(key).isEmpty());
        // A mark during the capture raises the epoch to 2, so the install made with the older
        // token is STALE.
        assertEquals(2L, cache.markDirty(key));
        assertEquals(CaptureInstallResult.STALE, cache.putCaptured(token, snapshot));
        assertEquals(SnapshotChunkState.STALE, cache.state(key));
        // A restore is refused while the chunk is STALE.
        assertFalse(cache.putRestoredIfClean(key, 2L, snapshot));
        // A capture begun after the last mark installs FRESH and makes the chunk READY.
        assertEquals(CaptureInstallResult.FRESH, cache.putCaptured(cache.beginCapture(key).orElseThrow(), snapshot));
        assertEquals(SnapshotChunkState.READY, cache.state(key));
        token = cache.beginCapture(key).orElseThrow();
        cache.put(key, snapshot);
        // A direct put between begin and install makes the older token REJECTED.
        assertEquals(CaptureInstallResult.REJECTED, cache.putCaptured(token, snapshot));

        ChunkCacheKey second = new ChunkCacheKey("test:dim", 1, 0);
        cache.put(second, snapshot);
        // The lookup makes key the most recently used, so adding a third chunk drops second
        // instead.
        cache.snapshot(key);
        cache.put(new ChunkCacheKey("test:dim", 2, 0), snapshot);
        assertEquals(SnapshotChunkState.READY, cache.state(key));
        assertEquals(SnapshotChunkState.MISSING, cache.state(second));
    }

    @Test
    void staleCacheIsUsedOnlyWhenTheLiveChunkIsUnloaded() {
        ShaolibCacheView view = ShaolibCache.viewOrThrow(level);
        // 200 >> 4 = 12, so this block sits in the loaded chunk the player stands in.
        BlockPos loaded = new BlockPos(200, 70, 12);
        host.command("/setblock 200 70 12 minecraft:stone");
        assertEquals(CacheChunkState.STALE, view.chunkState(12, 0).state());
        // A loaded chunk is read live by default.
        assertEquals(CacheQuerySource.LIVE_WORLD, view.block(loaded).source());
        // Even when the cache is tried first, the stale snapshot is passed over for the live
        // block.
        CacheBlockSample cacheThenLive = view.block(loaded, CacheQueryOptions.builder().sourcePolicy(QuerySourcePolicy.CACHE_THEN_LIVE).build());
        assertEquals(Optional.of(SOLID), cacheThenLive.summary());
        assertEquals(CacheQuerySource.LIVE_WORLD, cacheThenLive.source());

        // Chunk (0,0) is unloaded, so its dirty snapshot is still used, labelled
        // STALE_MEMORY_CACHE.
        NeoForgeChunkCacheRuntime.markDirty(level, new BlockPos(8, 63, 8));
        CacheBlockSample stale = view.block(new BlockPos(8, 63, 8));
        assertEquals(Optional.of(SOLID), stale.summary());
        assertEquals(CacheQuerySource.STALE_MEMORY_CACHE, stale.source());
    }

    @Test
    void zeroLengthRaysMaxStepsAndSparseSampling() {
        for (RaycastSamplingMethod method : RaycastSamplingMethod.values()) {
            // The start equals the end, so every method misses without taking a step.
            ShaolibBlockHitResult zero = ray(216, 75, 2, 0, 0, RaycastOptions.builder().samplingMethod(method));
            assertEquals(ShaolibHitResultType.MISS, zero.shaolibType());
            assertEquals(0, zero.steps());
        }
        // Along +x from 220.5 the cells are 220, 221, 222 and so on. maxSteps 3 stops at 222 with
        // the ray unfinished.
        ShaolibBlockHitResult capped = ray(220.5, 75.5, 2.5, 10, 0, RaycastOptions.builder().maxSteps(3));
        assertEquals(ShaolibHitResultType.UNCERTAIN, capped.shaolibType());
        assertEquals(new BlockPos(222, 75, 2), capped.getBlockPos());
        // A ray through exactly maxSteps cells has ended: a miss, not uncertain.
        assertEquals(ShaolibHitResultType.MISS, ray(220.5, 75.5, 2.5, 2, 0, RaycastOptions.builder().maxSteps(3)).shaolibType());
        // A sparse ray cut short by maxSteps leaves cells untested: uncertain at the last sampled cell.
        ShaolibBlockHitResult sparseCapped = ray(220.5, 75.5, 2.5, 3, 0,
                RaycastOptions.builder().samplingMethod(RaycastSamplingMethod.SPARSE_STEP).sparseStep(1).maxSteps(2));
        assertEquals(ShaolibHitResultType.UNCERTAIN, sparseCapped.shaolibType());
        // Step 1 from 220.5 samples cell 220, then 221; maxSteps 2 stops there.
        assertEquals(new BlockPos(221, 75, 2), sparseCapped.getBlockPos());

        host.command("/setblock 211 72 4 minecraft:stone");
        host.command("/setblock 213 72 4 minecraft:stone");
        // Stepping cell by cell finds the first stone at 211.
        assertEquals(211, ray(210.5, 72.5, 4.5, 3, 0, RaycastOptions.builder()).getBlockPos().getX());
        // The sparse stride passes the block at 211 and still tests the end cell.
        ShaolibBlockHitResult end = ray(210.5, 72.5, 4.5, 3, 0,
                RaycastOptions.builder().samplingMethod(RaycastSamplingMethod.SPARSE_STEP).sparseStep(10));
        // The end cell 213 is hit on its west face at x = 213.0.
        assertEquals(new BlockPos(213, 72, 4), end.getBlockPos());
        assertEquals(213.0, end.getLocation().x, 1e-6);
    }

    @Test
    void unloadedChunksReadTheCacheWithFullBlockFluidsAndStaleMissesCarryTheirChunks() {
        // Chunk (-2,-2) is now unloaded, so default options read its snapshot and land on the
        // ground at y 63.
        ShaolibBlockHitResult ground = ray(-23.5, 80, -23.5, 0, -30, RaycastOptions.builder());
        assertEquals(new BlockPos(-24, 63, -24), ground.getBlockPos());
        assertTrue(ground.isCacheApproximation());
        // The ray along -x at z -39.5 crosses the water at (-40,64,-40). The cached fluid counts
        // as a full block, so the hit lands on its east face at x = -39.0 even at y 64.25.
        ShaolibBlockHitResult water = ray(-35.5, 64.25, -39.5, -10, 0, RaycastOptions.builder().includeFluids(true));
        assertEquals(RaycastHitSource.FLUID, water.hitSource());
        assertEquals(-39.0, water.getLocation().x, 1e-6);
        assertEquals(ShaolibHitResultType.MISS, ray(-35.5, 64.25, -39.5, -10, 0, RaycastOptions.builder()).shaolibType());

        // 24 >> 4 = 1 and -24 >> 4 = -2 mark chunk (1,-2). The ray from x 20.5 to 28.5 stays
        // inside that chunk, which spans x 16..31.
        NeoForgeChunkCacheRuntime.markDirty(level, new BlockPos(24, 63, -24));
        ShaolibBlockHitResult staleMiss = ray(20.5, 70.5, -23.5, 8, 0, RaycastOptions.builder().blockSource(RaycastBlockSources.cacheOnlyAllowStale()));
        assertEquals(ShaolibHitResultType.MISS, staleMiss.shaolibType());
        assertEquals(CacheFreshness.DIRTY, staleMiss.freshness());
        // The miss names the dirty chunk it relied on.
        assertEquals(Set.of(new RaycastTraceChunk(1, -2)), staleMiss.dirtyTraceChunks());
    }

    @Test
    void damagePermissionsBodyResolversAndResistanceModifiers() {
        BlockPos outside = new BlockPos(200, 400, 8);
        UUID body = UUID.randomUUID();
        // Plain destruction is refused at y 400.
        assertFalse(BlockDamagePermissions.canDestroy(level, outside));
        // The same position is allowed when the hit carries a CUSTOM body.
        assertTrue(BlockDamagePermissions.canDestroyImpactedBlock(level, ShaolibBlockHitResult.builder(Vec3.ZERO, Direction.UP, outside)
                .body(RaycastBodyType.CUSTOM, Shaolib.id("body"), body).build(), outside));
        // The first non-empty answer wins: NOOP gives empty, the second gives `body`, and the
        // third's random id is not used.
        assertEquals(Optional.of(body), CompositeBlockBodyResolver.of(BlockBodyResolver.NOOP, (l, p) -> Optional.of(body),
                (l, p) -> Optional.of(UUID.randomUUID())).bodyId(level, outside));

        ResistanceModifierRegistry<String> registry = new ResistanceModifierRegistry<>();
        AtomicInteger lastAsked = new AtomicInteger();
        registry.register(Shaolib.id("huge"), context -> Double.MAX_VALUE);
        registry.register(Shaolib.id("nan"), context -> Double.NaN);
        registry.register(Shaolib.id("twice"), context -> 2.0);
        // MAX_VALUE times 2 comes back as MAX_VALUE, neither infinity nor NaN, with the NaN
        // modifier registered too.
        assertEquals(Double.MAX_VALUE, registry.multiplier("x"));
        registry.register(Shaolib.id("negative"), context -> -1.0);
        registry.register(Shaolib.id("last"), context -> lastAsked.incrementAndGet());
        // After the negative modifier the product is 0.0, and the later modifier is never asked,
        // as its counter stays 0.
        assertEquals(0.0, registry.multiplier("x"));
        assertEquals(0, lastAsked.get());
    }

    /** A ray along x (dx) or y (dy). */
    private ShaolibBlockHitResult ray(double x, double y, double z, double dx, double dy, RaycastOptions.Builder options) {
        // z is fixed, so rays run only along x or y.
        Vec3 start = new Vec3(x, y, z);
        return ShaolibRaycasts.raycast(level, start, start.add(dx, dy, 0), options.build());
    }

    /** Ticks (at most about 4 s) until the chunk's snapshot is READY. */
    private void settle(int chunkX, int chunkZ) throws InterruptedException {
        // About 4 s at most, at 400 tries of 10 ms. It ends silently, leaving failures to the
        // asserts.
        for (int i = 0; i < 400 && ShaolibCache.viewOrThrow(level).chunkState(chunkX, chunkZ).state() != CacheChunkState.READY; i++) {
            host.tick(1);
            Thread.sleep(10);
        }
    }
}
