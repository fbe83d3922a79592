/*
 * Immutable description of one debug box: an axis-aligned region, an ARGB colour, a lifetime in
 * ticks, a label and a slot key. The client state keeps at most one marker per slot. The
 * constructor enforces ordered bounds, a positive ttl and a non-blank slot of at most 128
 * characters, the payload's string limit.
 */
package com.brabefen.shaolib.debug.outliner;

import java.util.Objects;

import net.minecraft.world.phys.AABB;

public record CacheDebugMarker(
        String slot,
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ,
        int color,
        int ttlTicks,
        String label) {
    public CacheDebugMarker {
        // Equal min and max are allowed, so a flat or point-sized box passes.
        if (maxX < minX || maxY < minY || maxZ < minZ) {
            throw new IllegalArgumentException("Marker bounds must be ordered");
        }
        if (ttlTicks <= 0) {
            throw new IllegalArgumentException("ttlTicks must be > 0");
        }
        slot = Objects.requireNonNull(slot, "slot");
        if (slot.isBlank() || slot.length() > 128) {
            throw new IllegalArgumentException("slot must be non-blank and at most 128 characters");
        }
        label = Objects.requireNonNull(label, "label");
    }

    public static CacheDebugMarker box(String slot, AABB bounds, int color, int ttlTicks, String label) {
        Objects.requireNonNull(bounds, "bounds");
        return new CacheDebugMarker(
                slot,
                bounds.minX, bounds.minY, bounds.minZ,
                bounds.maxX, bounds.maxY, bounds.maxZ,
                color,
                ttlTicks,
                label);
    }

    public AABB bounds() {
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
