/*
 * Detonates a flak autocannon shell by running the inherited detonation effects and then
 * scattering pellet projectiles in a cone from the burst point. The pellet type is fixed at
 * construction. Fragmentation settings come from the properties passed in at each detonation. The
 * chunk-load policy for the pellets is read back from the shell's own fuzed-shell data, so pellets
 * follow the same loading rule as the shell that spawned them.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon.flak;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.munitions.config.properties.FlakAutocannonProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.autocannon.AbstractAutocannonProjectileBehavior;
import com.brabefen.shaolib.munitions.projectile.fragmentation.MunitionFragmentationSpawner;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class FlakAutocannonBehavior
        extends AbstractAutocannonProjectileBehavior<FlakAutocannonState, FlakAutocannonProperties> {
    /**
     * Projectile type spawned as fragments; the constructor rejects null, so it is never null
     * here.
     */
    private final ProjectileType<? extends ProjectileServerState> pelletType;

    /**
     * Default wiring pairs the stock flak property type with shrapnel pellets.
     */
    public FlakAutocannonBehavior() {
        this(FlakAutocannonProperties.TYPE, MunitionsProjectiles.SHRAPNEL_PELLET);
    }

    public FlakAutocannonBehavior(
            MunitionPropertyType<FlakAutocannonProperties> propertyType,
            ProjectileType<? extends ProjectileServerState> pelletType
    ) {
        super(propertyType);
        this.pelletType = Objects.requireNonNull(pelletType, "pelletType");
    }

    /**
     * Effects run before the pellets are spawned, and the method returns true after both have run.
     */
    @Override
    protected boolean detonatePayload(
            ProjectileServerContext<FlakAutocannonState> context,
            FlakAutocannonProperties properties,
            Vec3 position,
            Vec3 detonationVelocity
    ) {
        detonateEffects(context, properties, position);
        spawnPellets(context, properties, position, detonationVelocity);
        return true;
    }

    private void spawnPellets(
            ProjectileServerContext<FlakAutocannonState> context,
            FlakAutocannonProperties properties,
            Vec3 position,
            Vec3 inheritedVelocity
    ) {
        MunitionPropertyComponents.FragmentationProperties fragmentation = properties.fragmentation();
        // A count of zero or less turns fragments off entirely and leaves only the effects from
        // detonateEffects.
        if (fragmentation.projectileCount() <= 0) return;
        MunitionFragmentationSpawner.spawnConePellets(
                context,
                pelletType,
                fragmentation,
                position,
                inheritedVelocity,
                loadPolicy(context.projectile())
        );
    }

    /**
     * Maps the stored ordinal back to the enum. Any value outside 0 to values().length - 1, for
     * example -1 or values().length itself, falls back to IF_ALREADY_LOADED instead of throwing.
     */
    private static ProjectileChunkLoadPolicy loadPolicy(ProjectileInstance projectile) {
        int ordinal = projectile.get(FuzedShellData.LOAD_POLICY);
        ProjectileChunkLoadPolicy[] values = ProjectileChunkLoadPolicy.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ProjectileChunkLoadPolicy.IF_ALREADY_LOADED;
    }
}
