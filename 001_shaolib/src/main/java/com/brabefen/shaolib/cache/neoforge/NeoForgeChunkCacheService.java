/*
 * Keeps per-chunk snapshots in an in-memory cache backed by an asynchronous store, driven by chunk
 * load and unload, block changes, prefetch requests and server shutdown. A load of a chunk with no
 * cached entry reads the store, and a store miss or failure is handed back to the server thread to
 * capture the live chunk instead. An unload of a dirty or stale chunk copies its sections on the
 * calling thread, builds the snapshot on a refresh pool, installs it with a capture token and
 * persists it only when the install reports it fresh. Mutation epochs taken before each read stop
 * restored data from overwriting newer edits. The closed flag stops new work, and shutdown
 * refreshes dirty loaded chunks before closing.
 */
package com.brabefen.shaolib.cache.neoforge;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.api.cache.CacheChunkState;
import com.brabefen.shaolib.api.cache.CachePrefetchReport;
import com.brabefen.shaolib.api.cache.CacheStatsSnapshot;
import com.brabefen.shaolib.api.cache.ChunkPrefetchRequest;
import com.brabefen.shaolib.cache.build.LevelChunkSnapshotCapture;
import com.brabefen.shaolib.cache.core.ChunkSnapshot;
import com.brabefen.shaolib.cache.memory.CacheView;
import com.brabefen.shaolib.cache.memory.ChunkCacheKey;
import com.brabefen.shaolib.cache.memory.InMemoryChunkCache;
import com.brabefen.shaolib.cache.memory.SnapshotChunkState;
import com.brabefen.shaolib.cache.memory.SnapshotFreshness;
import com.brabefen.shaolib.cache.store.AsyncChunkSnapshotStore;
import com.brabefen.shaolib.cache.store.ChunkSnapshotStore;
import com.brabefen.shaolib.config.ShaolibConfigs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Owns both the refresh executor and the asynchronous store, and close() shuts both down.
 */
public final class NeoForgeChunkCacheService implements AutoCloseable {

    /**
     * Seconds that close() waits for queued snapshot builds before it drops the rest with
     * shutdownNow.
     */
    private static final int REFRESH_SHUTDOWN_SECONDS = 10;

    private final InMemoryChunkCache memory;
    private final AsyncChunkSnapshotStore store;
    private final ExecutorService refreshExecutor;
    /**
     * Keys with a store read in flight, from either a load-triggered restore or a prefetch. A
     * successful add is the claim, so a second request for the same key is skipped. Each
     * completion callback removes the key before anything else, and publicState reports these keys
     * as RESTORE_PENDING.
     */
    private final Set<ChunkCacheKey> pendingRestores = ConcurrentHashMap.newKeySet();
    /**
     * Set once by close(). It is checked before work starts and again inside async callbacks, so
     * reads or builds that finish after shutdown do nothing.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Failure counters that are only incremented, and are exposed through stats().
     */
    private final AtomicLong storeReadFailures = new AtomicLong();
    private final AtomicLong storeWriteFailures = new AtomicLong();
    private final AtomicLong snapshotBuildFailures = new AtomicLong();

    /**
     * The constructors chain down to the last one, wrapping a plain store in
     * AsyncChunkSnapshotStore and creating the default refresh pool when none is supplied.
     */
    public NeoForgeChunkCacheService(ChunkSnapshotStore store) {
        this(new InMemoryChunkCache(), new AsyncChunkSnapshotStore(store));
    }

    public NeoForgeChunkCacheService(InMemoryChunkCache memory, ChunkSnapshotStore store) {
        this(memory, new AsyncChunkSnapshotStore(store));
    }

    public NeoForgeChunkCacheService(InMemoryChunkCache memory, AsyncChunkSnapshotStore store) {
        this(memory, store, createRefreshExecutor());
    }

    public NeoForgeChunkCacheService(InMemoryChunkCache memory, AsyncChunkSnapshotStore store, ExecutorService refreshExecutor) {
        this.memory = Objects.requireNonNull(memory, "memory");
        this.store = Objects.requireNonNull(store, "store");
        this.refreshExecutor = Objects.requireNonNull(refreshExecutor, "refreshExecutor");
    }

    /**
     * Views are scoped by the dimension's resource-location string, the same id used in every
     * ChunkCacheKey here.
     */
    public CacheView view(ServerLevel level) {
        return internalView(level);
    }

    public CacheView internalView(ServerLevel level) {
        return memory.view(dimensionId(Objects.requireNonNull(level, "level")));
    }

