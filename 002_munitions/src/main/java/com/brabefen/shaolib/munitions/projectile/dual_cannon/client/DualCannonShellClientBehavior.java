/*
 * Adapts the shared block-model shell rendering to dual cannon shells by reading the fuze state,
 * embedded flag and trail velocity that are stored on the projectile under FuzedShellData keys.
 * The parent class calls these hooks to choose flight or embedded visuals, the trail velocity, and
 * whether the shell block is drawn.
 */
package com.brabefen.shaolib.munitions.projectile.dual_cannon.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.CbcLikeMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class DualCannonShellClientBehavior<P extends CbcLikeMunitionProperties & DualCannonMunitionProperties>
        extends CbcShellBlockModelProjectileClientBehavior<P> {

    public DualCannonShellClientBehavior(MunitionPropertyType<P> propertyType, ResourceLocation projectileBlockId) {
        // The projectile block id is wrapped by CbcShellClientSpec.cbc into the spec the parent
        // renders from, and propertyType is passed through unchanged.
        super(propertyType, CbcShellClientSpec.cbc(projectileBlockId));
    }

    @Override
    protected boolean isFlying(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        return FuzedShellData.isFlyingState(projectile.<Integer>get(FuzedShellData.STATE));
    }

    @Override
    protected boolean isEmbedded(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // Either source is enough: a shell counts as embedded when its fuze state says so or when
        // the projectile itself reports being embedded.
        return projectile.<Integer>get(FuzedShellData.STATE) == FuzedShellData.STATE_EMBEDDED
                || projectile.isEmbedded();
    }

    @Override
    protected Vec3 trailVelocity(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // The trail velocity comes only from the stored TRAIL_VELOCITY value; the context and
        // client state parameters are not used.
        return projectile.get(FuzedShellData.TRAIL_VELOCITY);
    }

    @Override
    protected boolean shouldRenderBlock(ClientProjectileRenderContext context, ProjectileInstance projectile, MunitionClientState state) {
        // Only the detonated state hides the block, so flying and embedded shells both stay
        // visible.
        return projectile.<Integer>get(FuzedShellData.STATE) != FuzedShellData.STATE_DETONATED;
    }
}
