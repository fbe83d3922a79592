/*
 * Hook interface a fuze item implements to react to installation, server ticks, path clipping, and
 * block or entity impacts, with each hook returning a FuzeResult. Every hook defaults to doing
 * nothing and passing, and canLingerInGround defaults to false.
 */
package com.brabefen.shaolib.munitions.fuze;

import net.minecraft.world.item.ItemStack;

public interface MunitionFuzeItem {
    default void onInstalled(FuzeContext<?> context, ItemStack stack) {
    }

    default FuzeResult serverTick(FuzeContext<?> context, ItemStack stack) {
        return FuzeResult.pass();
    }

    default FuzeResult onClip(FuzeClipContext<?> context, ItemStack stack) {
        return FuzeResult.pass();
    }

    default FuzeResult onImpact(FuzeImpactContext<?> context, ItemStack stack) {
        return FuzeResult.pass();
    }

    default FuzeResult onEntityImpact(FuzeEntityImpactContext<?> context, ItemStack stack) {
        return FuzeResult.pass();
    }

    /**
     * An embedded projectile ticks through serverTick unless a fuze overrides this hook.
     */
    default FuzeResult onEmbeddedTick(FuzeContext<?> context, ItemStack stack) {
        return serverTick(context, stack);
    }

    default boolean canLingerInGround(FuzeContext<?> context, ItemStack stack) {
        return false;
    }
}
