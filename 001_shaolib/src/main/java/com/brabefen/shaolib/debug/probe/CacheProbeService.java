/*
 * Every server tick, for each creative operator holding one of the two debug probe items, this
 * traces the player's line of sight and sends that player a box marker showing what the block
 * cache reports there. The cache probe picks a block with the vanilla clip against the live world,
 * then samples that block from the cache only, accepting stale data, and colours and labels the
 * marker by summary and availability. The raycast probe instead runs the library raycast against
 * cached data only and marks the exact hit point with a small cube. register must run once so that
 * tick receives post-tick events. Each marker uses a fixed per-player slot name and the short TTL,
 * and is sent again every tick while the item is held.
 */
package com.brabefen.shaolib.debug.probe;

import com.brabefen.shaolib.api.cache.CacheAvailability;
import com.brabefen.shaolib.api.cache.CacheBlockSample;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQueryOptions;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.cache.QuerySourcePolicy;
import com.brabefen.shaolib.api.cache.ShaolibCache;
import com.brabefen.shaolib.api.cache.StaleCachePolicy;
import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastUncertaintyPolicy;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.cache.core.BlockSummary;
import com.brabefen.shaolib.debug.item.ShaolibDebugItems;
import com.brabefen.shaolib.debug.network.CacheDebugPayload;
import com.brabefen.shaolib.debug.outliner.CacheDebugMarker;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CacheProbeService {
    /**
     * Cache reads that never fall back to the world and accept stale entries, so the probe shows
     * what the cache holds and nothing else.
     */
    private static final CacheQueryOptions CACHE_ONLY_DEBUG = CacheQueryOptions.builder()
        .sourcePolicy(QuerySourcePolicy.CACHE_ONLY)
        .stalePolicy(StaleCachePolicy.ALLOW_STALE)
        .build();
    /**
     * The raycast walks this cache-only source and includes fluids; on uncertainty it stops and
     * reports UNCERTAIN rather than carrying on.
     */
    private static final RaycastOptions CACHE_RAYCAST_DEBUG = RaycastOptions.builder()
        .blockSource(RaycastBlockSources.cacheOnly(CACHE_ONLY_DEBUG))
        .includeFluids(true)
        .uncertaintyPolicy(RaycastUncertaintyPolicy.STOP_AS_UNCERTAIN)
        .build();
    /**
     * Ray length in blocks from the eye, used by both probes.
     */
    private static final double REACH = 32.0;
    /**
     * Lifetime given to every marker; it is kept short because markers are sent again each tick
     * while the item is held.
     */
    private static final int TTL = 2;

    private CacheProbeService() {
    }

    public static void register() {
        // Call once during setup; a second call adds tick a second time and every marker would be
        // sent twice per tick.
        NeoForge.EVENT_BUS.addListener(CacheProbeService::tick);
    }

    /**
     * A player holding both probes, one in each hand, gets both markers, since each probe has its
     * own slot.
     */
    public static void tick(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!canUseProbe(player)) {
                continue;
            }
            if (isHolding(player, ShaolibDebugItems.CACHE_PROBE.get())) {
                sendCacheProbe(player);
            }
            if (isHolding(player, ShaolibDebugItems.CACHE_RAYCAST_PROBE.get())) {
                sendRaycastProbe(player);
            }
        }
    }

    private static void sendCacheProbe(ServerPlayer player) {
        BlockHitResult hit = pickBlock(player);
        // When nothing lies within REACH, nothing is sent, and the last marker is left to run out
        // its TTL.
        if (hit.getType() != HitResult.Type.BLOCK) {
            return;
        }

        ServerLevel level = player.serverLevel();
        BlockPos pos = hit.getBlockPos();
        // If the level has no cache view, a built UNAVAILABLE sample is used instead, so the
        // marker still appears, in grey.
        CacheBlockSample sample = ShaolibCache.view(level)
            .map(view -> view.block(pos, CACHE_ONLY_DEBUG))
            .orElseGet(CacheProbeService::unavailable);
        CacheDebugMarker marker = CacheDebugMarker.box(
            probeSlot(player),
            new AABB(pos),
            sampleColor(sample),
            TTL,
            label(pos, sample));
        PacketDistributor.sendToPlayer(
            player,
            new CacheDebugPayload(List.of(marker)));
    }

    private static void sendRaycastProbe(ServerPlayer player) {
        Vec3 from = player.getEyePosition(1.0F);
        // This is the same eye ray as pickBlock, but it is traced through cache data instead of
        // the live world, so the two probes can disagree about the same spot.
        Vec3 to = from.add(player.getViewVector(1.0F).scale(REACH));
        ShaolibBlockHitResult hit = ShaolibRaycasts.raycast(player.serverLevel(), from, to, CACHE_RAYCAST_DEBUG);
        if (hit.shaolibType() == ShaolibHitResultType.MISS) {
            return;
        }

        // Half-width of the cube: 0.1 gives a 0.2-block box centred on the hit location.
        double size = 0.1;
        CacheDebugMarker marker = CacheDebugMarker.box(
            raycastProbeSlot(player),
            new AABB(-size, -size, -size, size, size, size).move(hit.getLocation()),
            raycastColor(hit),
            TTL,
            raycastLabel(hit));
        PacketDistributor.sendToPlayer(
            player,
            new CacheDebugPayload(List.of(marker)));
    }

    private static boolean canUseProbe(ServerPlayer player) {
        // Both creative mode and operator status are required.
        return player.isCreative() && player.getServer().getPlayerList().isOp(player.getGameProfile());
    }

    private static boolean isHolding(ServerPlayer player, Item item) {
        // Items are compared by identity, and either hand counts.
        return player.getMainHandItem().getItem() == item
            || player.getOffhandItem().getItem() == item;
    }

    private static BlockHitResult pickBlock(ServerPlayer player) {
        Vec3 from = player.getEyePosition(1.0F);
        Vec3 to = from.add(player.getViewVector(1.0F).scale(REACH));
        // OUTLINE with Fluid.ANY stops on block outline shapes and on any fluid, so fluid blocks
        // can be probed too.
        ClipContext context = new ClipContext(
            from,
            to,
            ClipContext.Block.OUTLINE,
            ClipContext.Fluid.ANY,
            player);
        return player.serverLevel().clip(context);
    }

    private static CacheBlockSample unavailable() {
        // FRESH only fills the slot; sampleColor looks at availability alone, which is UNAVAILABLE
        // here.
        return CacheBlockSample.unavailable(
            com.brabefen.shaolib.api.cache.CacheAvailability.UNAVAILABLE,
            CacheFreshness.FRESH,
            CacheQuerySource.UNAVAILABLE);
    }

    private static String probeSlot(ServerPlayer player) {
        // The key differs per player and per probe type, so the two probes never share a marker
        // slot.
        return "shaolib:cache_probe:" + player.getUUID();
    }

    private static String raycastProbeSlot(ServerPlayer player) {
        return "shaolib:cache_raycast_probe:" + player.getUUID();
    }

    /**
     * Produces, for example, "10,64,-3 summary=SOLID source=… freshness=… availability=AVAILABLE";
     * an absent summary prints "none".
     */
    private static String label(BlockPos pos, CacheBlockSample sample) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ()
            + " summary=" + sample.summary().map(Enum::name).orElse("none")
            + " source=" + sample.source()
            + " freshness=" + sample.freshness()
            + " availability=" + sample.availability();
    }

    private static String raycastLabel(ShaolibBlockHitResult hit) {
        return "ray=" + hit.shaolibType()
            + " hit=" + hit.hitSource()
            + " src=" + hit.querySource()
            + " exact=" + hit.exactShape()
            + " steps=" + hit.steps();
    }

    /**
     * ARGB with alpha 0xAA. Any sample that is not AVAILABLE is grey; otherwise air is green,
     * solid is red and liquid is blue. An available sample with no summary falls back to the AIR
     * colour.
     */
    private static int sampleColor(CacheBlockSample sample) {
        if (sample.availability() != com.brabefen.shaolib.api.cache.CacheAvailability.AVAILABLE) {
            return 0xAA888888;
        }
        return switch (sample.summary().orElse(BlockSummary.AIR)) {
            case AIR -> 0xAA33CC55;
            case SOLID -> 0xAAFF3333;
            case LIQUID -> 0xAA3BA7FF;
        };
    }

    private static int raycastColor(ShaolibBlockHitResult hit) {
        // UNCERTAIN is orange whatever the summary; MISS never arrives here because
        // sendRaycastProbe returns first.
        if (hit.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
            return 0xAAFFB02E;
        }
        return switch (hit.summary().orElse(BlockSummary.AIR)) {
            case AIR -> 0xAA33CC55;
            case SOLID -> 0xAAFF3333;
            case LIQUID -> 0xAA3BA7FF;
        };
    }
}
