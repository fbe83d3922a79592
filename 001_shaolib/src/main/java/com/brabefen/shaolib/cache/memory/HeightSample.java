/*
 * Immutable result of a column height query through the cache, pairing availability and freshness
 * with an optional y. Unlike a block sample, an available sample may carry no height, meaning the
 * snapshot exists but holds no qualifying block in that column; isHit and isMiss split those two
 * cases. The constructor forbids a height on unavailable samples and requires DIRTY to be STALE.
 */
package com.brabefen.shaolib.cache.memory;

import java.util.Objects;
import java.util.OptionalInt;

public record HeightSample(
    SnapshotAvailability availability,
    SnapshotFreshness freshness,
    OptionalInt y
) {

    public HeightSample {
        availability = Objects.requireNonNull(availability, "availability");
        freshness = Objects.requireNonNull(freshness, "freshness");
        y = Objects.requireNonNull(y, "y");
        // Only one direction is checked: a height without AVAILABLE throws, while AVAILABLE with
        // an empty y is a valid miss.
        if (availability != SnapshotAvailability.AVAILABLE && y.isPresent()) {
            throw new IllegalArgumentException("Unavailable height samples may not carry a height");
        }
        if (availability == SnapshotAvailability.DIRTY && freshness != SnapshotFreshness.STALE) {
            throw new IllegalArgumentException("Dirty height samples must report dirty freshness");
        }
    }

    public static HeightSample available(OptionalInt y) {
        return available(y, SnapshotFreshness.FRESH);
    }

    /**
     * Available with a stale snapshot; the height may still be empty.
     */
    public static HeightSample dirty(OptionalInt y) {
        return available(y, SnapshotFreshness.STALE);
    }

    public static HeightSample missing() {
        return new HeightSample(SnapshotAvailability.MISSING, SnapshotFreshness.FRESH, OptionalInt.empty());
    }

    public static HeightSample dirty() {
        return new HeightSample(SnapshotAvailability.DIRTY, SnapshotFreshness.STALE, OptionalInt.empty());
    }

    public boolean isHit() {
        return availability == SnapshotAvailability.AVAILABLE && y.isPresent();
    }

    /**
     * A miss is a present snapshot with no height in the column, distinct from a MISSING chunk.
     */
    public boolean isMiss() {
        return availability == SnapshotAvailability.AVAILABLE && y.isEmpty();
    }

    /**
     * True for both dirty factories, since it reads freshness.
     */
    public boolean isDirty() {
        return freshness == SnapshotFreshness.STALE;
    }

    private static HeightSample available(OptionalInt y, SnapshotFreshness freshness) {
        return new HeightSample(
            SnapshotAvailability.AVAILABLE,
            freshness,
            Objects.requireNonNull(y, "y")
        );
    }
}
