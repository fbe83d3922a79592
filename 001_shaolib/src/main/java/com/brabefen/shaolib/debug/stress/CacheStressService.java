/*
 * Holds at most one running stress job, plus the report of the last finished job, in static
 * fields. All access is guarded by the class monitor, which the synchronized static methods and
 * the block in tick share. start creates a job, tick advances it once per server tick and stores
 * its report when it ends, and stop ends it early.
 */
package com.brabefen.shaolib.debug.stress;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class CacheStressService {
    private static CacheStressJob currentJob;
    private static CacheStressReport lastReport;

    private CacheStressService() {
    }

    public static synchronized boolean start(final ServerLevel level, final BlockPos center, final CacheStressProfile profile) {
        // A second start while a job is running is refused rather than replacing the running job.
        if (currentJob != null) {
            return false;
        }
        currentJob = new CacheStressJob(level, center, profile);
        return true;
    }

    public static synchronized Optional<CacheStressReport> stop() {
        if (currentJob == null) {
            return Optional.ofNullable(lastReport);
        }
        lastReport = currentJob.report();
        currentJob = null;
        return Optional.of(lastReport);
    }

    public static synchronized Optional<CacheStressReport> lastReport() {
        if (currentJob != null) {
            // While a job runs this returns a fresh snapshot of its progress so far, not the
            // stored report.
            return Optional.of(currentJob.report());
        }
        return Optional.ofNullable(lastReport);
    }

    public static synchronized boolean running() {
        return currentJob != null;
    }

    public static void tick(final ServerTickEvent.Post event) {
        synchronized (CacheStressService.class) {
            if (currentJob == null) {
                return;
            }
            if (!currentJob.tick()) {
                lastReport = currentJob.report();
                currentJob = null;
            }
        }
    }
}
