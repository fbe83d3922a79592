/*
 * Context for a fuze's entity-impact hook, pairing the server context and fuze stack with the
 * entity hit result; all three must be non-null. state() forwards to the server context, and
 * impactPosition gives the hit's world location.
 */
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.entity.ShaolibEntityHitResult;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public record FuzeEntityImpactContext<S extends FuzedMunitionState>(
        ProjectileServerContext<S> server,
        ItemStack fuzeStack,
        ShaolibEntityHitResult hit
) {
    public FuzeEntityImpactContext {
        server = Objects.requireNonNull(server, "server");
        fuzeStack = Objects.requireNonNull(fuzeStack, "fuzeStack");
        hit = Objects.requireNonNull(hit, "hit");
    }

    @SuppressWarnings("unchecked")
    public S state() {
        return server.state();
    }

    public Vec3 impactPosition() {
        return hit.worldLocation();
    }
}
