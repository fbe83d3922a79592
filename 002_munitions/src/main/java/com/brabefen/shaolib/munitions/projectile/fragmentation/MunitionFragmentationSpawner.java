/*
 * Spawns fragmentation pellets as new projectiles in a cone around the parent's direction of
 * travel. It builds a basis from the inherited velocity, then draws each pellet's speed, sideways
 * spread and position jitter from the level's random source. Each pellet is spawned with fuze data
 * set up under the given chunk-load policy and with transients inherited from the parent
 * projectile.
 */
package com.brabefen.shaolib.munitions.projectile.fragmentation;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileSpawnInitializer;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.FragmentationProperties;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class MunitionFragmentationSpawner {
    /**
     * This is a squared-length threshold; below it, forward is treated as vertical when building
     * the basis.
     */
    private static final double BASIS_EPSILON = 1.0e-6;

    private MunitionFragmentationSpawner() {
    }

    public static <S extends ProjectileServerState> void spawnConePellets(ProjectileServerContext<?> context,
                                                                          ProjectileType<S> pelletType,
                                                                          FragmentationProperties fragmentation,
                                                                          Vec3 position,
                                                                          Vec3 inheritedVelocity,
                                                                          ProjectileChunkLoadPolicy loadPolicy) {
        // A count of zero or less spawns nothing and consumes no random draws.
        if (fragmentation.projectileCount() <= 0) {
            return;
        }

        Vec3 forward = MunitionProjectileUtil.safeDirection(inheritedVelocity, MunitionProjectileUtil.FORWARD);
        // Crossing with world up gives a horizontal right vector, but straight up or down makes
        // the cross product near zero. In that case the x axis is used instead: forward (0,1,0)
        // with right (1,0,0) gives up (0,0,1).
        Vec3 right = forward.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < BASIS_EPSILON) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }
        Vec3 up = right.cross(forward).normalize();
        // The speed is floored at 1 so a slow or stopped parent still throws pellets out; an
        // inherited length of 0.2 becomes 1.0.
        double speed = Math.max(inheritedVelocity.length(), 1.0);
        RandomSource random = context.level().random;

        for (int i = 0; i < fragmentation.projectileCount(); i++) {
            // With a base of 0.5, a random term of 0.5 and a speed of 10, velocityScale falls in
            // [5,10). The sideways terms below use a difference of two uniform draws in (-1,1), so
            // with a spread of 0.2 and a scale of 10 each axis gets at most about ±2.
            double velocityScale = speed * (fragmentation.velocityScaleBase()
                    + fragmentation.velocityScaleRandom() * random.nextDouble());
            Vec3 velocity = forward.scale(velocityScale)
                    .add(right.scale((random.nextDouble() - random.nextDouble()) * velocityScale * fragmentation.spread()))
                    .add(up.scale((random.nextDouble() - random.nextDouble()) * velocityScale * fragmentation.spread()));
            Vec3 offset = new Vec3(
                    randomOffset(random, fragmentation.spawnOffset()),
                    randomOffset(random, fragmentation.spawnOffset()),
                    randomOffset(random, fragmentation.spawnOffset()));

            // Both initializers run on each pellet: fuze state first, then transients copied from
            // the parent projectile's id.
            ShaolibProjectiles.spawn(context.level(), pelletType,
                    position.add(offset),
                    velocity,
                    ProjectileSpawnInitializer.both(
                            pellet -> FuzedShellData.initialize(pellet, loadPolicy),
                            pellet -> pellet.inheritTransientsFrom(context.projectile().id())));
        }
    }

    /**
     * The difference of two uniform draws lies in (-scale, scale) and clusters near zero, so
     * offsets are most often small.
     */
    private static double randomOffset(RandomSource random, double scale) {
        return (random.nextDouble() - random.nextDouble()) * scale;
    }
}
