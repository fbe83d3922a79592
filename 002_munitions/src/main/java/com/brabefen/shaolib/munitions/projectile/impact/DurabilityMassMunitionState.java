/*
 * Holds a projectile's durability mass. initializeDurabilityMass writes it only when none is set,
 * so later calls keep the worn value.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

public interface DurabilityMassMunitionState {

    boolean hasDurabilityMass();

    double durabilityMass();

    void setDurabilityMass(double durabilityMass);

    default void initializeDurabilityMass(double mass) {
        if (!hasDurabilityMass()) {
            setDurabilityMass(mass);
        }
    }
}
