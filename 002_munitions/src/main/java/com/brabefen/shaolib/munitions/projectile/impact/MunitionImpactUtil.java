/*
 * Shared helpers for munition impacts: a normal with an upward fallback, a detonation point just
 * off a hit surface, a point backed off along the travel direction for re-clipping after
 * penetration, a durability penalty, and the velocity fraction kept after penetrating.
 */
package com.brabefen.shaolib.munitions.projectile.impact;

import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class MunitionImpactUtil {
    public static final double EPSILON = 1.0E-6;
    public static final double PENETRATION_RECLIP_EPSILON = 1.0E-5;
    public static final double SURFACE_DETONATION_OFFSET = 0.08;

    private MunitionImpactUtil() {
    }

    /**
     * A normal whose squared length is below 1.0E-6, meaning length under 0.001, is replaced by
     * straight up (0,1,0); any other normal is scaled to unit length.
     */
    public static Vec3 safeNormal(Vec3 normal) {
        Objects.requireNonNull(normal, "normal");
        if (normal.lengthSqr() < EPSILON) {
            return new Vec3(0.0, 1.0, 0.0);
        }
        return normal.normalize();
    }

    public static Vec3 surfaceDetonationOffset(Vec3 normal) {
        return safeNormal(normal).scale(SURFACE_DETONATION_OFFSET);
    }

    public static Vec3 surfaceDetonationOffset(ShaolibBlockHitResult hit) {
        Objects.requireNonNull(hit, "hit");
        return surfaceDetonationOffset(hit.worldNormal());
    }

    /**
     * Moves the point 0.08 units along the normal. For example, a hit at (5,64,5) with normal
     * (0,2,0) gives (5,64.08,5).
     */
    public static Vec3 surfaceDetonationPosition(Vec3 location, Vec3 normal) {
        Objects.requireNonNull(location, "location");
        return location.add(surfaceDetonationOffset(normal));
    }

    public static Vec3 surfaceDetonationPosition(ShaolibBlockHitResult hit) {
        Objects.requireNonNull(hit, "hit");
        return hit.worldLocation().add(surfaceDetonationOffset(hit));
    }

    /**
     * Steps 1.0E-5 units back against the direction of travel. A direction with squared length
     * below 1.0E-12 returns the location unchanged.
     */
    public static Vec3 penetrationReclipPosition(Vec3 location, Vec3 direction) {
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(direction, "direction");
        if (direction.lengthSqr() < 1.0E-12) {
            return location;
        }
        return location.subtract(direction.normalize().scale(PENETRATION_RECLIP_EPSILON));
    }

    /**
     * A negative hardness penalty counts as zero, and an incident velocity of 1.0E-6 or less gives
     * positive infinity. For example, toughness 10, hardness penalty 1 and velocity 4 give
     * (1+1)*10/4 = 5.
     */
    public static double durabilityPenalty(double toughness, double hardnessPenalty, double incidentVelocity) {
        if (incidentVelocity <= EPSILON) {
            return Double.POSITIVE_INFINITY;
        }
        return (Math.max(0.0, hardnessPenalty) + 1.0) * toughness / incidentVelocity;
    }

    /**
     * Mass ratio capped by penetrationVelocityRetained and floored by minimumVelocityRetained. For
     * example, mass 10 to 6 with cap 0.8 and floor 0.2 gives 0.6. A mass of 1.0E-6 or less returns
     * the floor.
     */
    public static double retainedAfterPenetration(
        double mass,
        double nextMass,
        MunitionPropertyComponents.ImpactProperties impact
    ) {
        Objects.requireNonNull(impact, "impact");
        if (mass <= EPSILON) {
            return impact.minimumVelocityRetained();
        }
        double massRatio = nextMass / mass;
        double capped = Math.min(massRatio, impact.penetrationVelocityRetained());
        return Math.max(impact.minimumVelocityRetained(), capped);
    }
}
