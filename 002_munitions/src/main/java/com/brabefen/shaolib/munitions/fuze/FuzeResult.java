/*
 * Outcome a fuze returns to say whether the projectile carries on, detonates or is discarded,
 * along with a reason string and an optional detonation point.
 */
package com.brabefen.shaolib.munitions.fuze;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.phys.Vec3;

public record FuzeResult(Action action, String discardReason, Optional<Vec3> detonationPosition) {
    /**
     * Shared instances for the pass and position-less detonate results, so those two factories
     * never allocate.
     */
    public static final FuzeResult PASS = new FuzeResult(Action.PASS, "fuze_pass", Optional.empty());
    public static final FuzeResult DETONATE = new FuzeResult(Action.DETONATE, "fuze_detonate", Optional.empty());

    public enum Action {
        PASS,
        DETONATE,
        DISCARD
    }

    public FuzeResult {
        action = Objects.requireNonNull(action, "action");
        discardReason = Objects.requireNonNull(discardReason, "discardReason");
        detonationPosition = Objects.requireNonNull(detonationPosition, "detonationPosition");
    }

    public static FuzeResult pass() {
        return PASS;
    }

    public static FuzeResult detonate() {
        return DETONATE;
    }

    public static FuzeResult detonateAt(Vec3 position) {
        return new FuzeResult(Action.DETONATE, "fuze_detonate", Optional.of(Objects.requireNonNull(position, "position")));
    }

    /**
     * The reason is not checked here, but the constructor rejects null.
     */
    public static FuzeResult discard(String reason) {
        return new FuzeResult(Action.DISCARD, reason, Optional.empty());
    }

    /**
     * Both detonate and discard end the projectile, so only pass leaves it alive.
     */
    public boolean consumesProjectile() {
        return action == Action.DETONATE || action == Action.DISCARD;
    }
}