    /**
     * The pending-restore check comes first, so a chunk whose store read is in flight reports
     * RESTORE_PENDING whatever the memory state is. Otherwise the internal state maps one-to-one
     * onto the public enum.
     */
    public CacheChunkState publicState(ServerLevel level, int chunkX, int chunkZ) {
        ChunkCacheKey key = new ChunkCacheKey(dimensionId(Objects.requireNonNull(level, "level")), chunkX, chunkZ);
        if (pendingRestores.contains(key)) {
            return CacheChunkState.RESTORE_PENDING;
        }
        return switch (memory.state(key)) {
            case READY -> CacheChunkState.READY;
            case STALE -> CacheChunkState.STALE;
            case DIRTY -> CacheChunkState.DIRTY;
            case MISSING -> CacheChunkState.MISSING;
        };
    }

    /**
     * Empty when memory holds no snapshot for the key; otherwise the snapshot and its freshness
     * are repackaged into the public record.
     */
    public Optional<ChunkSnapshotSample> publicSnapshot(ServerLevel level, int chunkX, int chunkZ) {
        ChunkCacheKey key = new ChunkCacheKey(dimensionId(Objects.requireNonNull(level, "level")), chunkX, chunkZ);
        return memory.snapshot(key).map(sample -> new ChunkSnapshotSample(sample.snapshot(), sample.freshness()));
    }

    /**
     * Each figure is read separately, so under concurrent activity the values may come from
     * slightly different moments.
     */
    public CacheStatsSnapshot stats() {
        return new CacheStatsSnapshot(
                memory.size(),
                memory.dirtyKeys().size(),
                pendingRestores.size(),
                storeReadFailures.get(),
                storeWriteFailures.get(),
                snapshotBuildFailures.get()
        );
    }

    /**
     * Every chunk goes through prefetchOne with four shared counters. handle ignores the combined
     * failure because each per-chunk future already turns errors into counts. For example, a
     * request for three chunks where one is READY, one is in the store and one is absent yields
     * requested 3, restored 1, skipped 1, missing 1, errors 0. A closed service or an empty
     * request returns an empty report at once.
     */
    public CompletableFuture<CachePrefetchReport> prefetch(ServerLevel level, ChunkPrefetchRequest request) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(request, "request");
        if (closed.get()) {
            return CompletableFuture.completedFuture(CachePrefetchReport.empty());
        }

