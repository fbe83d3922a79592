/*
 * Client-side rendering rules for the armor-piercing shell. It is drawn through the shared
 * block-model shell base, using a spec built from the createbigcannons "ap_shell" resource. Each
 * hook reads synced fuzed-shell data from the projectile instance and never uses the client state
 * argument. As a result, flight, embedding, trail and visibility follow whatever the server last
 * wrote.
 */
package com.brabefen.shaolib.munitions.projectile.ap.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class APShellClientBehavior extends CbcShellBlockModelProjectileClientBehavior<APShellProperties> {
    /**
     * Resource id in the createbigcannons namespace that the default client spec is built from.
     */
    private static final ResourceLocation CBC_AP_SHELL = ResourceLocation.fromNamespaceAndPath("createbigcannons", "ap_shell");

    public static final CbcShellClientSpec<APShellProperties> DEFAULT_CLIENT_SPEC =
        CbcShellClientSpec.cbc(CBC_AP_SHELL);

    public APShellClientBehavior() {
        this(APShellProperties.TYPE, DEFAULT_CLIENT_SPEC);
    }

    public APShellClientBehavior(
        MunitionPropertyType<APShellProperties> propertyType,
        CbcShellClientSpec<APShellProperties> clientSpec
    ) {
        super(propertyType, clientSpec);
    }

    @Override
    protected boolean isFlying(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // Flight is judged only from the synced STATE value, passed through the shared
        // flying-state check.
        return FuzedShellData.isFlyingState(projectile.get(FuzedShellData.STATE));
    }

    @Override
    protected boolean isEmbedded(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // Either source is enough for embedding: a synced STATE of embedded, or the instance
        // itself reporting embedded.
        return projectile.get(FuzedShellData.STATE) == FuzedShellData.STATE_EMBEDDED || projectile.isEmbedded();
    }

    @Override
    protected Vec3 trailVelocity(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // The trail follows the synced trail velocity rather than any motion the client works out
        // itself.
        return projectile.get(FuzedShellData.TRAIL_VELOCITY);
    }

    @Override
    protected boolean shouldRenderBlock(
        ClientProjectileRenderContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
        // The block model is drawn in every state except detonated, so grounded, armed and
        // embedded shells stay visible.
        return projectile.get(FuzedShellData.STATE) != FuzedShellData.STATE_DETONATED;
    }
}
