/*
 * Tracks how many times a munition has penetrated and ricocheted.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

public interface PenetratingMunitionState {
    int penetrations();
    void incrementPenetrations();
    int ricochets();
    void incrementRicochets();
}