        AtomicInteger restored = new AtomicInteger();
        AtomicInteger missing = new AtomicInteger();
        AtomicInteger skipped = new AtomicInteger();
        AtomicInteger errors = new AtomicInteger();
        String dimensionId = dimensionId(level);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        int requestedCount = 0;
        for (ChunkPrefetchRequest.ChunkPos pos : request.chunks()) {
            Objects.requireNonNull(pos, "prefetch chunk");
            requestedCount++;
            futures.add(prefetchOne(new ChunkCacheKey(dimensionId, pos.chunkX(), pos.chunkZ()), restored, missing, skipped, errors));
        }
        if (requestedCount == 0) {
            return CompletableFuture.completedFuture(CachePrefetchReport.empty());
        }
        // Copied into an effectively final local so the report lambda can capture it.
        int requested = requestedCount;
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .handle((ignored, failure) -> new CachePrefetchReport(
                        requested,
                        restored.get(),
                        missing.get(),
                        skipped.get(),
                        errors.get()
                ));
    }

    /**
     * A READY entry is left alone, and a MISSING one starts a store restore. DIRTY and STALE
     * entries keep their memory state, since unload is where those are refreshed.
     */
    public void onChunkLoad(ServerLevel level, LevelChunk chunk) {
        ChunkCacheKey key = key(level, chunk);
        SnapshotChunkState state = memory.state(key);
        if (state == SnapshotChunkState.READY) {
            logLifecycle("chunk-load key={} state={} action=skip-ready", key, state);
            return;
        }
        if (state == SnapshotChunkState.MISSING) {
            logLifecycle("chunk-load key={} state={} action=restore-from-store", key, state);
            restoreFromStore(key, level);
            return;
        }
        logLifecycle("chunk-load key={} state={} action=keep-memory-state", key, state);
    }

    /**
     * Refreshes from the chunk object still in hand only when the entry is DIRTY or STALE, and
     * clean or missing entries are skipped.
     */
    public void onChunkUnload(ServerLevel level, LevelChunk chunk) {
        ChunkCacheKey key = key(level, chunk);
        SnapshotChunkState state = memory.state(key);
        if (isDirty(state)) {
            logLifecycle("chunk-unload key={} state={} action=refresh", key, state);
            refresh(level, chunk);
            return;
        }
        logLifecycle("chunk-unload key={} state={} action=skip-clean", key, state);
    }

    /**
     * Maps block X/Z to the chunk key and returns whatever markDirty reports for it.
     */
    public long onBlockChanged(ServerLevel level, BlockPos pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        ChunkCacheKey key = ChunkCacheKey.fromBlockCoordinates(dimensionId(level), pos.getX(), pos.getZ());
        return memory.markDirty(key);
    }

    /**
     * getChunkNow only looks at loaded chunks, so dirty keys whose dimension is gone or whose
     * chunk is not loaded are skipped rather than loaded. The refreshes scheduled here get up to
     * REFRESH_SHUTDOWN_SECONDS to finish inside close().
     */
    public void shutdown(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        for (ChunkCacheKey key : memory.dirtyKeys()) {
            ServerLevel level = findLevel(server, key.dimensionId());
            if (level == null) {
                continue;
            }
            LevelChunk chunk = level.getChunkSource().getChunkNow(key.chunkX(), key.chunkZ());
            if (chunk != null) {
                refresh(level, chunk);
            }
        }
        close();
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent, so only the first caller shuts anything down.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // The executor is drained before the store closes, so builds that finish during the wait
        // can still queue their writes.
        shutdownRefreshExecutor();
        try {
            store.close();
        } catch (IOException exception) {
            Shaolib.LOGGER.warn("Failed to close Shaolib chunk snapshot store", exception);
        }
    }

    /**
     * Records the epoch before reading so putRestoredIfClean can reject the stored snapshot if the
     * chunk was edited while the read ran. A read failure or an empty result falls back to a live
     * refresh, while a present snapshot rejected as dirty is only logged.
     */
    private void restoreFromStore(ChunkCacheKey key, ServerLevel level) {
        if (closed.get()) {
            return;
        }
        if (!pendingRestores.add(key)) {
            logLifecycle("restore-skip key={} reason=already-pending", key);
            return;
        }
        long mutationEpoch = memory.mutationEpoch(key);
        logLifecycle("restore-start key={} mutationEpoch={}", key, mutationEpoch);
        store.read(key).whenComplete((snapshot, failure) -> {
            // Removed before the closed check so the key never stays pending, even after shutdown.
            pendingRestores.remove(key);
            if (closed.get()) {
                return;
            }
            if (failure != null) {
                storeReadFailures.incrementAndGet();
                Shaolib.LOGGER.warn("Failed to restore Shaolib chunk snapshot for {}", key, unwrap(failure));
                logLifecycle("restore-failed key={} action=refresh-after-store-miss", key);
                refreshAfterStoreMiss(level, key, mutationEpoch);
                return;
            }
            // Also reached when a snapshot was found but putRestoredIfClean refused it, which
            // falls past the missing branch to the rejected-dirty log.
            if (snapshot.isPresent() && memory.putRestoredIfClean(key, mutationEpoch, snapshot.orElseThrow())) {
                logLifecycle("restore-complete key={} result=restored", key);
                return;
            }
            if (snapshot.isEmpty()) {
                logLifecycle("restore-complete key={} result=missing action=refresh-after-store-miss", key);
                refreshAfterStoreMiss(level, key, mutationEpoch);
                return;
            }
            logLifecycle("restore-complete key={} result=rejected-dirty", key);
        });
    }

    /**
     * An empty token means a capture for this key is already in flight. Sections are copied from
     * the live chunk on the caller's thread, and only the copy goes to the refresh pool. On a copy
     * or scheduling failure the token is abandoned so later captures for the key are not blocked.
     */
    private void refresh(ServerLevel level, LevelChunk chunk) {
        if (closed.get()) {
            return;
        }
        ChunkCacheKey key = key(level, chunk);
        Optional<InMemoryChunkCache.CaptureToken> token = memory.beginCapture(key);
        if (token.isEmpty()) {
            logLifecycle("refresh-skip key={} reason=capture-in-flight", key);
            return;
        }
        InMemoryChunkCache.CaptureToken captureToken = token.orElseThrow();
        logLifecycle("refresh-capture-start key={} epoch={}", key, captureToken.epoch());
        LevelChunkSnapshotCapture.CopiedChunk copiedChunk;
        try {
            copiedChunk = LevelChunkSnapshotCapture.copySections(chunk);
        } catch (RuntimeException exception) {
            memory.abandonCapture(captureToken);
            Shaolib.LOGGER.warn("Failed to copy live Shaolib chunk sections for {}", key, exception);
            return;
        }
        try {
            refreshExecutor.execute(() -> buildAndInstall(captureToken, copiedChunk));
            logLifecycle("refresh-scheduled key={} epoch={}", key, captureToken.epoch());
        } catch (RejectedExecutionException exception) {
            memory.abandonCapture(captureToken);
            Shaolib.LOGGER.warn("Failed to schedule Shaolib chunk snapshot refresh for {}", key, exception);
        }
    }

    /**
     * Runs on the refresh pool. putCaptured decides whether the token's epoch is still current,
     * and only a fresh install is written to the store. Any runtime exception during build or
     * install abandons the token and counts as a build failure.
     */
    private void buildAndInstall(InMemoryChunkCache.CaptureToken token, LevelChunkSnapshotCapture.CopiedChunk copiedChunk) {
        try {
            ChunkSnapshot snapshot = LevelChunkSnapshotCapture.build(copiedChunk);
            InMemoryChunkCache.CaptureInstallResult result = memory.putCaptured(token, snapshot);
            logLifecycle("refresh-install key={} epoch={} result={}", token.key(), token.epoch(), result);
            if (result.fresh()) {
                persistSnapshot(token.key(), snapshot);
            }
        } catch (RuntimeException exception) {
            memory.abandonCapture(token);
            snapshotBuildFailures.incrementAndGet();
            Shaolib.LOGGER.warn("Failed to build Shaolib chunk snapshot for {}", token.key(), exception);
        }
    }

    /**
     * Both an asynchronous write failure and a write rejected at queueing time count as store
     * write failures.
     */
    private void persistSnapshot(ChunkCacheKey key, ChunkSnapshot snapshot) {
        try {
            store.write(key, snapshot).whenComplete((ignored, failure) -> {
                if (failure != null) {
                    storeWriteFailures.incrementAndGet();
                    Shaolib.LOGGER.warn("Failed to persist Shaolib chunk snapshot for {}", key, unwrap(failure));
                    logLifecycle("persist-complete key={} result=failed", key);
                } else {
                    logLifecycle("persist-complete key={} result=success", key);
                }
            });
        } catch (RejectedExecutionException exception) {
            storeWriteFailures.incrementAndGet();
            Shaolib.LOGGER.warn("Failed to queue Shaolib chunk snapshot write for {}", key, exception);
        }
    }

    /**
     * Hands the work to the server's executor so the chunk lookup and section copy run there
     * rather than on the store's completion thread. canRefreshMissing re-checks the entry against
     * the earlier epoch after the hop, and a chunk that is no longer loaded is simply not
     * refreshed.
     */
    private void refreshAfterStoreMiss(ServerLevel level, ChunkCacheKey key, long mutationEpoch) {
        if (closed.get()) {
            return;
        }
        try {
            level.getServer().execute(() -> {
                if (closed.get()) {
                    return;
                }
                if (!memory.canRefreshMissing(key, mutationEpoch)) {
                    logLifecycle("refresh-after-store-miss-skip key={} reason=state-changed", key);
                    return;
                }
                LevelChunk chunk = level.getChunkSource().getChunkNow(key.chunkX(), key.chunkZ());
                if (chunk != null) {
                    logLifecycle("refresh-after-store-miss key={} result=chunk-live", key);
                    refresh(level, chunk);
                } else {
                    logLifecycle("refresh-after-store-miss key={} result=chunk-not-live", key);
                }
            });
        } catch (RejectedExecutionException exception) {
            Shaolib.LOGGER.debug("Ignoring late Shaolib refresh request during shutdown for {}", key);
        }
    }

    /**
     * A key is skipped unless the service is open, the entry is MISSING and the pending claim
     * succeeds. Unlike a load restore, a store miss here does not trigger a live refresh, and a
     * snapshot rejected as dirty is counted as missing. handle converts every outcome into a
     * count, so each returned future completes normally.
     */
    private CompletableFuture<Void> prefetchOne(
            ChunkCacheKey key,
            AtomicInteger restored,
            AtomicInteger missing,
            AtomicInteger skipped,
            AtomicInteger errors
    ) {
        if (closed.get() || memory.state(key) != SnapshotChunkState.MISSING || !pendingRestores.add(key)) {
            skipped.incrementAndGet();
            return CompletableFuture.completedFuture(null);
        }
        long mutationEpoch = memory.mutationEpoch(key);
        try {
            return store.read(key)
                    .handle((snapshot, failure) -> {
                        pendingRestores.remove(key);
                        if (closed.get()) {
                            skipped.incrementAndGet();
                        } else if (failure != null) {
                            storeReadFailures.incrementAndGet();
                            errors.incrementAndGet();
                            Shaolib.LOGGER.warn("Failed to prefetch Shaolib chunk snapshot for {}", key, unwrap(failure));
                        } else if (snapshot.isPresent() && memory.putRestoredIfClean(key, mutationEpoch, snapshot.orElseThrow())) {
                            restored.incrementAndGet();
                        } else {
                            missing.incrementAndGet();
                        }
                        return null;
                    });
        } catch (RejectedExecutionException exception) {
            pendingRestores.remove(key);
            errors.incrementAndGet();
            storeReadFailures.incrementAndGet();
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Public pairing of a snapshot with its freshness; dirty() is true only for STALE freshness.
     */
    public record ChunkSnapshotSample(ChunkSnapshot snapshot, SnapshotFreshness freshness) {
        public ChunkSnapshotSample {
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            freshness = Objects.requireNonNull(freshness, "freshness");
        }

        public boolean dirty() {
            return freshness == SnapshotFreshness.STALE;
        }
    }

    /**
     * Both DIRTY and STALE entries count as needing a refresh on unload.
     */
    private static boolean isDirty(SnapshotChunkState state) {
        return state == SnapshotChunkState.DIRTY || state == SnapshotChunkState.STALE;
    }

    /**
     * The config flag is checked on every call, so verbose lifecycle logging can be toggled at
     * runtime. The arguments are still evaluated when it is off.
     */
    private static void logLifecycle(String message, Object... arguments) {
        if (ShaolibConfigs.SERVER.debug.cacheLifecycleVerbose()) {
            Shaolib.LOGGER.info("[Shaolib][cache-lifecycle] " + message, arguments);
        }
    }

    /**
     * Futures report failures from dependent stages wrapped in CompletionException, so the cause
     * is logged instead when one exists.
     */
    private static Throwable unwrap(Throwable failure) {
        return failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause()
                : failure;
    }

    /**
     * Shuts down in order first, then waits. On timeout, shutdownNow drops queued tasks and their
     * count is logged. If interrupted, it forces shutdown and restores the interrupt flag for the
     * caller.
     */
    private void shutdownRefreshExecutor() {
        refreshExecutor.shutdown();
        try {
            if (!refreshExecutor.awaitTermination(REFRESH_SHUTDOWN_SECONDS, TimeUnit.SECONDS)) {
                int droppedTasks = refreshExecutor.shutdownNow().size();
                Shaolib.LOGGER.warn("Dropped {} pending Shaolib chunk refresh tasks during shutdown", droppedTasks);
            }
        } catch (InterruptedException exception) {
            refreshExecutor.shutdownNow();
            Thread.currentThread().interrupt();
            Shaolib.LOGGER.warn("Interrupted while waiting for Shaolib chunk refresh tasks to finish", exception);
        }
    }

    /**
     * Half the available processors with a floor of one, so 8 processors give 4 threads and 1
     * processor gives max(1, 0) = 1.
     */
    private static ExecutorService createRefreshExecutor() {
        int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
        return Executors.newFixedThreadPool(threadCount, refreshThreadFactory());
    }

    /**
     * Daemon threads, so refresh workers never keep the JVM alive. Every worker shares the same
     * name.
     */
    private static ThreadFactory refreshThreadFactory() {
        return runnable -> {
            Thread thread = new Thread(runnable, "Shaolib-Chunk-Refresh");
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Linear scan over the server's levels that returns null when no level has that dimension id.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimensionId) {
        for (ServerLevel level : server.getAllLevels()) {
            if (dimensionId(level).equals(dimensionId)) {
                return level;
            }
        }
        return null;
    }

    private static ChunkCacheKey key(ServerLevel level, LevelChunk chunk) {
        return new ChunkCacheKey(dimensionId(level), chunk.getPos().x, chunk.getPos().z);
    }

    /**
     * The dimension's resource location as a string, the id format used for every cache key and
     * view.
     */
    private static String dimensionId(ServerLevel level) {
        return level.dimension().location().toString();
    }
}
