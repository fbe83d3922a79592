/*
 * Holds the single process-wide resistance modifier, which defaults to NOOP, and routes multiplier
 * calls through sanitize so callers get a finite, non-negative value.
 */
package com.brabefen.shaolib.munitions.api.penetration;

import java.util.Objects;

public final class BodyPenetrationResistanceModifierServices {
    /**
     * Volatile, so a modifier swapped in by set or reset becomes visible to threads that call get
     * or multiplier afterwards.
     */
    private static volatile BodyPenetrationResistanceModifier modifier = BodyPenetrationResistanceModifier.NOOP;

    private BodyPenetrationResistanceModifierServices() {}

    public static BodyPenetrationResistanceModifier get() {
        return modifier;
    }

    public static void set(BodyPenetrationResistanceModifier modifier) {
        BodyPenetrationResistanceModifierServices.modifier = Objects.requireNonNull(modifier, "modifier");
    }

    public static void reset() {
        modifier = BodyPenetrationResistanceModifier.NOOP;
    }

    public static double multiplier(BodyPenetrationResistanceModifierContext context) {
        Objects.requireNonNull(context, "context");
        return sanitize(modifier.multiplier(context));
    }

    /**
     * Non-finite results such as NaN or infinity fall back to the neutral 1.0, and negatives clamp
     * to 0, so -0.5 becomes 0 while 2.5 passes through unchanged.
     */
    public static double sanitize(double multiplier) {
        if (!Double.isFinite(multiplier)) {
            return 1.0D;
        }
        return Math.max(0.0D, multiplier);
    }
}
