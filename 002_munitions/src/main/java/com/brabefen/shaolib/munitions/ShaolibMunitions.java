/*
 * Mod entry point: NeoForge constructs this class with the mod event bus, and the constructor
 * wires up the subsystems in one pass. It registers configs for the active mod container, the
 * data-driven munition property loader, the fire-based incendiary effect service, property sync
 * networking, projectiles, blocks, items, the guided debug session and hit-impulse handling. Only
 * the registrations that take the mod event bus receive it. Client projectile setup runs only when
 * the physical side is the client. The static id helper builds namespaced resource locations for
 * this mod.
 */
package com.brabefen.shaolib.munitions;

import com.mojang.logging.LogUtils;
import com.brabefen.shaolib.munitions.config.MunitionConfigManager;
import com.brabefen.shaolib.munitions.config.ShaolibMunitionsConfigs;
import com.brabefen.shaolib.munitions.debug.GuidedDebugServerSession;
import com.brabefen.shaolib.munitions.network.MunitionPropertiesSync;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.client.MunitionsProjectileClient;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.FireIncendiaryEffectService;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.IncendiaryEffectService;
import com.brabefen.shaolib.munitions.projectile.impact.MunitionProjectileHitImpulseHandler;
import com.brabefen.shaolib.munitions.registry.MunitionsBlocks;
import com.brabefen.shaolib.munitions.registry.MunitionsItems;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(ShaolibMunitions.MOD_ID)
public final class ShaolibMunitions {

    public static final String MOD_ID = "shaolib_munitions";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ShaolibMunitions(IEventBus modEventBus) {
        ShaolibMunitionsConfigs.register(ModLoadingContext.get().getActiveContainer());
        MunitionConfigManager.register();
        IncendiaryEffectService.Holder.set(FireIncendiaryEffectService.INSTANCE);
        MunitionPropertiesSync.register(modEventBus);
        MunitionsProjectiles.register();
        MunitionsBlocks.register(modEventBus);
        MunitionsItems.register(modEventBus);

        GuidedDebugServerSession.register();
        MunitionProjectileHitImpulseHandler.register();
        // Skipped on a dedicated server, so client-side projectile registration never runs there.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MunitionsProjectileClient.register();
        }
    }

    /**
     * Prefixes a path with this mod's namespace, e.g. id("shell") yields shaolib_munitions:shell.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
