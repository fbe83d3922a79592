/*
 * Combines a source policy with a stale-data policy for cache queries. Both are non-null and are
 * set through the Builder.
 */
package com.brabefen.shaolib.api.cache;

import java.util.Objects;

public record CacheQueryOptions(
        QuerySourcePolicy sourcePolicy,
        StaleCachePolicy stalePolicy) {

    /**
     * Builder defaults: LIVE_THEN_CACHE together with ALLOW_STALE_ONLY_WHEN_LIVE_UNAVAILABLE.
     */
    public static final CacheQueryOptions DEFAULT = builder().build();
    /**
     * The two single-source presets both reject stale data, unlike DEFAULT.
     */
    public static final CacheQueryOptions CACHE_ONLY = builder()
            .sourcePolicy(QuerySourcePolicy.CACHE_ONLY)
            .stalePolicy(StaleCachePolicy.REJECT_STALE)
            .build();
    public static final CacheQueryOptions LIVE_ONLY = builder()
            .sourcePolicy(QuerySourcePolicy.LIVE_ONLY)
            .stalePolicy(StaleCachePolicy.REJECT_STALE)
            .build();

    public CacheQueryOptions {
        sourcePolicy = Objects.requireNonNull(sourcePolicy, "sourcePolicy");
        stalePolicy = Objects.requireNonNull(stalePolicy, "stalePolicy");
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * These initial values are what build() produces when a setter is not called.
         */
        private QuerySourcePolicy sourcePolicy = QuerySourcePolicy.LIVE_THEN_CACHE;
        private StaleCachePolicy stalePolicy = StaleCachePolicy.ALLOW_STALE_ONLY_WHEN_LIVE_UNAVAILABLE;

        public Builder sourcePolicy(QuerySourcePolicy sourcePolicy) {
            this.sourcePolicy = Objects.requireNonNull(sourcePolicy, "sourcePolicy");
            return this;
        }

        public Builder stalePolicy(StaleCachePolicy stalePolicy) {
            this.stalePolicy = Objects.requireNonNull(stalePolicy, "stalePolicy");
            return this;
        }

        public CacheQueryOptions build() {
            return new CacheQueryOptions(sourcePolicy, stalePolicy);
        }
    }
}
