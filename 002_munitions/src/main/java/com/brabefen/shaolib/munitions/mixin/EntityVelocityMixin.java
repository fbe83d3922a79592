/*
 * Measures how far an entity actually moved during each call to move and exposes it as a velocity
 * through VelocityTrackedEntity. The HEAD hook stores the start position, and the RETURN hook
 * subtracts it from the final position. Negligible moves keep the previous value, unless a real
 * move was already recorded in the same tick, in which case they reset it to zero. The getter
 * hides values from before the previous tick.
 */
package com.brabefen.shaolib.munitions.mixin;

import com.brabefen.shaolib.munitions.mixinduck.VelocityTrackedEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityVelocityMixin implements VelocityTrackedEntity
{
    @Unique
    private static final double SHAOLIB_MUNITIONS_MIN_MOVE_SQR = 1.0E-10;

    @Unique
    private Vec3 shaolib_munitions$moveStart = Vec3.ZERO;

    @Unique
    private Vec3 shaolib_munitions$lastMoveVelocity = Vec3.ZERO;

    /**
     * MIN_VALUE never satisfies the getter's tick check, so the velocity reads as zero until a
     * real move is recorded.
     */
    @Unique
    private int shaolib_munitions$lastMoveTick = Integer.MIN_VALUE;

    @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"))
    private void shaolib_munitions$captureMoveStart(MoverType movementType, Vec3 movement, CallbackInfo ci)
    {
        shaolib_munitions$moveStart = ((Entity)(Object)this).position();
    }

    @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("RETURN"))
    private void shaolib_munitions$captureMoveEnd(MoverType movementType, Vec3 movement, CallbackInfo ci)
    {
        Entity entity = (Entity)(Object)this;
        Vec3 velocity = entity.position().subtract(shaolib_munitions$moveStart);
        if (velocity.lengthSqr() <= SHAOLIB_MUNITIONS_MIN_MOVE_SQR)
        {
            // A real move followed by a negligible one in the same tick zeros the velocity, so an
            // entity stopped later in that tick reports no motion.
            if (shaolib_munitions$lastMoveTick == entity.tickCount)
            {
                shaolib_munitions$lastMoveVelocity = Vec3.ZERO;
            }
            return;
        }
        // With several real moves in one tick, the last one wins; this is the displacement of a
        // single move call, not a per-tick sum.
        shaolib_munitions$lastMoveVelocity = velocity;
        shaolib_munitions$lastMoveTick = entity.tickCount;
    }

    // Velocities recorded more than one tick ago are treated as stale.
    @Override
    public Vec3 shaolib_munitions$lastMoveVelocity()
    {
        Entity entity = (Entity)(Object)this;
        // A velocity recorded at tick 10 is returned at ticks 10 and 11 and reads as zero from
        // tick 12 on.
        return shaolib_munitions$lastMoveTick >= entity.tickCount - 1 ? shaolib_munitions$lastMoveVelocity : Vec3.ZERO;
    }
}
