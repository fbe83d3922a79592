package com.brabefen.shaolib.debug.outliner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CacheDebugClientState {
    /**
     * Keyed by slot. Replacing an existing slot keeps its original position, so draw order stays
     * stable.
     */
    private static final Map<String, Entry> MARKERS = new LinkedHashMap<>();
    /** The game time of the last call; a call with another one counts a tick. */
    private static long lastGameTime = Long.MIN_VALUE;

    private CacheDebugClientState() {
    }

    /** An empty list clears all markers; otherwise markers replace those with the same slot. */
    public static synchronized void accept(List<CacheDebugMarker> markers) {
        if (markers.isEmpty()) {
            MARKERS.clear();
            return;
        }
        for (CacheDebugMarker marker : markers) {
            // A replaced slot restarts its countdown from the new marker's ttl.
            MARKERS.put(marker.slot(), new Entry(marker, marker.ttlTicks()));
        }
    }


    /**
     * The first call in each game tick counts one tick off every marker. The render hook calls
     * this once per frame with the client level's game time, so ttl counts ticks at any frame rate.
     */
    public static synchronized List<CacheDebugMarker> snapshotAndTick(long gameTime) {
        boolean newTick = gameTime != lastGameTime;
        lastGameTime = gameTime;
        var markers = new ArrayList<CacheDebugMarker>(MARKERS.size());
        var iterator = MARKERS.values().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // The marker is collected before ticking, so a marker with ttl 3 is returned through
            // three ticks and removed by the first call of the third.
            markers.add(entry.marker());
            if (newTick && entry.tick()) {
                iterator.remove();
            }
        }
        return List.copyOf(markers);
    }

    private static final class Entry {
        private final CacheDebugMarker marker;
        private int remainingTicks;

        private Entry(CacheDebugMarker marker, int remainingTicks) {
            this.marker = marker;
            this.remainingTicks = remainingTicks;
        }

        private CacheDebugMarker marker() {
            return marker;
        }

        /**
         * Returns true once the count reaches zero or below.
         */
        private boolean tick() {
            remainingTicks--;
            return remainingTicks <= 0;
        }
    }
}
