/*
 * Routes server-side impact and detonation events to CbcMunitionEffects, choosing the effect
 * velocity and the deflect flag for each event. Penetration and stop share one path that sends the
 * reversed incoming velocity with deflect off. Bounce reflects the velocity off the surface normal
 * and sends it with deflect on. Detonation goes straight to the explosion helper, and the class
 * holds no state.
 */
package com.brabefen.shaolib.munitions.projectile.effects;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.EffectProperties;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;

public final class CbcMunitionEffectPipeline {
    private CbcMunitionEffectPipeline() {
    }

    public static void playPenetration(ProjectileServerContext<?> context,
                                       EffectProperties effects,
                                       ShaolibBlockHitResult hit,
                                       BlockState blockState,
                                       BlockArmorPropertiesProvider armor,
                                       BlockPos blockPos,
                                       Vec3 incomingVelocity) {
        // Penetration and stop produce identical effects, since both hand the same arguments to
        // playDirectImpact.
        playDirectImpact(context, effects, hit, blockState, armor, blockPos, incomingVelocity);
    }

    public static void playStop(ProjectileServerContext<?> context,
                                EffectProperties effects,
                                ShaolibBlockHitResult hit,
                                BlockState blockState,
                                BlockArmorPropertiesProvider armor,
                                BlockPos blockPos,
                                Vec3 incomingVelocity) {
        playDirectImpact(context, effects, hit, blockState, armor, blockPos, incomingVelocity);
    }

    public static void playBounce(ProjectileServerContext<?> context,
                                  EffectProperties effects,
                                  ShaolibBlockHitResult hit,
                                  BlockState blockState,
                                  BlockArmorPropertiesProvider armor,
                                  BlockPos blockPos,
                                  Vec3 incomingVelocity,
                                  Vec3 normal) {
        // These checks fail before any velocity math runs; the other arguments are checked inside
        // playBlockHitEffects.
        Objects.requireNonNull(incomingVelocity, "incomingVelocity");
        Objects.requireNonNull(normal, "normal");
        // Reflect the incoming velocity off the surface normal for the deflection effect.
        Vec3 effectVelocity = incomingVelocity.subtract(normal.scale(normal.dot(incomingVelocity) * 1.7));
        // The 1.7 factor leaves the normal component short of a full mirror. For incoming
        // (0,-10,0) and normal (0,1,0), the dot product is -10, so (0,-17,0) is subtracted, giving
        // (0,7,0): 70% of the impact speed, bouncing back out. A normal that is not unit length
        // scales the subtracted part by its squared length.
        CbcMunitionEffects.playBlockHitEffects(context, effects, hit, blockState, armor, blockPos, true, effectVelocity);
    }

    public static void detonateShell(ProjectileServerContext<?> context,
                                     EffectProperties effects,
                                     Vec3 position) {
        // The pipeline takes effects before position, while the helper takes position before
        // effects.
        CbcMunitionEffects.detonateShell(context, position, effects);
    }

    private static void playDirectImpact(ProjectileServerContext<?> context,
                                         EffectProperties effects,
                                         ShaolibBlockHitResult hit,
                                         BlockState blockState,
                                         BlockArmorPropertiesProvider armor,
                                         BlockPos blockPos,
                                         Vec3 incomingVelocity) {
        Objects.requireNonNull(incomingVelocity, "incomingVelocity");
        // Reversing the velocity points the effect back out of the surface, toward where the shell
        // came from: (3,0,-4) becomes (-3,0,4). Deflect is false to mark a direct hit.
        CbcMunitionEffects.playBlockHitEffects(context, effects, hit, blockState, armor, blockPos, false, incomingVelocity.reverse());
    }
}
