/*
 * A debug firing item for the munitions projectiles. A plain right-click on the server spawns the
 * projectile picked by the stack's mode, slightly in front of the eyes. Its velocity is the look
 * direction times the stored speed plus the player's own estimated motion. Shift-click either
 * cycles preset settings for a fuze held in the off hand (on the server) or opens a client
 * selection screen. Speed, fuze delay and mode live in the stack's custom data component, read
 * with defaults and written through a copy, edit and replace helper. Guided missile modes register
 * each spawned handle with a debug session, and later shots in those modes can turn into
 * detonation requests instead of new launches.
 */
package com.brabefen.shaolib.munitions.debug;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileSpawnInitializer;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.munitions.debug.client.MunitionsTestGunClient;
import com.brabefen.shaolib.munitions.fuze.BodyOnlyProximityFuzeItem;
import com.brabefen.shaolib.munitions.fuze.FuzedMunitionState;
import com.brabefen.shaolib.munitions.fuze.ImpactDelayFuzeItem;
import com.brabefen.shaolib.munitions.fuze.MunitionFuzeItem;
import com.brabefen.shaolib.munitions.fuze.TimedFuzeItem;
import com.brabefen.shaolib.munitions.mixinduck.VelocityTrackedEntity;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.MunitionsProjectiles;
import com.brabefen.shaolib.munitions.projectile.ap.APShellProjectile;
import com.brabefen.shaolib.munitions.projectile.autocannon.AutocannonProjectile;
import com.brabefen.shaolib.munitions.projectile.autocannon.MachineGunBulletProjectile;
import com.brabefen.shaolib.munitions.projectile.autocannon.flak.FlakAutocannonProjectile;
import com.brabefen.shaolib.munitions.projectile.bomb.FinStabilizedBombProjectile;
import com.brabefen.shaolib.munitions.projectile.dual_cannon.NormalDualCannonProjectiles;
import com.brabefen.shaolib.munitions.projectile.grape.GrapeshotBagProjectile;
import com.brabefen.shaolib.munitions.projectile.guided.GuidedMissileState;
import com.brabefen.shaolib.munitions.projectile.guided.HellFireMissileProjectile;
import com.brabefen.shaolib.munitions.projectile.guided.SimpleHellFireMissileProjectile;
import com.brabefen.shaolib.munitions.projectile.guided.SimpleTauMissileProjectile;
import com.brabefen.shaolib.munitions.projectile.guided.TauMissileProjectile;
import com.brabefen.shaolib.munitions.projectile.he.HEShellProjectile;
import com.brabefen.shaolib.munitions.projectile.rocket.APHERocketProjectile;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shrapnel.ShrapnelShellProjectile;
import com.brabefen.shaolib.munitions.projectile.smoke.SmokeShellProjectile;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.shaolib.munitions.registry.MunitionsItems;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.function.Consumer;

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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class MunitionsTestGunItem extends Item {
    /**
     * Keys inside the stack's custom data tag; a missing key means the matching DEFAULT_ value or
     * AP mode is used.
     */
    private static final String SPEED_KEY = "Speed";
    private static final String FUZE_DELAY_KEY = "FuzeDelay";
    private static final String MODE_KEY = "Mode";
    /**
     * Sentinel for "no impact delay fuze": setFuzeDelay clamps anything lower up to it, fuzeLabel
     * prints "none" for it, and selectedFuze builds no fuze from it.
     */
    private static final int NO_FUZE = -1;
    /**
     * Cycle order for the gun's stored delay in ticks: -1, 0, 20, 60, 100, then back to -1. A
     * stored value not in this list restarts at the first entry.
     */
    private static final int[] DELAY_PRESETS = {NO_FUZE, 0, 20, 60, 100};
    /**
     * Tick presets written onto an off-hand timed fuze; after 500 the cycle wraps to 20.
     */
    private static final int[] TIMED_FUZE_PRESETS = {20, 60, 100, 200, 500};
    /**
     * Radii written onto an off-hand body-only proximity fuze; matched with a small tolerance
     * because they are doubles.
     */
    private static final double[] BODY_PROXIMITY_RADIUS_PRESETS = {2.0D, 3.0D, 4.0D, 6.0D, 8.0D};

    /**
     * Used when the stack has no stored speed; the projectile gets 8 units per tick along the look
     * vector before the inherited motion is added.
     */
    public static final double DEFAULT_SPEED = 8.0D;
    public static final int DEFAULT_FUZE_DELAY = NO_FUZE;

    public MunitionsTestGunItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            ItemStack offhand = player.getOffhandItem();
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                if (offhand.getItem() == MunitionsItems.IMPACT_DELAY_FUZE.get()) {
                    cycleFuzeDelay(serverPlayer, stack);
                } else if (offhand.getItem() == MunitionsItems.TIMED_FUZE.get()) {
                    cycleTimedFuze(serverPlayer, offhand);
                } else if (offhand.getItem() == MunitionsItems.BODY_ONLY_PROXIMITY_FUZE.get()) {
                    cycleBodyProximityRadius(serverPlayer, offhand);
                }
            } else if (!isShiftFuzeConfigItem(offhand) && FMLEnvironment.dist == Dist.CLIENT) {
                MunitionsTestGunClient.openSelectionScreen(stack);
            }
            // Returns success on both sides so the client swings and the server handles it, even
            // when nothing was changed.
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // Firing and the 6-tick cooldown happen only on the server. The cooldown is added even
        // when fire turned the shot into a guided detonation request.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            fire(serverPlayer, stack);
            player.getCooldowns().addCooldown(this, 6);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Must match the three item checks in the server branch of use; otherwise the client would
     * open the screen while the server also cycles a fuze.
     */
    private static boolean isShiftFuzeConfigItem(ItemStack stack) {
        return stack.getItem() == MunitionsItems.IMPACT_DELAY_FUZE.get()
            || stack.getItem() == MunitionsItems.TIMED_FUZE.get()
            || stack.getItem() == MunitionsItems.BODY_ONLY_PROXIMITY_FUZE.get();
    }

    /**
     * Reads a copy of the custom data, so it never changes the stack. It returns DEFAULT_SPEED
     * when the key is absent.
     */
    public static double speed(ItemStack stack) {
        CompoundTag tag = customData(stack);
        return tag.contains(SPEED_KEY) ? tag.getDouble(SPEED_KEY) : DEFAULT_SPEED;
    }

    /**
     * Stores the value as given, with no range check, so zero or negative speeds reach fire
     * unchanged.
     */
    public static void setSpeed(ItemStack stack, double speed) {
        update(stack, tag -> tag.putDouble(SPEED_KEY, speed));
    }

    public static int fuzeDelay(ItemStack stack) {
        CompoundTag tag = customData(stack);
        return tag.contains(FUZE_DELAY_KEY) ? tag.getInt(FUZE_DELAY_KEY) : DEFAULT_FUZE_DELAY;
    }

    /**
     * Values below -1 are clamped, so for example -5 is stored as -1 (no fuze). Larger values are
     * kept even if they are not one of the presets.
     */
    public static void setFuzeDelay(ItemStack stack, int ticks) {
        update(stack, tag -> tag.putInt(FUZE_DELAY_KEY, Math.max(NO_FUZE, ticks)));
    }

    /**
     * Falls back to AP both when the key is absent and, through byName, when the stored name
     * matches no mode.
     */
    public static Mode mode(ItemStack stack) {
        CompoundTag tag = customData(stack);
        return tag.contains(MODE_KEY) ? Mode.byName(tag.getString(MODE_KEY)) : Mode.AP;
    }

    public static void setMode(ItemStack stack, Mode mode) {
        update(stack, tag -> tag.putString(MODE_KEY, mode.serializedName()));
    }

    /**
     * Checks the main hand first and then the off hand, and returns without a message if neither
     * holds this gun. An unknown name becomes AP through byName. The true flag shows the text on
     * the action bar instead of in chat.
     */
    public static void selectHeldMode(ServerPlayer player, String modeName) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof MunitionsTestGunItem)) {
            stack = player.getOffhandItem();
        }
        if (!(stack.getItem() instanceof MunitionsTestGunItem)) {
            return;
        }
        Mode mode = Mode.byName(modeName);
        setMode(stack, mode);
        player.displayClientMessage(Component.literal("Munitions mode: " + mode.label())
            .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Finds the current delay in DELAY_PRESETS and stores the next one, wrapping at the end.
     * Example: stored 20 is index 2, so 60 is stored next; stored 100 wraps to -1; a stored 45 is
     * not found, so next keeps its starting value of -1.
     */
    private static void cycleFuzeDelay(ServerPlayer player, ItemStack stack) {
        int current = fuzeDelay(stack);
        int next = DELAY_PRESETS[0];
        for (int i = 0; i < DELAY_PRESETS.length; i++) {
            if (DELAY_PRESETS[i] == current) {
                next = DELAY_PRESETS[(i + 1) % DELAY_PRESETS.length];
                break;
            }
        }
        setFuzeDelay(stack, next);
        player.displayClientMessage(Component.literal("Munitions fuze: " + fuzeLabel(next))
            .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Same search as the delay cycle but with a 1e-6 tolerance for doubles. Example: radius 4.0
     * becomes 6.0, 8.0 wraps to 2.0, and 5.0 matches nothing, so it becomes 2.0. The new radius is
     * written onto the off-hand fuze stack passed in, not onto the gun.
     */
    private static void cycleBodyProximityRadius(ServerPlayer player, ItemStack stack) {
        double current = BodyOnlyProximityFuzeItem.radius(stack);
        double next = BODY_PROXIMITY_RADIUS_PRESETS[0];
        for (int i = 0; i < BODY_PROXIMITY_RADIUS_PRESETS.length; i++) {
            if (Math.abs(BODY_PROXIMITY_RADIUS_PRESETS[i] - current) < 1.0E-6D) {
                next = BODY_PROXIMITY_RADIUS_PRESETS[(i + 1) % BODY_PROXIMITY_RADIUS_PRESETS.length];
                break;
            }
        }
        BodyOnlyProximityFuzeItem.setRadius(stack, next);
        player.displayClientMessage(Component.literal("Munitions body fuze: radius=" + String.format(Locale.ROOT, "%.1f", next))
            .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Cycles the timed fuze stack passed in (the off-hand item). Example: 60 becomes 100, 500
     * wraps to 20, and an unlisted value such as 30 becomes 20.
     */
    private static void cycleTimedFuze(ServerPlayer player, ItemStack stack) {
        int current = TimedFuzeItem.timeTicks(stack);
        int next = TIMED_FUZE_PRESETS[0];
        for (int i = 0; i < TIMED_FUZE_PRESETS.length; i++) {
            if (TIMED_FUZE_PRESETS[i] == current) {
                next = TIMED_FUZE_PRESETS[(i + 1) % TIMED_FUZE_PRESETS.length];
                break;
            }
        }
        TimedFuzeItem.setTimeTicks(stack, next);
        player.displayClientMessage(Component.literal("Munitions timed fuze: " + next + " ticks")
            .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Reads all settings and picks the fuze before spawning, so the message at the end reports
     * exactly what was used.
     */
    private static void fire(ServerPlayer player, ItemStack stack) {
        double speed = speed(stack);
        int delayTicks = fuzeDelay(stack);
        Mode mode = mode(stack);
        ItemStack fuzeStack = selectedFuze(player, delayTicks);
        // The view vector is normalized so that speed alone sets how fast the shot leaves along
        // the look. Starting 0.75 ahead of the eyes keeps the spawn point in front of the player.
        // Example: looking along +Z at speed 8 while moving (0.3, 0, 0) gives velocity (0.3, 0,
        // 8).
        Vec3 direction = player.getViewVector(1.0F).normalize();
        Vec3 position = player.getEyePosition(1.0F).add(direction.scale(0.75D));
        InheritedVelocity inheritedVelocity = inheritedVelocity(player);
        Vec3 velocity = direction.scale(speed).add(inheritedVelocity.velocity());

        // A second shot while a guided missile is in flight detonates it instead of firing
        if (tryDetonateGuided(player, mode)) {
            // Returning here skips the spawn and the "Fired" message; tryDetonateGuided has
            // already sent its own message.
            return;
        }

        // Each case pairs a projectile type with its template. Plain cases use the template
        // overload of initializer. The others pass a lambda that runs the template's instance
        // initializer first and then adds per-shot settings, so those settings are written last.
        ProjectileHandle<?> handle = switch (mode) {
            case AP -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.AP_SHELL, position, velocity,
                initializer(APShellProjectile.DEFAULT_TEMPLATE, fuzeStack));
            case HE -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.HE_SHELL, position, velocity,
                initializer(HEShellProjectile.DEFAULT_TEMPLATE, fuzeStack));
            case SMOKE -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.SMOKE_SHELL, position, velocity,
                initializer(SmokeShellProjectile.DEFAULT_TEMPLATE, fuzeStack));
            case NORMAL_AP_SHOT -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.NORMAL_AP_SHOT, position, velocity,
                initializer(NormalDualCannonProjectiles.NORMAL_AP_SHOT_TEMPLATE, fuzeStack));
            case NORMAL_HE_SHELL -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.NORMAL_HE_SHELL, position, velocity,
                initializer(NormalDualCannonProjectiles.NORMAL_HE_SHELL_TEMPLATE, fuzeStack));
            case NORMAL_ANTIAIR_HE_SHELL -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.NORMAL_ANTIAIR_HE_SHELL, position, velocity,
                initializer(NormalDualCannonProjectiles.NORMAL_ANTIAIR_HE_SHELL_TEMPLATE, fuzeStack));
            case NORMAL_AP_SHELL -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.NORMAL_AP_SHELL, position, velocity,
                initializer(NormalDualCannonProjectiles.NORMAL_AP_SHELL_TEMPLATE, fuzeStack));
            case NORMAL_APBC_SHELL -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.NORMAL_APBC_SHELL, position, velocity,
                initializer(NormalDualCannonProjectiles.NORMAL_APBC_SHELL_TEMPLATE, fuzeStack));
            case NORMAL_SAP_SHELL -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.NORMAL_SAP_SHELL, position, velocity,
                initializer(NormalDualCannonProjectiles.NORMAL_SAP_SHELL_TEMPLATE, fuzeStack));
            case NORMAL_INCENDIARY_HE_SHELL -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.NORMAL_INCENDIARY_HE_SHELL, position, velocity,
                initializer(NormalDualCannonProjectiles.NORMAL_INCENDIARY_HE_SHELL_TEMPLATE, fuzeStack));
            case SHRAPNEL -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.SHRAPNEL_SHELL, position, velocity,
                initializer(ShrapnelShellProjectile.DEFAULT_PROJECTILE_TEMPLATE, fuzeStack));
            case GRAPE -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.GRAPESHOT_BAG, position, velocity,
                initializer(GrapeshotBagProjectile.DEFAULT_PROJECTILE_TEMPLATE, fuzeStack));
            case APHE_ROCKET -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.APHE_ROCKET, position, velocity,
                initializer(projectile -> {
                    APHERocketProjectile.DEFAULT_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile);
                    // The rocket is turned to face the launch direction and starts with no spin,
                    // so it begins aligned with its velocity.
                    projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
                    projectile.setAngularVelocity(Vec3.ZERO);
                }, fuzeStack));
            case MACHINE_GUN -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.MACHINE_GUN_BULLET, position, velocity,
                initializer(projectile -> {
                    // This case takes its initializer from the template's projectile() member
                    // instead of from the template itself.
                    MachineGunBulletProjectile.DEFAULT_TEMPLATE.projectile().instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile);
                    // Tracer is set after the template initializer has run, so it holds over
                    // whatever that initializer wrote.
                    projectile.set(FuzedShellData.TRACER, true);
                }, fuzeStack));
            case AP_AUTOCANNON -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.AP_AUTOCANNON, position, velocity,
                initializer(projectile -> {
                    AutocannonProjectile.DEFAULT_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile);
                    projectile.set(FuzedShellData.TRACER, true);
                }, fuzeStack));
            case FLAK_AUTOCANNON -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.FLAK_AUTOCANNON, position, velocity,
                initializer(projectile -> {
                    FlakAutocannonProjectile.DEFAULT_PROJECTILE_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile);
                    projectile.set(FuzedShellData.TRACER, true);
                }, fuzeStack));
            case APHE_BOMB -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.APHE_BOMB, position, velocity,
                initializer(projectile -> {
                    FinStabilizedBombProjectile.DEFAULT_APHE_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile);
                    // Bombs, like rockets and missiles, start oriented along the look direction
                    // with zero angular velocity.
                    projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
                    projectile.setAngularVelocity(Vec3.ZERO);
                }, fuzeStack));
            case HE_BOMB -> ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.HE_BOMB, position, velocity,
                initializer(projectile -> {
                    FinStabilizedBombProjectile.DEFAULT_HE_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile);
                    projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
                    projectile.setAngularVelocity(Vec3.ZERO);
                }, fuzeStack));
            // The target point is 320 units along the look from the spawn point and is stationary.
            // Example: spawn (0, 64, 0.75) looking along +Z gives target (0, 64, 320.75). After
            // the spawn, the handle is registered so that later HellFire-family shots can request
            // its detonation.
            case HELLFIRE_MISSILE -> {
                ProjectileHandle<GuidedMissileState> guided = ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.HELLFIRE_MISSILE, position, velocity,
                    initializer(projectile -> {
                        HellFireMissileProjectile.DEFAULT_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile);
                        projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
                        projectile.setAngularVelocity(Vec3.ZERO);
                    }, fuzeStack, state -> {
                        state.setTargetPosition(position.add(direction.scale(320.0D)));
                        state.setTargetVelocity(Vec3.ZERO);
                        state.setTargetDirection(direction);
                        state.setGuidanceStrength(1.0F);
                    }));
                GuidedDebugServerSession.trackHellFire(player, guided);
                yield guided;
            }
            // Tau state gets only a direction and guidance strength, with no target position or
            // velocity, unlike the HellFire cases.
            case TAU_MISSILE -> {
                ProjectileHandle<GuidedMissileState> guided = ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.TAU_MISSILE, position, velocity,
                    initializer(projectile -> {
                        TauMissileProjectile.DEFAULT_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile);
                        projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
                        projectile.setAngularVelocity(Vec3.ZERO);
                    }, fuzeStack, state -> {
                        state.setTargetDirection(direction);
                        state.setGuidanceStrength(1.0F);
                    }));
                GuidedDebugServerSession.trackTau(player, guided);
                yield guided;
            }
            // The simple HellFire shares the HellFire tracking, and tryDetonateGuided groups them,
            // so either mode can detonate the other's tracked missile.
            case SIMPLE_HELLFIRE_MISSILE -> {
                ProjectileHandle<GuidedMissileState> guided = ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.SIMPLE_HELLFIRE_MISSILE, position, velocity,
                    initializer(projectile -> {
                        SimpleHellFireMissileProjectile.DEFAULT_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile);
                        projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
                        projectile.setAngularVelocity(Vec3.ZERO);
                    }, fuzeStack, state -> {
                        state.setTargetPosition(position.add(direction.scale(320.0D)));
                        state.setTargetVelocity(Vec3.ZERO);
                        state.setTargetDirection(direction);
                        state.setGuidanceStrength(1.0F);
                    }));
                GuidedDebugServerSession.trackHellFire(player, guided);
                yield guided;
            }
            // The simple Tau shares the Tau tracking and detonation request in the same way.
            case SIMPLE_TAU_MISSILE -> {
                ProjectileHandle<GuidedMissileState> guided = ShaolibProjectiles.spawn(player.serverLevel(), MunitionsProjectiles.SIMPLE_TAU_MISSILE, position, velocity,
                    initializer(projectile -> {
                        SimpleTauMissileProjectile.DEFAULT_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile);
                        projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
                        projectile.setAngularVelocity(Vec3.ZERO);
                    }, fuzeStack, state -> {
                        state.setTargetDirection(direction);
                        state.setGuidanceStrength(1.0F);
                    }));
                GuidedDebugServerSession.trackTau(player, guided);
                yield guided;
            }
        };

        // Reports the handle id, the speed to two decimals, the size of the inherited velocity and
        // which estimate supplied it, and the fuze description.
        player.displayClientMessage(Component.literal("Fired " + mode.label() + " #" + handle.id()
                + " speed=" + String.format(Locale.ROOT, "%.2f", speed)
                + " inherited=" + String.format(Locale.ROOT, "%.2f", inheritedVelocity.velocity().length()) + "/" + inheritedVelocity.source()
                + " fuze=" + fuzeLabel(fuzeStack, delayTicks))
            .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Only the four guided modes ask the session. Every other mode gets an empty result and
     * returns false, so fire goes on to spawn. A non-empty id means the session accepted a
     * request, and the shot is used up on it.
     */
    private static boolean tryDetonateGuided(ServerPlayer player, Mode mode) {
        OptionalLong handleId = switch (mode) {
            case HELLFIRE_MISSILE, SIMPLE_HELLFIRE_MISSILE -> GuidedDebugServerSession.requestHellFireDetonation(player);
            case TAU_MISSILE, SIMPLE_TAU_MISSILE -> GuidedDebugServerSession.requestTauDetonation(player);
            default -> OptionalLong.empty();
        };
        if (handleId.isEmpty()) {
            return false;
        }
        player.displayClientMessage(Component.literal("Detonate requested for " + mode.label() + " #" + handleId.orElseThrow())
            .withStyle(ChatFormatting.YELLOW), true);
        return true;
    }

    // Picks the largest of several estimates of the player's current motion
    private static InheritedVelocity inheritedVelocity(ServerPlayer player) {
        // Per-tick movement worked out from this tick's position minus the previous tick's stored
        // position.
        Vec3 displacementVelocity = new Vec3(
            player.getX() - player.xOld,
            player.getY() - player.yOld,
            player.getZ() - player.zOld
        );
        // The duck-typed interface is present only when the entity implements it; otherwise this
        // estimate is zero and cannot win.
        Vec3 mixinVelocity = player instanceof VelocityTrackedEntity tracked ? tracked.shaolib_munitions$lastMoveVelocity() : Vec3.ZERO;
        // The order matters only on ties: strongest needs a strictly larger length, so among equal
        // estimates the earlier one here (mixin, then old, then delta) wins.
        return strongest(
            new InheritedVelocity(mixinVelocity, "mixin"),
            new InheritedVelocity(displacementVelocity, "old"),
            new InheritedVelocity(player.getDeltaMovement(), "delta")
        );
    }

    /**
     * Compares squared lengths, which keeps the same order without square roots. Example: mixin
     * (0,0,0), old (0.2,0,0) with 0.04, delta (0,-0.08,0) with 0.0064 picks "old". If all are
     * zero, the starting "none" entry is returned.
     */
    private static InheritedVelocity strongest(InheritedVelocity... candidates) {
        InheritedVelocity strongest = new InheritedVelocity(Vec3.ZERO, "none");
        for (InheritedVelocity candidate : candidates) {
            if (candidate.velocity().lengthSqr() > strongest.velocity().lengthSqr()) {
                strongest = candidate;
            }
        }
        return strongest;
    }

    /**
     * Pairs the chosen vector with a short source label that appears in the fire message.
     */
    private record InheritedVelocity(Vec3 velocity, String source) {
    }

    /**
     * Builds the instance initializer from a template with the IF_ALREADY_LOADED chunk policy,
     * then delegates with no extra state setup.
     */
    private static <S extends FuzedMunitionState> ProjectileSpawnInitializer<S> initializer(
        MunitionProjectileTemplateSettings<?> template,
        ItemStack fuzeStack
    ) {
        return initializer(template.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), fuzeStack);
    }

    /**
     * For callers that customize the instance but not the state; the state step only installs the
     * fuze.
     */
    private static <S extends FuzedMunitionState> ProjectileSpawnInitializer<S> initializer(
        Consumer<ProjectileInstance> instanceInitializer,
        ItemStack fuzeStack
    ) {
        return initializer(instanceInitializer, fuzeStack, ignored -> {
        });
    }

    /**
     * The instance initializer runs as the first half of both(). The state half installs the fuze
     * first, skipping empty stacks, and then runs stateInitializer, so guidance settings are
     * applied after fuze installation.
     */
    private static <S extends FuzedMunitionState> ProjectileSpawnInitializer<S> initializer(
        Consumer<ProjectileInstance> instanceInitializer,
        ItemStack fuzeStack,
        Consumer<S> stateInitializer
    ) {
        return ProjectileSpawnInitializer.both(
            instanceInitializer,
            spawned -> {
                if (!fuzeStack.isEmpty()) {
                    spawned.state().installFuze(fuzeStack);
                }
                stateInitializer.accept(spawned.state());
            }
        );
    }

    /**
     * A fuze in the off hand wins, except an impact delay fuze: that one only drives the delay
     * cycling, and the delay comes from the gun's stored setting. The copy trimmed to one item is
     * what gets installed, leaving the held stack itself unchanged. With no usable off-hand fuze,
     * a delay of 0 or more builds a fresh impact delay fuze, while -1 gives EMPTY and no fuze is
     * installed.
     */
    private static ItemStack selectedFuze(ServerPlayer player, int delayTicks) {
        ItemStack offhand = player.getOffhandItem();
        if (!offhand.isEmpty() && offhand.getItem() instanceof MunitionFuzeItem && offhand.getItem() != MunitionsItems.IMPACT_DELAY_FUZE.get()) {
            ItemStack fuze = offhand.copy();
            fuze.setCount(1);
            return fuze;
        }
        if (delayTicks >= 0) {
            ItemStack fuze = new ItemStack(MunitionsItems.IMPACT_DELAY_FUZE.get());
            ImpactDelayFuzeItem.setDelayTicks(fuze, delayTicks);
            return fuze;
        }
        return ItemStack.EMPTY;
    }

    /**
     * An empty stack here only happens when no fuze was chosen, so it falls back to the delay
     * text, which prints "none" for -1. Impact delay fuzes and any other fuze kind use their
     * display name.
     */
    private static String fuzeLabel(ItemStack fuzeStack, int delayTicks) {
        if (fuzeStack.isEmpty()) {
            return fuzeLabel(delayTicks);
        }
        if (fuzeStack.getItem() == MunitionsItems.BODY_ONLY_PROXIMITY_FUZE.get()) {
            return "body proximity r=" + String.format(Locale.ROOT, "%.1f", BodyOnlyProximityFuzeItem.radius(fuzeStack));
        }
        if (fuzeStack.getItem() == MunitionsItems.TIMED_FUZE.get()) {
            return "timed " + TimedFuzeItem.timeTicks(fuzeStack) + " ticks";
        }
        return fuzeStack.getHoverName().getString();
    }

    private static String fuzeLabel(int delayTicks) {
        return delayTicks < 0 ? "none" : delayTicks + " ticks";
    }

    /**
     * An absent component reads as an empty tag. copyTag hands back a separate tag, so edits never
     * reach the stack until update writes them back.
     */
    private static CompoundTag customData(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Reads a copy, lets the caller change it, and then stores a new component built from the
     * changed tag; without the set call the change would be lost.
     */
    private static void update(ItemStack stack, TagUpdater updater) {
        CompoundTag tag = customData(stack);
        updater.update(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @FunctionalInterface
    private interface TagUpdater {
        void update(CompoundTag tag);
    }

    /**
     * serializedName is what is stored in the stack tag and what selectHeldMode takes; label is
     * only used in player-facing messages.
     */
    public enum Mode {
        AP("ap", "AP shell"),
        HE("he", "HE shell"),
        SMOKE("smoke", "Smoke shell"),
        NORMAL_AP_SHOT("normal_ap_shot", "Normal AP shot"),
        NORMAL_HE_SHELL("normal_he_shell", "Normal HE shell"),
        NORMAL_ANTIAIR_HE_SHELL("normal_antiair_he_shell", "Normal antiair HE shell"),
        NORMAL_AP_SHELL("normal_ap_shell", "Normal AP shell"),
        NORMAL_APBC_SHELL("normal_apbc_shell", "Normal APBC shell"),
        NORMAL_SAP_SHELL("normal_sap_shell", "Normal SAP shell"),
        NORMAL_INCENDIARY_HE_SHELL("normal_incendiary_he_shell", "Normal incendiary HE shell"),
        SHRAPNEL("shrapnel", "Shrapnel shell"),
        GRAPE("grape", "Grape shot"),
        APHE_ROCKET("aphe_rocket", "APHE rocket"),
        MACHINE_GUN("machine_gun", "Machine gun bullet"),
        AP_AUTOCANNON("ap_autocannon", "AP autocannon"),
        FLAK_AUTOCANNON("flak_autocannon", "Flak autocannon"),
        APHE_BOMB("aphe_bomb", "APHE bomb"),
        HE_BOMB("he_bomb", "HE bomb"),
        HELLFIRE_MISSILE("hellfire_missile", "HellFire missile"),
        TAU_MISSILE("tau_missile", "Tau missile"),
        SIMPLE_HELLFIRE_MISSILE("simple_hellfire_missile", "Simple HellFire missile"),
        SIMPLE_TAU_MISSILE("simple_tau_missile", "Simple Tau missile");

        private final String serializedName;
        private final String label;

        Mode(String serializedName, String label) {
            this.serializedName = serializedName;
            this.label = label;
        }

        public String serializedName() {
            return serializedName;
        }

        public String label() {
            return label;
        }

        /**
         * The match is case-insensitive, so "HE" and "he" both give HE. Null or unknown names give
         * AP, since equalsIgnoreCase returns false for null.
         */
        public static Mode byName(String name) {
            for (Mode mode : values()) {
                if (mode.serializedName.equalsIgnoreCase(name)) {
                    return mode;
                }
            }
            return AP;
        }
    }
}
