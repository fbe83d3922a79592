/*
 * Runs the server side of a grapeshot bag, which moves one step and then breaks into a cone of
 * pellets. On spawn it stores the launch velocity as the detonation velocity in GrapeshotBagState.
 * On a server tick it integrates one motion step and adds the pre-step speed to the distance
 * travelled. It then records the new velocity and passes position, velocity, fragmentation
 * settings and a chunk-load policy to MunitionFragmentationSpawner. Last, it marks the projectile
 * detonated and discards it.
 */
package com.brabefen.shaolib.munitions.projectile.grape;

import com.brabefen.shaolib.api.projectile.ProjectileBehavior;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.munitions.config.properties.GrapeshotBagProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.fragmentation.MunitionFragmentationSpawner;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class GrapeshotBagBehavior implements ProjectileBehavior<GrapeshotBagState> {

    /**
     * Looks up GrapeshotBagProperties for a given projectile, and is queried again on each tick
     * rather than cached.
     */
    private final MunitionPropertyResolver<GrapeshotBagProperties> propertyResolver;
    /**
     * Projectile type spawned for each pellet of the burst.
     */
    private final ProjectileType<? extends ProjectileServerState> pelletType;

    /**
     * Uses the default bag property type and the grapeshot pellet type held in
     * MunitionsProjectiles.
     */
    public GrapeshotBagBehavior() {
        this(GrapeshotBagProperties.TYPE, MunitionsProjectiles.GRAPESHOT_PELLET);
    }

    public GrapeshotBagBehavior(
            MunitionPropertyType<GrapeshotBagProperties> propertyType,
            ProjectileType<? extends ProjectileServerState> pelletType
    ) {
        // Wraps the property type in its configured resolver.
        this(MunitionPropertyResolver.configured(propertyType), pelletType);
    }

    public GrapeshotBagBehavior(
            MunitionPropertyResolver<GrapeshotBagProperties> propertyResolver,
            ProjectileType<? extends ProjectileServerState> pelletType
    ) {
        // Null dependencies throw NullPointerException here, so the failure shows at construction
        // rather than on the first tick.
        this.propertyResolver = Objects.requireNonNull(propertyResolver, "propertyResolver");
        this.pelletType = Objects.requireNonNull(pelletType, "pelletType");
    }

    @Override
    public void onSpawn(ProjectileServerContext<GrapeshotBagState> context) {
        // Seeds the detonation velocity so the state holds the launch value until the first tick
        // overwrites it.
        context.state().setDetonationVelocity(context.projectile().velocity());
    }

    // Bursts on the first server tick: scatter pellets from where the bag is, then discard the bag.
    @Override
    public void tickServer(ProjectileServerContext<GrapeshotBagState> context) {
        ProjectileInstance projectile = context.projectile();
        GrapeshotBagProperties properties = properties(context);
        // Read before integrateMotion, so the trail and the travelled distance use the velocity of
        // the step being taken.
        Vec3 previousVelocity = projectile.velocity();
        // The step is not swept for hits, so the pellets start before it and sweep it themselves.
        Vec3 burstPosition = projectile.position();
        // The trail gets the pre-step velocity before the step runs.
        projectile.set(FuzedShellData.TRAIL_VELOCITY, previousVelocity);
        context.steps().integrateMotion(1.0D);

        Vec3 detonationVelocity = projectile.velocity();
        // Adds the length of the pre-step velocity: for example, a velocity of (3, 4, 0) adds 5.
        context.state().addTravelled(previousVelocity.length());
        context.state().setDetonationVelocity(detonationVelocity);

        // Pellets take the post-step velocity, not the launch velocity.
        MunitionFragmentationSpawner.spawnConePellets(
                context,
                pelletType,
                properties.fragmentation(),
                burstPosition,
                detonationVelocity,
                loadPolicy(projectile)
        );

        // After the pellets are spawned, the bag is marked detonated, given the grapeshot colour
        // and has its trail cleared before removal.
        projectile.set(FuzedShellData.STATE, FuzedShellData.STATE_DETONATED);
        projectile.set(FuzedShellData.COLOR, FuzedShellData.COLOR_GRAPESHOT);
        projectile.set(FuzedShellData.TRAIL_VELOCITY, Vec3.ZERO);
        // The bag is removed in the same tick it bursts, and the string is the reason given to the
        // runtime.
        context.runtime().discard("grapeshot_burst");
    }

    private static ProjectileChunkLoadPolicy loadPolicy(ProjectileInstance projectile) {
        // The load policy is kept in the projectile data as an enum ordinal.
        int ordinal = projectile.get(FuzedShellData.LOAD_POLICY);
        ProjectileChunkLoadPolicy[] values = ProjectileChunkLoadPolicy.values();
        // Out-of-range ordinals, such as -1 or a value equal to the number of policies, fall back
        // to IF_ALREADY_LOADED instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ProjectileChunkLoadPolicy.IF_ALREADY_LOADED;
    }

    private GrapeshotBagProperties properties(ProjectileServerContext<GrapeshotBagState> context) {
        return propertyResolver.resolve(context.projectile());
    }
}
