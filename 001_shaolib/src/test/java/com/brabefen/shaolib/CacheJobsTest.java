/*
 * Runs the chunk cache and raycasts end to end against one running Host whose world carries a
 * server config turning on the cache lifecycle and dirty logs. Setup writes that config before the
 * first start, then points stdout and stderr at a tee that both keeps every byte in the shared
 * `captured` buffer and echoes it to the real console. Tests read chat, log and client output
 * through run and take: take drains and resets the buffer, and run drains it first, so it returns
 * only what its own commands printed. The restart test stops the host and replaces `host`, so
 * every later use goes through the field.
 */
package com.brabefen.shaolib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.cache.CacheChunkState;
import com.brabefen.shaolib.api.cache.ShaolibCache;
import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastHitSource;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastSamplingMethod;
import com.brabefen.shaolib.api.raycast.RaycastUncertaintyPolicy;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.debug.ShaolibDebugTraceScope;

import com.mojang.blaze3d.vertex.PoseStack;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/**
 * The chunk cache and raycast jobs from the start: one host on a world whose server config turns
 * the cache logs on. Each job works in its own chunks, so the jobs run in any order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CacheJobsTest {
    /**
     * Kept so the restart test can check region files under this directory and start a new Host on
     * the same world.
     */
    private Path world;
    private Host host;
    /**
     * Everything printed since the last take; shared by all tests and emptied only by take.
     */
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    /**
     * The real streams, saved before redirection: the tee echoes to this one, and stop puts both
     * back.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;

    @BeforeAll
    void start(@TempDir Path world) throws Exception {
        this.world = world;
        // The config must exist before Host.start so the server reads it on boot; the restore and
        // dirty-mark asserts depend on both flags being true.
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/shaolib-server.toml"), "[debug]\ncacheLifecycleVerbose = true\ncacheDirtyVerbose = true\n");
        // Autoflush is on, so each println reaches both sinks at once.
        PrintStream tee = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Routes single bytes through the array overload, so each byte lands once in each
                // sink.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                captured.write(bytes, offset, length);
                // Writes to the saved original, not System.out, which after setOut is this tee and
                // would loop back into itself.
                stdout.write(bytes, offset, length);
            }
        }, true);
        System.setOut(tee);
        // stderr goes to the same tee, so log lines from either stream show up in `captured`.
        System.setErr(tee);
        host = Host.start(world);
        // The tests assume the spawn area is already captured, so setup waits until every chunk
        // around spawn is READY.
        settleSpawn();
    }

    @AfterAll
    void stop() {
        // The host stops while the tee is still installed, so shutdown output is still echoed.
        host.stop();
        System.setOut(stdout);
        System.setErr(stderr);
    }

    @Test
    void chunksAreCapturedWrittenToRegionFilesAndRestoredOnASecondStart() throws Exception {
        // Chunk (3,-3) covers x 48..63 and z -48..-33.
        assertEquals(CacheChunkState.READY, state(3, -3));
        host.stop();
        // Stopping writes snapshots to disk. The region name is the chunk coordinates shifted
        // right by 5: 3 >> 5 = 0 and -3 >> 5 = -1.
        assertTrue(Files.isRegularFile(world.resolve("shaolib/chunk_cache/bWluZWNyYWZ0Om92ZXJ3b3JsZA/r.0.-1.slregion")));
        // Drops the shutdown output, so the next take holds only the second start's log.
        take();
        // Reassigning the field makes later tests and stop use the new host.
        host = Host.start(world);
        settleSpawn();
        // result=restored shows the chunk came back from the region file on the second start.
        assertTrue(take().contains("restore-complete key=ChunkCacheKey[dimensionId=minecraft:overworld, chunkX=3, chunkZ=-3] result=restored"));
        assertEquals(CacheChunkState.READY, state(3, -3));
    }

    @Test
    void setBlockMarksTheChunkDirtyUntilItIsCapturedAgain() throws Exception {
        // 40 >> 4 = 2, so the write lands in chunk (2,2). The probe still sees the old snapshot,
        // AIR, labelled DIRTY. No dirty log is printed because /setblock runs outside a trace
        // scope, and the block-change hook logs marks only inside one.
        String plain = run("/setblock 40 64 40 minecraft:stone", "/shaolib cache debug probe block 40 64 40");
        assertTrue(plain.contains("[chat] source=STALE_MEMORY_CACHE freshness=DIRTY summary=AIR"));
        assertFalse(plain.contains("[cache-dirty]"));
        // Inside the scope the same kind of write is logged with the scope label "test:dirty".
        // Try-with-resources closes the scope before the next assert.
        try (ShaolibDebugTraceScope scope = ShaolibDebugTraceScope.open("test", "dirty")) {
            level().setBlock(new BlockPos(41, 64, 40), Blocks.STONE.defaultBlockState(), Level.UPDATE_ALL);
        }
        // Read with take because the write ran outside run. The epoch is still 1 although the
        // chunk was marked twice, since a repeat mark before any capture keeps the epoch.
        assertTrue(take().contains("[Shaolib][cache-dirty] mark dim=minecraft:overworld chunk=2,2 pos=41, 64, 40 epoch=1 scope=test:dirty"));
        // Going far away unloads the spawn chunks, which recaptures the dirty one; coming back
        // loads it again.
        run("/tp 300 64 300", "tick 2", "/tp 8.5 64 8.5", "tick 1");
        // The recapture finishes on later ticks, so this waits for chunk (2,2) to read READY.
        settle(2, 2);
        // After recapture the same position reads FRESH and SOLID from memory.
        assertTrue(run("/shaolib cache debug probe block 40 64 40").contains("[chat] source=MEMORY_CACHE freshness=FRESH summary=SOLID"));
    }

    @Test
    void probeCommandsLabelCacheSamplesGreyMissingOnesAndRejectAnUnknownKind() {
        // (-40, 40) lies in chunk (-3,2) near spawn, so it is cached. 500 >> 4 = 31 puts (500,500)
        // outside the cached area, hence UNAVAILABLE with y=none. The kind "top" is not accepted
        // and ends in a generic error. The final tick lets the marker boxes reach the client.
        String out = run("/shaolib cache debug probe block -40 63 40", "/shaolib cache debug probe height -40 40 non_air",
                "/shaolib cache debug probe height 500 500 solid", "/shaolib cache debug probe height -40 40 top", "tick 1");
        assertTrue(out.contains("[chat] source=MEMORY_CACHE freshness=FRESH summary=SOLID"));
        assertTrue(out.contains("[chat] source=MEMORY_CACHE freshness=FRESH y=63"));
        assertTrue(out.contains("[chat] source=UNAVAILABLE freshness=FRESH y=none"));
        // The grey box drawn for the unavailable sample at (500,500).
        assertTrue(out.contains(".. 492.250 1.380 492.250 rgba 0.533 0.533 0.533 0.667"));
        assertTrue(out.contains("[chat] An unexpected error occurred"));
    }

    @Test
    void compactMarkersReachTheClientAsLineBoxesAndOffClearsThem() {
        // A chunk-wide slab at the player's feet (y 64..65 seen from the eye at 65.62).
        Pattern slab = Pattern.compile("line box \\S+ -1\\.620 \\S+ \\.\\. \\S+ -0\\.620 ");
        // Clears markers left by other tests, so the counts below start from none.
        run("/shaolib cache debug compact off", "tick 1");
        String on = run("/shaolib cache debug compact on 1", "tick 1");
        assertTrue(on.contains("[chat] Sent 9 compact cache markers."));
        // Exactly one slab box per sent marker, nine in all.
        assertEquals(9, slab.matcher(on).results().count());
        // After off, the next frame draws none of them.
        assertEquals(0, slab.matcher(run("/shaolib cache debug compact off", "tick 1")).results().count());
    }

    @Test
    void validateGridCountsStaleAndMismatchedPoints() {
        // The two writes fall in chunks (0,0) and (1,1), since 24 >> 4 = 1. Both now differ from
        // their snapshots, which matches stale=2.
        assertTrue(run("/setblock 8 70 8 minecraft:stone", "/setblock 24 40 24 minecraft:air", "/shaolib cache debug validate grid 1 16")
                .contains("[chat] Cache validate grid: mismatch=1 missing=0 stale=2"));
    }

    @Test
    void debugReportShowsTheCacheStats() {
        // (?s) lets .* span newlines. The three error counters must read 0, while the others may
        // hold any count.
        assertTrue(run("/shaolib cache debug report")
                .matches("(?s).*\\[chat] Shaolib cache stats: snapshots=\\d+ dirty=\\d+ pendingRestore=\\d+ readErrors=0 writeErrors=0 buildErrors=0\n.*"));
    }

    @Test
    void stressJobsRunOverTicksReportAndRefuseASecondStart() {
        // The second start comes while height_grid still runs, which gives the refusal below. The
        // counts match the second argument as queries per tick and the third as ticks: 1 × 3 = 3
        // and 2 × 2 = 4.
        String out = run("/shaolib cache stress height_grid 0 1 3", "/shaolib cache stress capture_dirty 0 1 3", "tick 4",
                "/shaolib cache stress report", "/shaolib cache stress capture_dirty 0 2 2", "tick 2", "/shaolib cache stress stop");
        assertTrue(out.contains("[chat] A Shaolib cache stress job is already running."));
        assertTrue(out.contains("[chat] Shaolib stress HEIGHT_GRID: ticks=3 queries=3 "));
        assertTrue(out.contains("[chat] Shaolib stress CAPTURE_DIRTY: ticks=2 queries=4 "));
        // All four capture_dirty queries found their chunks DIRTY.
        assertTrue(out.contains("[chat] freshness={DIRTY=4}"));
    }

    @Test
    void heldProbeItemsMarkTheBlockLookedAtAndTheCacheRaycastHit() {
        // Looking straight down with each probe item in hand draws a box on the block below and a
        // small box where the cache raycast hits it.
        String out = run("look 0 90", "/give shaolib:cache_probe", "tick 1", "/give shaolib:cache_raycast_probe", "tick 1", "look 0 0");
        // Two frames more in the same tick, as at 60 frames a second: the markers stay drawn.
        Camera camera = new Camera();
        // With the camera at the eye, boxes print relative to the eye: -1.620 is the top of the
        // block under the feet.
        camera.setPosition(host.player().getEyePosition());
        for (int frame = 0; frame < 2; frame++) {
            // Events posted straight to the bus stand for render frames, with no tick between
            // them.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), t -> 1.0F, camera));
        }
        // Holds only the output of these two frames.
        String frames = take();
        // Empties the hand so later tests do not draw the probe markers.
        host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The whole block under the feet, from 2.62 to 1.62 below the eye.
        assertTrue(out.contains("line box -0.500 -2.620 -0.500 .. 0.500 -1.620 0.500 rgba 1.000 0.200 0.200 0.667"));
        // A 0.2-wide box centred on the hit point on that block's top face.
        assertTrue(out.contains("line box -0.100 -1.720 -0.100 .. 0.100 -1.520 0.100 rgba 1.000 0.200 0.200 0.667"));
        // One raycast marker per frame: the marker survives frames that have no tick in between.
        assertEquals(2, Pattern.compile("line box -0\\.100 -1\\.720 ").matcher(frames).results().count());
    }

    @Test
    void raycastsReadTheCacheOrTheLiveWorld() {
        RaycastOptions.Builder cache = RaycastOptions.builder().blockSource(RaycastBlockSources.cacheOnly());
        // A 30-block drop from y 80 stops on the ground block at y 63, read from the snapshot.
        ShaolibBlockHitResult ground = ray(-23.5, 80, -23.5, 0, -30, 0, cache);
        assertEquals(new BlockPos(-24, 63, -24), ground.getBlockPos());
        assertTrue(ground.isCacheApproximation());
        // Chunk x 5000 >> 4 = 312 has no snapshot, so a cache-only ray cannot decide. TREAT_AS_AIR
        // turns the same gap into a miss.
        assertEquals(ShaolibHitResultType.UNCERTAIN, ray(5000.5, 80, 0.5, 0, -30, 0, cache).shaolibType());
        assertEquals(ShaolibHitResultType.MISS, ray(5000.5, 80, 0.5, 0, -30, 0,
                RaycastOptions.builder(cache.build()).uncertaintyPolicy(RaycastUncertaintyPolicy.TREAT_AS_AIR)).shaolibType());

        // Both blocks land in chunk (-2,-2) after its capture, so its snapshot is now dirty and
        // the cache-only ray along -x returns UNCERTAIN.
        run("/setblock -24 70 -24 minecraft:stone_slab", "/setblock -24 70 -20 minecraft:water");
        assertEquals(ShaolibHitResultType.UNCERTAIN, ray(-20.5, 70.25, -23.5, -10, 0, 0, cache).shaolibType());
        RaycastOptions.Builder live = RaycastOptions.builder().blockSource(RaycastBlockSources.liveOnly());
        ShaolibBlockHitResult slab = ray(-20.5, 70.25, -23.5, -10, 0, 0, live);
        assertEquals(new BlockPos(-24, 70, -24), slab.getBlockPos());
        // Block -24 spans x -24..-23, so the ray coming along -x meets its face at x = -23.0.
        assertEquals(-23.0, slab.getLocation().x, 1e-6);
        assertTrue(slab.exactShape());
        // At y 70.75 the ray passes over the slab, which fills only y 70..70.5 as a default bottom
        // slab.
        assertEquals(ShaolibHitResultType.MISS, ray(-20.5, 70.75, -23.5, -10, 0, 0, live).shaolibType());
        // At z -19.5 and y 70.5 the ray crosses the water placed at (-24,70,-20); with fluids on
        // it stops there.
        assertEquals(RaycastHitSource.FLUID, ray(-20.5, 70.5, -19.5, -10, 0, 0, live.includeFluids(true)).hitSource());
        // Sampling every 0.5 blocks still finds the same slab.
        assertEquals(slab.getBlockPos(), ray(-20.5, 70.25, -23.5, -10, 0, 0,
                live.samplingMethod(RaycastSamplingMethod.SPARSE_STEP).sparseStep(0.5)).getBlockPos());
    }

    @Test
    void serverConfigFlagSetInTheFileTurnsOnLifecycleLogs() {
        // 400 >> 4 = 25, so the jump loads chunk (0,25); that load is logged only because the
        // config file turned the lifecycle flag on.
        assertTrue(run("/tp 8.5 64 400", "tick 1", "/tp 8.5 64 8.5", "tick 1")
                .contains("[Shaolib][cache-lifecycle] chunk-load key=ChunkCacheKey[dimensionId=minecraft:overworld, chunkX=0, chunkZ=25]"));
    }

    /**
     * The end point is start plus the offset, so (dx,dy,dz) is the whole ray.
     */
    private ShaolibBlockHitResult ray(double x, double y, double z, double dx, double dy, double dz, RaycastOptions.Builder options) {
        Vec3 start = new Vec3(x, y, z);
        return ShaolibRaycasts.raycast(level(), start, start.add(dx, dy, dz), options.build());
    }

    private ServerLevel level() {
        return host.server().overworld();
    }

    private CacheChunkState state(int chunkX, int chunkZ) {
        return ShaolibCache.viewOrThrow(level()).chunkState(chunkX, chunkZ).state();
    }

    /** Ticks (at most about 4 s) until the chunk's snapshot is READY. */
    private void settle(int chunkX, int chunkZ) throws InterruptedException {
        // 400 tries with a 10 ms sleep cap the wait at about 4 s. It gives up silently, so a chunk
        // that never settles fails the later asserts instead.
        for (int i = 0; i < 400 && state(chunkX, chunkZ) != CacheChunkState.READY; i++) {
            host.tick(1);
            Thread.sleep(10);
        }
    }

    private void settleSpawn() throws InterruptedException {
        // Waits on (2V+1)² chunks centred on chunk (0,0).
        for (int x = -Host.VIEW_DISTANCE; x <= Host.VIEW_DISTANCE; x++) {
            for (int z = -Host.VIEW_DISTANCE; z <= Host.VIEW_DISTANCE; z++) {
                settle(x, z);
            }
        }
    }

    private String run(String... lines) {
        // Drops output from before the call, so only these commands' output is returned.
        take();
        for (String line : lines) {
            host.command(line);
        }
        return take();
    }

    private String take() {
        String text = captured.toString(UTF_8);
        captured.reset();
        return text;
    }
}
