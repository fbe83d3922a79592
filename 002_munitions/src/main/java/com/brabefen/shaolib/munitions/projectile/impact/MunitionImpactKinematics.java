/*
 * Five impact kinds, stored as the kinematics of MunitionImpactOutcome.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

public enum MunitionImpactKinematics {
    PENETRATE,
    BOUNCE,
    STOP,
    EMBED,
    UNCERTAIN
}
