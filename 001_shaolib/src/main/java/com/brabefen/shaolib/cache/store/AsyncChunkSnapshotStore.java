/*
 * Wraps a ChunkSnapshotStore so that read, write, delete, flush and close each run as a task on
 * one executor. read, write and delete return futures, while flush and close block until their
 * task ends. With the default single-thread executor, tasks run one at a time in submission order,
 * so a read submitted after a write sees that write. IOExceptions thrown inside tasks travel as
 * CompletionException causes; flush and close unwrap them back to IOException, while read, write
 * and delete leave that to whoever joins the future. close runs the store's own close on the
 * executor and then shuts the executor down.
 */
package com.brabefen.shaolib.cache.store;

import com.brabefen.shaolib.cache.core.ChunkSnapshot;
import com.brabefen.shaolib.cache.memory.ChunkCacheKey;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Store wrapper that runs every snapshot operation on its executor,
 * a single daemon thread unless one is supplied.
 */
public final class AsyncChunkSnapshotStore implements AutoCloseable {
    private final ChunkSnapshotStore store;
    /**
     * Owned by this wrapper: close shuts it down even when the caller supplied it.
     */
    private final ExecutorService executor;
    private final AtomicBoolean closed = new AtomicBoolean();

    public AsyncChunkSnapshotStore(ChunkSnapshotStore store) {
        this(store, Executors.newSingleThreadExecutor(storeThreadFactory()));
    }

    public AsyncChunkSnapshotStore(ChunkSnapshotStore store, ExecutorService executor) {
        this.store = Objects.requireNonNull(store, "store");
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    public CompletableFuture<Optional<ChunkSnapshot>> read(ChunkCacheKey key) {
        Objects.requireNonNull(key, "key");
        return supply(() -> store.read(key));
    }

    public CompletableFuture<Void> write(ChunkCacheKey key, ChunkSnapshot snapshot) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(snapshot, "snapshot");
        return run(() -> store.write(key, snapshot));
    }

    public CompletableFuture<Void> delete(ChunkCacheKey key) {
        Objects.requireNonNull(key, "key");
        return run(() -> store.delete(key));
    }

    public void flush() throws IOException {
        await(run(store::flush));
    }

    @Override
    public void close() throws IOException {
        // Only the first close does any work; later or concurrent calls return at once without
        // waiting for the first to finish.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        try {
            // Submitted as a task so the store closes after every operation already queued ahead
            // of it. The shutdown in finally still runs if closing the store failed; it lets
            // queued tasks finish but accepts no new ones.
            await(run(store::close));
        } finally {
            executor.shutdown();
        }
    }

    private CompletableFuture<Void> run(StoreRunnable task) {
        return CompletableFuture.runAsync(() -> {
            try {
                task.run();
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, executor);
    }

    private <T> CompletableFuture<T> supply(StoreSupplier<T> task) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.get();
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, executor);
    }

    /**
     * join wraps task failures in CompletionException; an IOException cause is rethrown as is, and
     * any other cause stays wrapped.
     */
    private static void await(CompletableFuture<?> future) throws IOException {
        try {
            future.join();
        } catch (CompletionException exception) {
            if (exception.getCause() instanceof IOException ioException) {
                throw ioException;
            }
            throw exception;
        }
    }

    private static ThreadFactory storeThreadFactory() {
        return runnable -> {
            Thread thread = new Thread(runnable, "Shaolib-Chunk-Snapshot-Store");
            thread.setDaemon(true);
            return thread;
        };
    }

    @FunctionalInterface
    private interface StoreRunnable {
        void run() throws IOException;
    }

    @FunctionalInterface
    private interface StoreSupplier<T> {
        T get() throws IOException;
    }
}
