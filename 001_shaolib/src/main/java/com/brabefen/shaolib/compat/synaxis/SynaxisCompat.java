/*
 * Builds the block body resolver to use, adding the Synaxis resolver behind a given primary
 * resolver only when the caller reports Synaxis as loaded.
 */
package com.brabefen.shaolib.compat.synaxis;

import com.brabefen.shaolib.api.block.BlockBodyResolver;
import com.brabefen.shaolib.api.block.CompositeBlockBodyResolver;

import java.util.Objects;

public final class SynaxisCompat {
    private SynaxisCompat() {
    }

    public static BlockBodyResolver withFallback(BlockBodyResolver primary, boolean synaxisLoaded) {
        Objects.requireNonNull(primary, "primary");
        // When Synaxis is not loaded, the primary is returned unchanged; when it is loaded, the
        // primary is combined with the Synaxis resolver and listed first.
        return synaxisLoaded ? Loaded.withFallback(primary) : primary;
    }

    // Separate holder so Synaxis classes are only touched when the mod is loaded.
    private static final class Loaded {
        private static BlockBodyResolver withFallback(BlockBodyResolver primary) {
            return CompositeBlockBodyResolver.of(primary, SynaxisBlockBodyResolver.INSTANCE);
        }
    }
}
