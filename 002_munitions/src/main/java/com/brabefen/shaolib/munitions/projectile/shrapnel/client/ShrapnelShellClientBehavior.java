/*
 * Renders shrapnel shells on the client as block models, answering the flight, embedding, trail
 * and visibility questions from the fuzed shell data synced onto the projectile. The context and
 * the client-side munition state passed to each override are never read. The default constructor
 * pairs the shrapnel property type with a spec built from the Create Big Cannons shrapnel shell
 * id.
 */
package com.brabefen.shaolib.munitions.projectile.shrapnel.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelShellProperties;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class ShrapnelShellClientBehavior
        extends CbcShellBlockModelProjectileClientBehavior<ShrapnelShellProperties> {

    private static final ResourceLocation CBC_SHRAPNEL_SHELL = ResourceLocation.fromNamespaceAndPath(
                    "createbigcannons",
                    "shrapnel_shell"
            );
    public static final CbcShellClientSpec<ShrapnelShellProperties> DEFAULT_CLIENT_SPEC = CbcShellClientSpec.cbc(
            CBC_SHRAPNEL_SHELL
    );

    public ShrapnelShellClientBehavior() {
        this(ShrapnelShellProperties.TYPE, DEFAULT_CLIENT_SPEC);
    }

    public ShrapnelShellClientBehavior(
            MunitionPropertyType<ShrapnelShellProperties> propertyType,
            CbcShellClientSpec<ShrapnelShellProperties> clientSpec
    ) {
        super(propertyType, clientSpec);
    }

    @Override
    protected boolean isFlying(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state
    ) {
        // Flight depends only on the synced fuze state code, and FuzedShellData.isFlyingState
        // decides which codes count as flying.
        return FuzedShellData.isFlyingState(projectile.get(FuzedShellData.STATE));
    }

    @Override
    protected boolean isEmbedded(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state
    ) {
        // Either source is enough: the synced state code equal to STATE_EMBEDDED, or the
        // projectile instance reporting itself embedded.
        return projectile.get(FuzedShellData.STATE).intValue() == FuzedShellData.STATE_EMBEDDED || projectile.isEmbedded();
    }

    @Override
    protected Vec3 trailVelocity(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state
    ) {
        // The trail uses the synced TRAIL_VELOCITY value as stored, with no scaling or fallback
        // applied here.
        return projectile.get(FuzedShellData.TRAIL_VELOCITY);
    }

    @Override
    protected boolean shouldRenderBlock(
            ClientProjectileRenderContext context,
            ProjectileInstance projectile,
            MunitionClientState state
    ) {
        // The block model is drawn in every state except detonated, so it stops rendering once the
        // synced state reaches STATE_DETONATED.
        return projectile.get(FuzedShellData.STATE).intValue() != FuzedShellData.STATE_DETONATED;
    }


}
