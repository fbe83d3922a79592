/*
 * Immutable record of one motion step: start and end positions, the velocity before the step, and
 * the block raycast result for that segment. The three predicates compare the result's type
 * against HIT, UNCERTAIN and MISS respectively.
 */
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public record ProjectileSweepResult(
        Vec3 start,
        Vec3 end,
        Vec3 velocityBeforeSweep,
        ShaolibBlockHitResult result
) {
    public ProjectileSweepResult {
        start = Objects.requireNonNull(start, "start");
        end = Objects.requireNonNull(end, "end");
        velocityBeforeSweep = Objects.requireNonNull(velocityBeforeSweep, "velocityBeforeSweep");
        result = Objects.requireNonNull(result, "result");
    }

    public boolean hit() {
        return this.result.shaolibType() == ShaolibHitResultType.HIT;
    }

    public boolean uncertain() {
        return this.result.shaolibType() == ShaolibHitResultType.UNCERTAIN;
    }

    public boolean missed() {
        return this.result.shaolibType() == ShaolibHitResultType.MISS;
    }

    /**
     * Straight-line length of the swept segment, not the distance to the hit point. Example: from
     * (0,0,0) to (3,4,0) gives 5.0.
     */
    public double distance() {
        return this.start.distanceTo(this.end);
    }
}
