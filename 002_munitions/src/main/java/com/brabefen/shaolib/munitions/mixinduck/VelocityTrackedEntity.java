/*
 * Gives access to the displacement recorded by the entity's most recent move.
 */
package com.brabefen.shaolib.munitions.mixinduck;

import net.minecraft.world.phys.Vec3;

public interface VelocityTrackedEntity
{
    Vec3 shaolib_munitions$lastMoveVelocity();
}
