/*
 * Defines a per-block callback that returns a resistance multiplier, and NOOP always yields 1.0.
 */
package com.brabefen.shaolib.api.explosion;

@FunctionalInterface
public interface BodyExplosionResistanceModifier {

    BodyExplosionResistanceModifier NOOP = context -> 1.0;

    double multiplier(BodyExplosionResistanceModifierContext context);
}
