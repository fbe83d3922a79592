/*
 * Pluggable hook that returns a multiplier on a block's penetration resistance; NOOP always
 * returns 1.0.
 */
package com.brabefen.shaolib.munitions.api.penetration;

@FunctionalInterface
public interface BodyPenetrationResistanceModifier {
    BodyPenetrationResistanceModifier NOOP = context -> 1.0D;

    double multiplier(BodyPenetrationResistanceModifierContext context);
}
