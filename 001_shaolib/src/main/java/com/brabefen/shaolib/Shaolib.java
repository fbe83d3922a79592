/*
 * Mod entry point whose constructor runs once when NeoForge builds the mod. It first registers
 * configs, then installs Sable-backed implementations into the static query and resolver holders.
 * After that it registers projectile, debug and test content, network channels, commands, the
 * cache probe, the server projectile runtime and the chunk cache event listener. On the physical
 * client it also installs the render query service and the client-side runtimes. The holders are
 * filled before any register call, so anything registered here that reads them later sees the
 * Sable implementations.
 */
package com.brabefen.shaolib;

import com.mojang.logging.LogUtils;
import com.brabefen.shaolib.api.block.BlockBodyResolverServices;
import com.brabefen.shaolib.api.block.BlockMassQueryServices;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueryServices;
import com.brabefen.shaolib.api.projectile.body.proximity.ProjectileBodyProximityQueryServices;
import com.brabefen.shaolib.api.projectile.render.ProjectileBodyRenderQueryServices;
import com.brabefen.shaolib.cache.neoforge.ChunkCacheEvents;
import com.brabefen.shaolib.compat.sable.SableBlockBodyResolver;
import com.brabefen.shaolib.compat.sable.SableBlockMassQueries;
import com.brabefen.shaolib.compat.sable.SableBodyProximityQueries;
import com.brabefen.shaolib.compat.sable.SableBodyQueries;
import com.brabefen.shaolib.compat.sable.SableProjectileBodyImpulseQueue;
import com.brabefen.shaolib.compat.sable.client.SableBodyRenderQueries;
import com.brabefen.shaolib.compat.synaxis.SynaxisCompat;
import com.brabefen.shaolib.config.ShaolibConfigs;
import com.brabefen.shaolib.debug.command.CacheCommands;
import com.brabefen.shaolib.debug.command.ProjectileCommands;
import com.brabefen.shaolib.debug.item.ShaolibDebugItems;
import com.brabefen.shaolib.debug.item.client.TestGunClient;
import com.brabefen.shaolib.debug.network.ShaolibDebugNetwork;
import com.brabefen.shaolib.debug.outliner.client.CacheDebugClient;
import com.brabefen.shaolib.debug.probe.CacheProbeService;
import com.brabefen.shaolib.debug.projectile.DebugProjectiles;
import com.brabefen.shaolib.debug.projectile.client.DebugProjectileClient;
import com.brabefen.shaolib.debug.projectile.test.TestProjectiles;
import com.brabefen.shaolib.debug.projectile.test.client.TestProjectileClient;
import com.brabefen.shaolib.projectile.client.ClientProjectileRuntime;
import com.brabefen.shaolib.projectile.network.ShaolibProjectileNetwork;
import com.brabefen.shaolib.projectile.runtime.ServerProjectileRuntime;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * The annotation value must match the mod id, so MOD_ID is the single source for the namespace
 * used by id().
 */
@Mod(Shaolib.MOD_ID)
public final class Shaolib {
    public static final String MOD_ID = "shaolib";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Shaolib(IEventBus modEventBus) {
        // Configs come first and are bound to the container that is currently loading, which is
        // this mod.
        ShaolibConfigs.register(ModLoadingContext.get().getActiveContainer());
        ProjectileBodyQueryServices.set(SableBodyQueries.INSTANCE);
        ProjectileBodyProximityQueryServices.set(SableBodyProximityQueries.INSTANCE);
        // The Sable resolver is handed to SynaxisCompat together with whether a mod with id
        // "synaxis" is loaded, so the resolver installed depends on the mod set present at
        // startup.
        BlockBodyResolverServices.set(SynaxisCompat.withFallback(
                SableBlockBodyResolver.INSTANCE,
                ModList.get().isLoaded("synaxis")));
        BlockMassQueryServices.set(SableBlockMassQueries.INSTANCE);
        SableProjectileBodyImpulseQueue.register();
        DebugProjectiles.register();
        TestProjectiles.register();
        ShaolibDebugItems.register(modEventBus);
        ShaolibDebugNetwork.register(modEventBus);
        ShaolibProjectileNetwork.register(modEventBus);
        CacheCommands.register();
        ProjectileCommands.register();
        CacheProbeService.register();
        ServerProjectileRuntime.register();
        // ChunkCacheEvents goes on the game event bus (NeoForge.EVENT_BUS), not on modEventBus,
        // which only carries mod lifecycle and registration events.
        NeoForge.EVENT_BUS.register(new ChunkCacheEvents());
        // FMLEnvironment.dist is the physical side, so a dedicated server never runs this branch
        // and never loads these client classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ProjectileBodyRenderQueryServices.set(SableBodyRenderQueries.INSTANCE);
            CacheDebugClient.register();
            ClientProjectileRuntime.register();
            DebugProjectileClient.register();
            TestProjectileClient.register();
            TestGunClient.register();
        }
    }

    /**
     * Builds ids in this mod's namespace; for example, id("world_block_damage_ignored") gives
     * shaolib:world_block_damage_ignored. The path must be a valid resource path.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
