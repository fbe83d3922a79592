/*
 * Proximity fuze item that detonates a projectile when its path for a tick passes near a body.
 * Radius and arming limits live in the stack's custom data. Each static getter falls back to a
 * default when its key is absent and clamps stored values to its maximum, and each setter clamps
 * before writing back. onClip first checks arming by fuze age and, for shells, by distance
 * travelled. It then asks the body-proximity service for the first capsule hit between the clip's
 * start and end, and a hit marks the state triggered and detonates at the hit position.
 */
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.body.proximity.ProjectileBodyProximityHit;
import com.brabefen.shaolib.api.projectile.body.proximity.ProjectileBodyProximityOptions;
import com.brabefen.shaolib.api.projectile.body.proximity.ProjectileBodyProximityQueryServices;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class BodyOnlyProximityFuzeItem extends Item implements MunitionFuzeItem {
    private static final String RADIUS_KEY = "Radius";
    private static final String ARMING_TICKS_KEY = "ArmingTicks";
    private static final String ARMING_DISTANCE_KEY = "ArmingDistance";

    public static final double DEFAULT_RADIUS = 3.0;
    public static final int DEFAULT_ARMING_TICKS = 5;
    public static final double DEFAULT_ARMING_DISTANCE = 4.0;
    public static final double MAX_RADIUS = 16.0;
    public static final int MAX_ARMING_TICKS = 200;
    public static final double MAX_ARMING_DISTANCE = 128.0;

    public BodyOnlyProximityFuzeItem(Properties properties) {
        super(properties);
    }

    public static double radius(ItemStack stack) {
        CompoundTag tag = customData(stack);
        // Values are clamped on read as well, so a tag written outside setRadius with 40.0 still
        // yields 16.0; a missing key gives 3.0.
        return tag.contains(RADIUS_KEY) ? Mth.clamp(tag.getDouble(RADIUS_KEY), 0.0D, MAX_RADIUS) : DEFAULT_RADIUS;
    }

    public static void setRadius(ItemStack stack, double radius) {
        CompoundTag tag = customData(stack);
        tag.putDouble(RADIUS_KEY, Mth.clamp(radius, 0.0D, MAX_RADIUS));
        // customData hands back a copy, so the edit only takes effect once the rebuilt component
        // is set on the stack.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static int armingTicks(ItemStack stack) {
        CompoundTag tag = customData(stack);
        return tag.contains(ARMING_TICKS_KEY) ? Mth.clamp(tag.getInt(ARMING_TICKS_KEY), 0, MAX_ARMING_TICKS) : DEFAULT_ARMING_TICKS;
    }

    public static void setArmingTicks(ItemStack stack, int ticks) {
        CompoundTag tag = customData(stack);
        tag.putInt(ARMING_TICKS_KEY, Mth.clamp(ticks, 0, MAX_ARMING_TICKS));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static double armingDistance(ItemStack stack) {
        CompoundTag tag = customData(stack);
        return tag.contains(ARMING_DISTANCE_KEY)
                ? Mth.clamp(tag.getDouble(ARMING_DISTANCE_KEY), 0.0D, MAX_ARMING_DISTANCE)
                : DEFAULT_ARMING_DISTANCE;
    }

    public static void setArmingDistance(ItemStack stack, double distance) {
        CompoundTag tag = customData(stack);
        tag.putDouble(ARMING_DISTANCE_KEY, Mth.clamp(distance, 0.0D, MAX_ARMING_DISTANCE));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public void onInstalled(FuzeContext<?> context, ItemStack stack) {
        // Sets the countdown to -1 and clears the triggered flag, so the state starts with no
        // pending detonation even if an earlier fuze left values behind.
        context.state().setFuzeCountdownTicks(-1);
        context.state().setFuzeTriggered(false);
    }

    @Override
    public FuzeResult onClip(FuzeClipContext<?> context, ItemStack stack) {
        // Before arming, the fuze ignores nearby bodies entirely and lets the projectile continue.
        if (!isArmed(context, stack)) {
            return FuzeResult.pass();
        }
        // Searches a capsule of the fuze radius swept from the segment start to its end; an empty
        // result means pass.
        return ProjectileBodyProximityQueryServices.get()
                .firstBodyCapsule(
                        context.server().level(),
                        context.start(),
                        context.end(),
                        radius(stack),
                        ProjectileBodyProximityOptions.defaults()
                )
                .map(hit -> trigger(context, hit))
                .orElseGet(FuzeResult::pass);
    }

    private static boolean isArmed(FuzeClipContext<?> context, ItemStack stack) {
        // With the default of 5, the fuze can only fire once its age reaches 5 ticks.
        if (context.state().fuzeAgeTicks() < armingTicks(stack)) {
            return false;
        }
        // The distance gate applies only to FuzedShellState; any other state arms on age alone.
        // With the default, a shell must have travelled at least 4.0.
        return !(context.state() instanceof FuzedShellState shellState)
                || shellState.travelled() >= armingDistance(stack);
    }

    private static FuzeResult trigger(FuzeClipContext<?> context, ProjectileBodyProximityHit hit) {
        // Records the trigger and a zero countdown in the state alongside the positioned
        // detonation result.
        context.state().setFuzeTriggered(true);
        context.state().setFuzeCountdownTicks(0);
        return FuzeResult.detonateAt(hit.worldPosition());
    }

    private static CompoundTag customData(ItemStack stack) {
        // Returns a mutable copy of the tag, or an empty tag when the stack has no custom data, so
        // reads and edits never change the stack by themselves.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
}
