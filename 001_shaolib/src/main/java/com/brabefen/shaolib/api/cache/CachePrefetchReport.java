/*
 * Counts from one prefetch run: chunks requested, restored, missing, skipped and errors. empty()
 * returns all zeros.
 */
package com.brabefen.shaolib.api.cache;

public record CachePrefetchReport(
        int requested,
        int restored,
        int missing,
        int skipped,
        int errors) {

    public static CachePrefetchReport empty() {
        return new CachePrefetchReport(0, 0, 0, 0, 0);
    }
}
