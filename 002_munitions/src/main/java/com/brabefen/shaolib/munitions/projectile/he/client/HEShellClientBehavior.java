/*
 * Supplies the client-side render decisions for a high-explosive shell drawn as a Create Big
 * Cannons block model. Each overridden hook reads values stored on the projectile instance under
 * FuzedShellData keys rather than the context or client state passed in. The fuze state decides
 * whether the shell counts as flying, embedded or still shows its block. The trail velocity is
 * read from a stored value instead of being computed here.
 */
package com.brabefen.shaolib.munitions.projectile.he.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.HEShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class HEShellClientBehavior extends CbcShellBlockModelProjectileClientBehavior<HEShellProperties> {
    /**
     * Model id in the createbigcannons namespace, used only to build the default client spec
     * below.
     */
    private static final ResourceLocation CBC_HE_SHELL = ResourceLocation.fromNamespaceAndPath("createbigcannons", "he_shell");

    /**
     * Shared default spec built once from the HE shell model id and reused by every no-argument
     * instance.
     */
    public static final CbcShellClientSpec<HEShellProperties> DEFAULT_CLIENT_SPEC = CbcShellClientSpec.cbc(CBC_HE_SHELL);

    public HEShellClientBehavior() {
        this(HEShellProperties.TYPE, DEFAULT_CLIENT_SPEC);
    }

    /**
     * Lets other property types or model specs reuse these fuze-state rules.
     */
    public HEShellClientBehavior(MunitionPropertyType<HEShellProperties> propertyType, CbcShellClientSpec<HEShellProperties> clientSpec) {
        super(propertyType, clientSpec);
    }

    @Override
    protected boolean isFlying(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // Only the fuze state decides flight; the context and client state arguments are ignored.
        return FuzedShellData.isFlyingState(projectile.get(FuzedShellData.STATE));
    }

    @Override
    protected boolean isEmbedded(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // fuze state 6 also counts as embedded
        return projectile.get(FuzedShellData.STATE) == FuzedShellData.STATE_EMBEDDED || projectile.isEmbedded();
    }

    @Override
    protected Vec3 trailVelocity(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // Uses the stored trail velocity directly, so the trail follows whatever value was last
        // written there.
        return projectile.get(FuzedShellData.TRAIL_VELOCITY);
    }

    @Override
    protected boolean shouldRenderBlock(ClientProjectileRenderContext context, ProjectileInstance projectile, MunitionClientState state) {
        // no block model is rendered in fuze state 3
        return projectile.get(FuzedShellData.STATE) != FuzedShellData.STATE_DETONATED;
    }
}
