/*
 * Context for a fuze's block-impact hook, carrying the server context, the fuze stack, the block
 * hit result and the munition's impact outcome, each of which must be non-null. state() forwards
 * to the server context, and impactPosition returns the block hit location, so a fuze can read
 * both what it struck and how the impact resolved.
 */
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionImpactOutcome;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public record FuzeImpactContext<S extends FuzedMunitionState>(
        ProjectileServerContext<S> server,
        ItemStack fuzeStack,
        ShaolibBlockHitResult hit,
        MunitionImpactOutcome outcome
) {
    public FuzeImpactContext {
        server = Objects.requireNonNull(server, "server");
        fuzeStack = Objects.requireNonNull(fuzeStack, "fuzeStack");
        hit = Objects.requireNonNull(hit, "hit");
        outcome = Objects.requireNonNull(outcome, "outcome");
    }

    @SuppressWarnings("unchecked")
    public S state() {
        return server.state();
    }

    public Vec3 impactPosition() {
        return hit.getLocation();
    }
}
