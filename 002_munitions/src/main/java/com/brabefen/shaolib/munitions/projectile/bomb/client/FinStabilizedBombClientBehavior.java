/*
 * Renders fin-stabilized bombs on the client as a block model looked up by id in the
 * "cbcmoreshells" namespace, with TNT drawn when that block is absent. It inherits its sound and
 * trail-smoke hooks from the shared CBC shell base. The two default specs differ only in the block
 * id they look up, and the caller picks one together with a property type. Whether the bomb counts
 * as flying comes from fuze state synced on the projectile, not from client-side state.
 */
package com.brabefen.shaolib.munitions.projectile.bomb.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.FinStabilizedBombProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class FinStabilizedBombClientBehavior
    extends CbcShellBlockModelProjectileClientBehavior<FinStabilizedBombProperties> {

    private static final ResourceLocation CBCMS_APHE_BOMB =
            ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "aphe_bomb");
    private static final ResourceLocation CBCMS_HE_BOMB =
            ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "he_bomb");

    /**
     * Built with cbc(...), so it carries no spawn or impact sound, the CBC flying sound and trail
     * smoke, each gated by the resolved effect properties.
     */
    public static final CbcShellClientSpec<FinStabilizedBombProperties> DEFAULT_APHE_CLIENT_SPEC =
        CbcShellClientSpec.<FinStabilizedBombProperties>cbc(CBCMS_APHE_BOMB, Blocks.TNT::defaultBlockState);

    public static final CbcShellClientSpec<FinStabilizedBombProperties> DEFAULT_HE_CLIENT_SPEC =
        CbcShellClientSpec.<FinStabilizedBombProperties>cbc(CBCMS_HE_BOMB, Blocks.TNT::defaultBlockState);

    public FinStabilizedBombClientBehavior(
        MunitionPropertyType<FinStabilizedBombProperties> propertyType,
        CbcShellClientSpec<FinStabilizedBombProperties> clientSpec
    ) {
        super(propertyType, clientSpec);
    }

    /**
     * Ignores the render context and the client state, reading only the synced
     * FuzedShellData.STATE value and letting FuzedShellData.isFlyingState classify it.
     */
    @Override
    protected boolean isFlying(
        ClientProjectileContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
        return FuzedShellData.isFlyingState(projectile.get(FuzedShellData.STATE));
    }
}
