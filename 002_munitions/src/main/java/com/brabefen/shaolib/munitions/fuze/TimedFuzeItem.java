/*
 * Fuze that detonates once the munition's fuze age reaches a delay stored in the stack's custom
 * data. The delay defaults to 20 ticks and is clamped to 0..MAX_TIME_TICKS on both read and write.
 * Because it may linger in the ground, embedded ticks keep advancing the age toward detonation.
 */
package com.brabefen.shaolib.munitions.fuze;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class TimedFuzeItem extends Item implements MunitionFuzeItem
{
    private static final String TIME_TICKS_KEY = "TimeTicks";

    public static final int DEFAULT_TIME_TICKS = 20;
    /**
     * 72000 ticks, one hour at the game's 20 ticks per second.
     */
    public static final int MAX_TIME_TICKS = 20 * 60 * 60;

    public TimedFuzeItem(Properties properties)
    {
        super(properties);
    }

    public static int timeTicks(ItemStack stack)
    {
        // A missing key gives the default; a stored value outside the range is clamped, so 100000
        // reads as 72000 and -5 reads as 0.
        CompoundTag tag = customData(stack);
        return tag.contains(TIME_TICKS_KEY)
            ? Mth.clamp(tag.getInt(TIME_TICKS_KEY), 0, MAX_TIME_TICKS)
            : DEFAULT_TIME_TICKS;
    }

    public static void setTimeTicks(ItemStack stack, int ticks)
    {
        // customData returns a copy, so the tag must be stored back with set. Other keys already
        // in the custom data are kept.
        CompoundTag tag = customData(stack);
        tag.putInt(TIME_TICKS_KEY, Mth.clamp(ticks, 0, MAX_TIME_TICKS));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public void onInstalled(FuzeContext<?> context, ItemStack fuze)
    {
        // Only the countdown and triggered flag are reset here; the age counter is left as it is.
        context.state().setFuzeCountdownTicks(-1);
        context.state().setFuzeTriggered(false);
    }

    @Override
    public FuzeResult serverTick(FuzeContext<?> context, ItemStack fuze)
    {
        // The age is already incremented for this tick, so a delay of 20 passes at ages 1 through
        // 19 and detonates at 20, and a delay of 0 detonates on the first tick.
        return context.state().fuzeAgeTicks() >= timeTicks(fuze) ? FuzeResult.detonate() : FuzeResult.pass();
    }

    @Override
    public boolean canLingerInGround(FuzeContext<?> context, ItemStack fuze)
    {
        return true;
    }

    private static CompoundTag customData(ItemStack stack)
    {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
}
