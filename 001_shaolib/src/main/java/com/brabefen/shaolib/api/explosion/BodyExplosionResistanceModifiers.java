/*
 * Declares shaolib$-prefixed accessors for per-body resistance multipliers keyed by sub-level
 * UUID, to be implemented by the type that stores them.
 */
package com.brabefen.shaolib.api.explosion;

import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;

public interface BodyExplosionResistanceModifiers {

    void shaolib$setBodyExplosionResistanceMultiplier(UUID subLevelId, double multiplier);

    void shaolib$setBodyExplosionResistanceMultipliers(Map<UUID, Double> multipliers);

    OptionalDouble shaolib$bodyExplosionResistanceMultiplier(UUID subLevelId);

    Map<UUID, Double> shaolib$bodyExplosionResistanceMultipliers();

    /**
     * Unlike the lookups above, this one takes the full context, so an absent value can be
     * computed.
     */
    double shaolib$getOrComputeBodyExplosionResistanceMultiplier(BodyExplosionResistanceModifierContext context);
}
