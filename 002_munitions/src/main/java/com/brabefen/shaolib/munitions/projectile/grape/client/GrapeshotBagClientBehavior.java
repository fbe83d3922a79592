/*
 * Client-side rendering rules for a grapeshot bag projectile, built on the shell block-model
 * renderer and pointed by default at the createbigcannons bag_of_grapeshot model. Each overridden
 * hook answers from synced FuzedShellData fields on the projectile rather than from the
 * MunitionClientState it is handed, so what the client draws follows the server's fuze state.
 */
package com.brabefen.shaolib.munitions.projectile.grape.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.GrapeshotBagProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class GrapeshotBagClientBehavior extends CbcShellBlockModelProjectileClientBehavior<GrapeshotBagProperties> {
    /**
     * Used only to build DEFAULT_CLIENT_SPEC below.
     */
    private static final ResourceLocation CBC_BAG_OF_GRAPESHOT =
            ResourceLocation.fromNamespaceAndPath("createbigcannons", "bag_of_grapeshot");
    /**
     * Public so that other registrations can reuse the stock grapeshot bag model spec.
     */
    public static final CbcShellClientSpec<GrapeshotBagProperties> DEFAULT_CLIENT_SPEC =
            CbcShellClientSpec.cbc(CBC_BAG_OF_GRAPESHOT);

    /**
     * Uses the stock grapeshot property type together with the default model spec.
     */
    public GrapeshotBagClientBehavior() {
        this(GrapeshotBagProperties.TYPE, DEFAULT_CLIENT_SPEC);
    }

    /**
     * Lets a caller pair another property type or model spec with the same hook logic.
     */
    public GrapeshotBagClientBehavior(
            MunitionPropertyType<GrapeshotBagProperties> propertyType,
            CbcShellClientSpec<GrapeshotBagProperties> clientSpec
    ) {
        super(propertyType, clientSpec);
    }

    @Override
    protected boolean isFlying(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state
    ) {
        // Flying is decided only by the synced fuze STATE field, so client-side prediction in
        // MunitionClientState cannot override it.
        return FuzedShellData.isFlyingState(projectile.get(FuzedShellData.STATE));
    }

    @Override
    protected boolean isEmbedded(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state
    ) {
        // The bag is never reported as embedded, whatever state the projectile is in.
        return false;
    }

    @Override
    protected Vec3 trailVelocity(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state
    ) {
        // The trail follows the server-written TRAIL_VELOCITY value instead of a velocity computed
        // on the client.
        return projectile.get(FuzedShellData.TRAIL_VELOCITY);
    }

    @Override
    protected boolean shouldRenderBlock(
            ClientProjectileRenderContext context,
            ProjectileInstance projectile,
            MunitionClientState state
    ) {
        // The block model is hidden only once STATE equals STATE_DETONATED; every other state,
        // flying included, keeps it drawn.
        return projectile.get(FuzedShellData.STATE) != FuzedShellData.STATE_DETONATED;
    }
}
