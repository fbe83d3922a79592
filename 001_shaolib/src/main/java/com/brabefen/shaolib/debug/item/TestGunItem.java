/*
 * Item that fires a configurable test projectile on use and stores its per-stack settings (mode,
 * speed, chunk-load policy, fuze delay, guided turn) in the stack's custom data component. Each
 * getter reads the tag through tag() and returns a fixed default when its key is absent. Each
 * setter goes through update(), which edits the tag and stores it back on the stack. fire() reads
 * every setting at the moment of use and passes them to TestProjectiles' initializer, so a change
 * made by a command or by cycleHeld applies from the next shot.
 */
package com.brabefen.shaolib.debug.item;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.debug.projectile.test.TestProjectiles;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TestGunItem extends Item {

    /**
     * Keys inside the custom data tag. Renaming one makes existing stacks lose that setting and
     * fall back to its default.
     */
    private static final String MODE_KEY = "Mode";
    private static final String SPEED_KEY = "Speed";
    private static final String LOAD_POLICY_KEY = "KineticLoadPolicy";
    private static final String FUZE_DELAY_KEY = "FuzeDelay";
    private static final String GUIDED_TURN_KEY = "GuidedTurn";

    /**
     * Returned when a key is absent. A gun that has never been configured fires KINETIC at speed
     * 2.2, with a 40-tick fuze and an 8-degree turn.
     */
    public static final double DEFAULT_SPEED = 2.2;
    public static final int DEFAULT_FUZE_DELAY = 40;
    public static final float DEFAULT_GUIDED_TURN_DEGREES = 8.0F;

    public TestGunItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            fire(serverPlayer, stack);
            player.getCooldowns().addCooldown(this, 6);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    public static boolean isTestGun(ItemStack stack) {
        return stack.getItem() instanceof TestGunItem;
    }

    /**
     * Moves the held gun's mode one step with Mode.next, backwards when reverse is true, then
     * saves it and shows the new name in the action bar. It does nothing unless the main hand
     * holds a test gun.
     */
    public static void cycleHeld(ServerPlayer player, boolean reverse) {
        ItemStack stack = player.getMainHandItem();
        if (!isTestGun(stack)) {
            return;
        }
        TestProjectiles.Mode mode = mode(stack).next(reverse);
        setMode(stack, mode);
        player.displayClientMessage(Component.literal("Test gun mode: " + mode.serializedName()).withStyle(ChatFormatting.AQUA), true);
    }

    public static TestProjectiles.Mode mode(ItemStack stack) {
        CompoundTag tag = tag(stack);
        // A missing key gives KINETIC. A present key is resolved through Mode.byName.
        return tag.contains(MODE_KEY) ? TestProjectiles.Mode.byName(tag.getString(MODE_KEY)) : TestProjectiles.Mode.KINETIC;
    }

    public static void setMode(ItemStack stack, TestProjectiles.Mode mode) {
        update(stack, tag -> tag.putString(MODE_KEY, mode.serializedName()));
    }

    public static double speed(ItemStack stack) {
        CompoundTag tag = tag(stack);
        return tag.contains(SPEED_KEY) ? tag.getDouble(SPEED_KEY) : DEFAULT_SPEED;
    }

    public static void setSpeed(ItemStack stack, double speed) {
        update(stack, tag -> tag.putDouble(SPEED_KEY, speed));
    }

    public static ProjectileChunkLoadPolicy loadPolicy(ItemStack stack) {
        CompoundTag tag = tag(stack);
        // The policy is saved as an enum ordinal, so reordering the ProjectileChunkLoadPolicy
        // constants changes what existing guns mean. A missing key uses IF_ALREADY_LOADED's
        // ordinal. A stored value outside the values array, such as -1, also falls back to
        // IF_ALREADY_LOADED instead of throwing.
        int ordinal = tag.contains(LOAD_POLICY_KEY) ? tag.getInt(LOAD_POLICY_KEY) : ProjectileChunkLoadPolicy.IF_ALREADY_LOADED.ordinal();
        ProjectileChunkLoadPolicy[] values = ProjectileChunkLoadPolicy.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ProjectileChunkLoadPolicy.IF_ALREADY_LOADED;
    }

    public static void setLoadPolicy(ItemStack stack, ProjectileChunkLoadPolicy policy) {
        update(stack, tag -> tag.putInt(LOAD_POLICY_KEY, policy.ordinal()));
    }

    public static int fuzeDelay(ItemStack stack) {
        CompoundTag tag = tag(stack);
        return tag.contains(FUZE_DELAY_KEY) ? tag.getInt(FUZE_DELAY_KEY) : DEFAULT_FUZE_DELAY;
    }

    public static void setFuzeDelay(ItemStack stack, int ticks) {
        update(stack, tag -> tag.putInt(FUZE_DELAY_KEY, ticks));
    }

    public static float guidedTurnDegrees(ItemStack stack) {
        CompoundTag tag = tag(stack);
        return tag.contains(GUIDED_TURN_KEY) ? tag.getFloat(GUIDED_TURN_KEY) : DEFAULT_GUIDED_TURN_DEGREES;
    }

    public static void setGuidedTurnDegrees(ItemStack stack, float degrees) {
        update(stack, tag -> tag.putFloat(GUIDED_TURN_KEY, degrees));
    }

    private static void fire(ServerPlayer player, ItemStack stack) {
        TestProjectiles.Mode mode = mode(stack);
        double speed = speed(stack);
        Vec3 direction = player.getViewVector(1.0F).normalize();
        Vec3 position = player.getEyePosition(1.0F).add(direction.scale(0.75));
        Vec3 velocity = direction.scale(speed);
        // A point 128 blocks ahead of the eyes along the view line. It is passed to the
        // initializer together with the stored settings.
        Vec3 target = player.getEyePosition(1.0F).add(direction.scale(128.0));
        // The projectile type comes from the mode. The remaining settings are read from the stack
        // inside the initializer callback at spawn time.
        ProjectileInstance projectile = ShaolibProjectiles.spawnInstance(
                player.serverLevel(),
                mode.type(),
                position,
                velocity,
                spawned -> TestProjectiles.initializeProjectile(
                        spawned,
                        mode,
                        loadPolicy(stack),
                        fuzeDelay(stack),
                        guidedTurnDegrees(stack),
                        target
                )
        );
        player.displayClientMessage(
                Component.literal("Fired " + mode.serializedName() + " #" + projectile.id() + " speed=" + String.format(Locale.ROOT, "%.2f", speed))
                        .withStyle(ChatFormatting.GREEN),
                true
        );
    }

    /**
     * Uses CustomData.EMPTY's tag when the stack has no custom data, so the getters also work on
     * guns that have never been configured.
     */
    private static CompoundTag tag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Every setter goes through this method. An edit reaches the stack only because the tag is
     * wrapped again with CustomData.of and stored back as the component.
     */
    private static void update(ItemStack stack, TagUpdater updater) {
        CompoundTag tag = tag(stack);
        updater.update(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @FunctionalInterface
    private interface TagUpdater {
        void update(CompoundTag tag);
    }
}
