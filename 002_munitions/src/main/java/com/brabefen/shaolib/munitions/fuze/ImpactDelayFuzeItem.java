/*
 * Impact fuze with an optional delay, stored in the stack's custom data and clamped to 0–400
 * ticks. A block or entity impact marks the state triggered and either detonates at once when the
 * delay is 0 or starts a countdown. serverTick then counts that countdown down and detonates when
 * it reaches zero.
 */
package com.brabefen.shaolib.munitions.fuze;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ImpactDelayFuzeItem extends Item implements MunitionFuzeItem {
    private static final String DELAY_TICKS_KEY = "DelayTicks";

    public static final int DEFAULT_DELAY_TICKS = 0;
    public static final int MAX_DELAY_TICKS = 400;

    public ImpactDelayFuzeItem(Properties properties) {
        super(properties);
    }

    public static int delayTicks(ItemStack stack) {
        CompoundTag tag = customData(stack);
        return tag.contains(DELAY_TICKS_KEY) ? Mth.clamp(tag.getInt(DELAY_TICKS_KEY), 0, MAX_DELAY_TICKS) : DEFAULT_DELAY_TICKS;
    }

    public static void setDelayTicks(ItemStack stack, int ticks) {
        CompoundTag tag = customData(stack);
        tag.putInt(DELAY_TICKS_KEY, Mth.clamp(ticks, 0, MAX_DELAY_TICKS));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public void onInstalled(FuzeContext<?> context, ItemStack stack) {
        context.state().setFuzeCountdownTicks(-1);
        context.state().setFuzeTriggered(false);
    }

    @Override
    public FuzeResult serverTick(FuzeContext<?> context, ItemStack stack) {
        FuzedMunitionState state = context.state();
        // Nothing happens until an impact has triggered the fuze and set a countdown.
        if (!state.fuzeTriggered() || state.fuzeCountdownTicks() < 0) {
            return FuzeResult.pass();
        }
        // A countdown already at 0, such as one restored from a save, detonates without being
        // decremented.
        if (state.fuzeCountdownTicks() <= 0) {
            return FuzeResult.detonate();
        }
        // The countdown is decremented and then checked, so a delay of 3 detonates on the third
        // tick after impact: 3→2, 2→1, then 1→0.
        state.setFuzeCountdownTicks(state.fuzeCountdownTicks() - 1);
        return state.fuzeCountdownTicks() <= 0 ? FuzeResult.detonate() : FuzeResult.pass();
    }

    @Override
    public FuzeResult onImpact(FuzeImpactContext<?> context, ItemStack stack) {
        return trigger(context.state(), stack);
    }

    @Override
    public FuzeResult onEntityImpact(FuzeEntityImpactContext<?> context, ItemStack stack) {
        return trigger(context.state(), stack);
    }

    private static FuzeResult trigger(FuzedMunitionState state, ItemStack stack) {
        state.setFuzeTriggered(true);
        int delay = delayTicks(stack);
        if (delay <= 0) {
            return FuzeResult.detonate();
        }
        // A repeated impact can only shorten a pending countdown: a countdown of 2 with a delay of
        // 10 stays at 2.
        if (state.fuzeCountdownTicks() < 0 || delay < state.fuzeCountdownTicks()) {
            state.setFuzeCountdownTicks(delay);
        }
        return FuzeResult.pass();
    }

    @Override
    public boolean canLingerInGround(FuzeContext<?> context, ItemStack stack) {
        // A delayed or already-triggered fuze asks to stay in the ground so that its countdown can
        // run.
        return delayTicks(stack) > 0 || context.state().fuzeTriggered();
    }

    private static CompoundTag customData(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
}
