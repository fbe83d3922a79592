/*
 * Counts destroyed blocks and sums their masses, then packs both totals with a given body id into
 * an ExplosionBodyDamage.
 */
package com.brabefen.shaolib.util;

import com.brabefen.shaolib.api.explosion.ExplosionBodyDamage;

import java.util.UUID;

public final class BodyDamageAccumulator {

    private int destroyedBlockCount;
    private double destroyedBlockMass;

    /**
     * Each call counts one block, whatever the mass, including zero.
     */
    public void add(double mass) {
        destroyedBlockCount += 1;
        destroyedBlockMass += mass;
    }

    public ExplosionBodyDamage toDamage(UUID bodyId) {
        return new ExplosionBodyDamage(bodyId, destroyedBlockCount, destroyedBlockMass);
    }
}
