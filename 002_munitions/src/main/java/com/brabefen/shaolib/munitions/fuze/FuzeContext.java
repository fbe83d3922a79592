/*
 * Per-call context for fuze install and tick hooks, wrapping a server-side projectile context and
 * the installed fuze stack, neither of which may be null. Its accessors forward to the server
 * context, so a fuze can read the level, the projectile and its typed state, and ask the runtime
 * to discard the projectile or sync its motion.
 */
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public record FuzeContext<S extends FuzedMunitionState>(ProjectileServerContext<S> server, ItemStack fuzeStack) {
    public FuzeContext {
        server = Objects.requireNonNull(server, "server");
        fuzeStack = Objects.requireNonNull(fuzeStack, "fuzeStack");
    }

    public ServerLevel level() {
        return server.level();
    }

    public ProjectileInstance projectile() {
        return server.projectile();
    }

    @SuppressWarnings("unchecked")
    public S state() {
        return server.state();
    }

    public void discard(String reason) {
        server.runtime().discard(reason);
    }

    public void requestMotionSync() {
        server.runtime().requestMotionSync();
    }
}
