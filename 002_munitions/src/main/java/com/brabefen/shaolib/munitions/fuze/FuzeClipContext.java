/*
 * Immutable bundle handed to a fuze's onClip hook. It holds the server context, the fuze stack,
 * and the start and end of the segment the projectile moves through this step. A null in any field
 * is rejected, and state() forwards to the server context.
 */
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public record FuzeClipContext<S extends FuzedMunitionState>(
        ProjectileServerContext<S> server,
        ItemStack fuzeStack,
        Vec3 start,
        Vec3 end
) {
    public FuzeClipContext {
        server = Objects.requireNonNull(server, "server");
        fuzeStack = Objects.requireNonNull(fuzeStack, "fuzeStack");
        start = Objects.requireNonNull(start, "start");
        end = Objects.requireNonNull(end, "end");
    }

    @SuppressWarnings("unchecked")
    public S state() {
        return server.state();
    }
}
