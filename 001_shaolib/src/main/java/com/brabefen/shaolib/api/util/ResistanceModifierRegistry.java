/*
 * Combines any number of multiplier functions, each registered under a unique id, into one product
 * for a caller-supplied context. register and unregister edit the insertion-ordered map under the
 * instance lock and then publish an immutable copy of its values to a volatile field. multiplier
 * reads only that copy, without locking, so it always sees a complete provider list in
 * registration order.
 */
package com.brabefen.shaolib.api.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.ResourceLocation;

/**
 * Thread-safe multiplicative modifier registry with immutable read snapshots.
 *
 * @param <C> caller-owned context type
 */
public final class ResistanceModifierRegistry<C> {

    private final Map<ResourceLocation, ToDoubleFunction<C>> providers = new LinkedHashMap<>();
    private volatile List<ToDoubleFunction<C>> snapshot = List.of();

    public synchronized void register(ResourceLocation id, ToDoubleFunction<C> provider) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(provider, "provider");
        if (providers.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate resistance modifier: " + id);
        }
        providers.put(id, provider);
        // Rebuilt on every change, so readers never iterate the map itself.
        snapshot = List.copyOf(providers.values());
    }

    public synchronized boolean unregister(ResourceLocation id) {
        boolean removed = providers.remove(Objects.requireNonNull(id, "id")) != null;
        if (removed) {
            snapshot = List.copyOf(providers.values());
        }
        return removed;
    }

    public double multiplier(C context) {
        Objects.requireNonNull(context, "context");
        double result = 1.0D;
        for (ToDoubleFunction<C> provider : snapshot) {
            // Example: factors 0.5, NaN and 3 give 0.5 * 1 * 3 = 1.5.
            double factor = sanitize(provider.applyAsDouble(context));
            // A zero factor makes the whole product zero, so the remaining providers are not
            // called.
            if (factor == 0.0D) {
                return 0.0D;
            }
            // Clamps an overflowing product to Double.MAX_VALUE instead of letting it become
            // infinity.
            result = Math.min(Double.MAX_VALUE, result * factor);
        }
        return result;
    }

    /**
     * Non-finite values become the neutral 1.0, and negative values become 0.0.
     */
    public static double sanitize(double multiplier) {
        return Double.isFinite(multiplier) ? Math.max(0.0D, multiplier) : 1.0D;
    }
}
