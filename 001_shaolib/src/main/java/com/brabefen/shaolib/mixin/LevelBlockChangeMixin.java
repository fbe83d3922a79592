package com.brabefen.shaolib.mixin;

import com.brabefen.shaolib.Shaolib;
import com.brabefen.shaolib.cache.neoforge.NeoForgeChunkCacheRuntime;
import com.brabefen.shaolib.config.ShaolibConfigs;
import com.brabefen.shaolib.debug.ShaolibDebugTraceScope;

import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the chunk cache dirty for every block a server level actually changes, so a cached chunk
 * reads DIRTY until it is captured again.
 */
@Mixin(Level.class)
public abstract class LevelBlockChangeMixin {
    @Inject(
            method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z",
            at = @At("RETURN")
    )
    private void shaolib$markChunkCacheDirty(
            final BlockPos pos,
            final BlockState state,
            final int flags,
            final CallbackInfoReturnable<Boolean> cir
    ) {
        // Unchanged or refused writes leave the cache alone. Client levels have no cache.
        if (!cir.getReturnValueZ() || !((Object) this instanceof ServerLevel serverLevel)) {
            return;
        }
        final OptionalLong epoch = NeoForgeChunkCacheRuntime.markDirty(serverLevel, pos);
        // Only marks made inside a Shaolib trace scope are logged; ordinary setBlock calls are not.
        if (epoch.isEmpty() || !ShaolibConfigs.SERVER.debug.cacheDirtyVerbose()) {
            return;
        }
        final Optional<ShaolibDebugTraceScope.Entry> scope = ShaolibDebugTraceScope.current();
        if (scope.isPresent()) {
            Shaolib.LOGGER.info(
                    "[Shaolib][cache-dirty] mark dim={} chunk={},{} pos={} epoch={} scope={}",
                    serverLevel.dimension().location(),
                    pos.getX() >> 4,
                    pos.getZ() >> 4,
                    pos.toShortString(),
                    epoch.getAsLong(),
                    scope.orElseThrow().label()
            );
        }
    }
}
