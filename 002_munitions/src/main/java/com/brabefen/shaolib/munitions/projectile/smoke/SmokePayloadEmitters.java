/*
 * Holds the stock smoke emitter, which sets off a smoke explosion at the detonation point and then
 * spawns a Create Big Cannons smoke emitter entity timed and sized from the shell properties. Only
 * cbcDefault is public, so callers receive it as a SmokePayloadEmitter value.
 */
package com.brabefen.shaolib.munitions.projectile.smoke;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.munitions.big_cannon.smoke_shell.SmokeEmitterEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.smoke_shell.SmokeExplosion;

public final class SmokePayloadEmitters {
    /**
     * A single shared instance, so every cbcDefault call returns the same emitter object.
     */
    private static final SmokePayloadEmitter CBC_DEFAULT = SmokePayloadEmitters::emitCbcSmoke;

    private SmokePayloadEmitters() {
    }

    public static SmokePayloadEmitter cbcDefault() {
        return CBC_DEFAULT;
    }

    private static boolean emitCbcSmoke(
            ProjectileServerContext<SmokeShellState> context,
            SmokeShellProperties properties,
            Vec3 position,
            Vec3 detonationVelocity
    ) {
        ServerLevel level = context.level();
        // No source entity is given, and with BlockInteraction.KEEP the explosion leaves blocks in
        // place; it is then passed to the library's custom explosion handler.
        SmokeExplosion explosion = new SmokeExplosion(
                level,
                null,
                position.x,
                position.y,
                position.z,
                0.0F,
                2.0F,
                Explosion.BlockInteraction.KEEP
        );
        CreateBigCannons.handleCustomExplosion(level, explosion);

        // Entity creation can return null, and then only the explosion takes place; otherwise the
        // entity is positioned and configured before addFreshEntity adds it to the level.
        SmokeEmitterEntity smoke = CBCEntityTypes.SMOKE_EMITTER.create(level);
        if (smoke != null) {
            smoke.setPos(position.x, position.y, position.z);
            smoke.setDuration(properties.smokeDurationTicks());
            smoke.setSize(properties.smokeScale());
            level.addFreshEntity(smoke);
        }
        // Success is reported on both branches, including when no emitter entity was created.
        return true;
    }
}
