/*
 * Fuzed shell behavior that, when the shell detonates, runs the configured effects at the burst
 * point and then scatters a cone of pellet projectiles. The pellets start from the shell's
 * detonation velocity. The pellet type is fixed per behavior instance; the no-argument constructor
 * uses the shared shrapnel pellet type. How spawned pellets treat chunk loading comes from an
 * ordinal stored in the shell projectile's data.
 */
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelShellProperties;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.effects.CbcMunitionEffectPipeline;
import com.brabefen.shaolib.munitions.projectile.fragmentation.MunitionFragmentationSpawner;
import com.brabefen.shaolib.munitions.projectile.shell.AbstractFuzedShellBehavior;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class ShrapnelShellBehavior extends AbstractFuzedShellBehavior<ShrapnelShellState, ShrapnelShellProperties> {
    /**
     * Typed to any server state, so a shell can scatter pellets other than shrapnel pellets.
     */
    private final ProjectileType<? extends ProjectileServerState> pelletType;

    public ShrapnelShellBehavior() {
        this(ShrapnelShellProperties.TYPE, MunitionsProjectiles.SHRAPNEL_PELLET);
    }

    public ShrapnelShellBehavior(
        MunitionPropertyType<ShrapnelShellProperties> propertyType,
        ProjectileType<? extends ProjectileServerState> pelletType
    ) {
        super(propertyType);
        this.pelletType = Objects.requireNonNull(pelletType, "pelletType");
    }

    @Override
    protected boolean detonatePayload(
        ProjectileServerContext<ShrapnelShellState> context,
        ShrapnelShellProperties properties,
        Vec3 position,
        Vec3 detonationVelocity
    ) {
        // Effects run before pellets spawn, at the same position.
        CbcMunitionEffectPipeline.detonateShell(context, properties.effects(), position);
        spawnPellets(context, properties, position, detonationVelocity);
        // Reports success whether or not any pellets were spawned.
        return true;
    }

    private void spawnPellets(
        ProjectileServerContext<ShrapnelShellState> context,
        ShrapnelShellProperties properties,
        Vec3 position,
        Vec3 inheritedVelocity
    ) {
        MunitionPropertyComponents.FragmentationProperties fragmentation = properties.fragmentation();
        // A count of zero or less skips the spawner entirely, so the shell gives only its effects.
        if (fragmentation.projectileCount() <= 0) {
            return;
        }
        MunitionFragmentationSpawner.spawnConePellets(
            context,
            pelletType,
            fragmentation,
            position,
            inheritedVelocity,
            loadPolicy(context.projectile())
        );
    }

    // The policy is stored as an ordinal; out-of-range values fall back to IF_ALREADY_LOADED.
    private static ProjectileChunkLoadPolicy loadPolicy(ProjectileInstance projectile) {
        int ordinal = projectile.get(FuzedShellData.LOAD_POLICY);
        ProjectileChunkLoadPolicy[] values = ProjectileChunkLoadPolicy.values();
        // If the enum had three constants, ordinal 2 would pick the third, while 3 or -1 would
        // fall back.
        return ordinal >= 0 && ordinal < values.length
            ? values[ordinal]
            : ProjectileChunkLoadPolicy.IF_ALREADY_LOADED;
    }
}
