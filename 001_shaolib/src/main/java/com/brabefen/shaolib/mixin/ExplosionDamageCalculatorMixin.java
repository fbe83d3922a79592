/*
 * Scales the explosion resistance computed for a block when that block belongs to a body, on
 * server levels only. The body is looked up by position. A context is then built carrying the
 * block, the fluid, the base resistance and any projectile trace. The multiplier comes from the
 * explosion's per-body cache when the explosion provides one, and otherwise from the modifier
 * services directly. The scaled value replaces the hook's return value.
 */
package com.brabefen.shaolib.mixin;

import com.brabefen.shaolib.api.block.BlockBodyResolverServices;
import com.brabefen.shaolib.api.explosion.BodyExplosionResistanceModifierContext;
import com.brabefen.shaolib.api.explosion.BodyExplosionResistanceModifierServices;
import com.brabefen.shaolib.api.explosion.BodyExplosionResistanceModifiers;
import com.brabefen.shaolib.api.explosion.TraceableExplosion;
import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Targets the base class only. EntityBasedExplosionDamageCalculator's override calls super, so
 * this hook already runs inside it; injecting there too would apply the multiplier twice.
 */
@Mixin(ExplosionDamageCalculator.class)
public abstract class ExplosionDamageCalculatorMixin {
    @Inject(
            method = "getBlockExplosionResistance",
            at = @At("RETURN"),
            cancellable = true
    )
    private void shaolib$applyBodyExplosionResistanceModifier(
            final Explosion explosion,
            final BlockGetter level,
            final BlockPos pos,
            final BlockState blockState,
            final FluidState fluidState,
            final CallbackInfoReturnable<Optional<Float>> cir
    ) {
        // An empty result is passed through unchanged, as is any call whose level is not a
        // ServerLevel, since the body lookup takes a server level.
        final Optional<Float> resistance = cir.getReturnValue();
        if (resistance.isEmpty() || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        final Optional<UUID> bodyId = BlockBodyResolverServices.bodyId(serverLevel, pos);
        if (bodyId.isEmpty()) {
            return;
        }

        final Optional<ProjectileTraceSnapshot> trace = explosion instanceof TraceableExplosion traceable
                ? traceable.shaolib$projectileTrace()
                : Optional.empty();
        // pos.immutable() keeps the context's position fixed even if the caller passed a mutable
        // position and goes on changing it.
        final BodyExplosionResistanceModifierContext context = new BodyExplosionResistanceModifierContext(
                serverLevel,
                explosion,
                bodyId.orElseThrow(),
                pos.immutable(),
                blockState,
                fluidState,
                resistance.orElseThrow(),
                trace
        );
        // Explosions that carry the per-body cache compute the multiplier once per body and reuse
        // it for that body's other blocks.
        final double multiplier = explosion instanceof BodyExplosionResistanceModifiers modifiers
                ? modifiers.shaolib$getOrComputeBodyExplosionResistanceMultiplier(context)
                : BodyExplosionResistanceModifierServices.multiplier(context);
        // A multiplier of exactly 1.0 leaves the original Optional in place rather than rebuilding
        // it.
        if (multiplier == 1.0d) {
            return;
        }

        // For example, a base resistance of 6.0 with a multiplier of 0.5 becomes 3.0.
        cir.setReturnValue(Optional.of(toResistanceFloat(resistance.orElseThrow() * multiplier)));
    }

    // Clamps to [0, Float.MAX_VALUE]; non-finite values map to Float.MAX_VALUE.
    private static float toResistanceFloat(final double resistance) {
        if (!Double.isFinite(resistance) || resistance >= Float.MAX_VALUE) {
            return Float.MAX_VALUE;
        }
        return (float) Math.max(0.0d, resistance);
    }
}
