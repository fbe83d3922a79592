/*
 * Static helpers for CBC-style shell visuals: a flyby sound description, trail smoke spread along
 * the last tick's path, and looking up a CBC projectile block that is rotated to face south. The
 * sound and smoke helpers return or emit nothing when the matching effect flag is off, and the
 * block lookup returns the caller's fallback when the id is not registered.
 */
package com.brabefen.shaolib.munitions.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.effects.particles.smoke.TrailSmokeParticleData;
import rbasamoyai.createbigcannons.index.CBCSoundEvents;

public final class CbcMunitionClientEffects {

    private CbcMunitionClientEffects() {
    }

    /**
     * Returns empty when flyby sound is disabled; otherwise it builds a fixed CBC shell-flying
     * sound in the NEUTRAL source with constant parameters, which do not depend on the projectile.
     */
    public static Optional<MunitionFlyingSound> shellFlyingSound(MunitionPropertyComponents.EffectProperties effects) {
        Objects.requireNonNull(effects, "effects");
        if (!effects.flybySound()) {
            return Optional.empty();
        }
        return Optional.of(new MunitionFlyingSound(
            CBCSoundEvents.SHELL_FLYING.getMainEvent(),
            SoundSource.NEUTRAL,
            200.0D,
            1.0F,
            0.95F,
            0.3F
        ));
    }

    public static void emitTrailSmoke(
        ClientProjectileContext context,
        ProjectileInstance projectile,
        MunitionPropertyComponents.EffectProperties effects
    ) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(projectile, "projectile");
        Objects.requireNonNull(effects, "effects");
        if (!effects.trailSmoke()) {
            return;
        }

        // Ten particles are sampled at t = 0, 0.1 … 0.9 between the previous and current
        // positions, so the current position itself is never reached. A move from x=0 to x=1
        // places smoke at x=0, 0.1 … 0.9.
        TrailSmokeParticleData data = new TrailSmokeParticleData(100);
        Vec3 previous = projectile.previousPosition();
        Vec3 current = projectile.position();
        for (int i = 0; i < 10; i++) {
            double t = i * 0.1D;
            double x = Mth.lerp(t, previous.x, current.x);
            double y = Mth.lerp(t, previous.y, current.y);
            double z = Mth.lerp(t, previous.z, current.z);
            // Each particle gets a small random velocity per axis in [-0.002, 0.002), so the trail
            // drifts slightly instead of forming a rigid line.
            double sx = context.level().random.nextDouble() * 0.004D - 0.002D;
            double sy = context.level().random.nextDouble() * 0.004D - 0.002D;
            double sz = context.level().random.nextDouble() * 0.004D - 0.002D;
            // The cast goes through Object so the compiler accepts it; at runtime it needs the
            // particle data to actually be a ParticleOptions.
            context.level().addAlwaysVisibleParticle((ParticleOptions) (Object) data, true, x, y, z, sx, sy, sz);
        }
    }

    /**
     * A registered id yields that block's default state turned to face south; an unregistered id
     * yields the fallback exactly as given, without the south rotation.
     */
    public static BlockState cbcProjectileBlock(ResourceLocation id, BlockState fallback) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(fallback, "fallback");
        return BuiltInRegistries.BLOCK.getOptional(id)
            .map(Block::defaultBlockState)
            .map(CbcMunitionClientEffects::faceSouth)
            .orElse(fallback);
    }

    /**
     * States without the FACING property, such as the TNT or iron-block fallbacks, come back
     * unchanged.
     */
    public static BlockState faceSouth(BlockState state) {
        Objects.requireNonNull(state, "state");
        return state.hasProperty(BlockStateProperties.FACING)
            ? state.setValue(BlockStateProperties.FACING, Direction.SOUTH)
            : state;
    }
}
