/*
 * Bundles everything a behavior hook receives for one projectile on the server: the level, the
 * instance, its typed state, the motion model, and the runtime, world, chunk and step services.
 * ProjectileBehavior's default tick reaches motion integration through steps().
 */
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkServices;
import com.brabefen.shaolib.api.projectile.motion.ProjectileMotionModel;
import com.brabefen.shaolib.api.projectile.service.ProjectileRuntimeServices;
import com.brabefen.shaolib.api.projectile.service.ProjectileStepServices;
import com.brabefen.shaolib.api.projectile.service.ProjectileWorldServices;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

public record ProjectileServerContext<S extends ProjectileServerState>(
        ServerLevel level,
        ProjectileInstance projectile,
        S state,
        ProjectileMotionModel motionModel,
        ProjectileRuntimeServices runtime,
        ProjectileWorldServices world,
        ProjectileChunkServices chunks,
        ProjectileStepServices steps
) {

    /**
     * Fails fast with a NullPointerException naming the missing component, so hooks can use every
     * accessor without null checks.
     */
    public ProjectileServerContext {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(projectile, "projectile");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(motionModel, "motionModel");
        Objects.requireNonNull(runtime, "runtime");
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(chunks, "chunks");
        Objects.requireNonNull(steps, "steps");
    }
}
