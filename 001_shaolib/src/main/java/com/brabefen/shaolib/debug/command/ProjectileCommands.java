/*
 * Registers the operator-only "shaolib projectile" command tree on the NeoForge event bus and
 * sends each subcommand to a handler. "debug fire" spawns a debug bolt from the player's eyes
 * without needing any item. The "testgun" subcommands write one setting at a time onto the Test
 * Gun held in the main hand through TestGunItem's static setters, and later shots from that gun
 * read those settings back. If no gun is held, the handler sends a failure message and returns 0;
 * on success it returns 1. register() must run before the server posts RegisterCommandsEvent, or
 * the tree is never added.
 */
package com.brabefen.shaolib.debug.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.debug.item.TestGunItem;
import com.brabefen.shaolib.debug.projectile.DebugProjectiles;
import com.brabefen.shaolib.debug.projectile.test.TestProjectiles;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ProjectileCommands {

    /**
     * Speed that "debug fire" uses when no speed argument is given. It becomes the exact length of
     * the velocity because the view direction is normalised first. It is separate from
     * TestGunItem.DEFAULT_SPEED.
     */
    private static final double DEFAULT_SPEED = 2.0;

    private ProjectileCommands() {
    }

    /**
     * This only adds a listener. The tree itself is built each time NeoForge posts
     * RegisterCommandsEvent, so this call has to happen during setup, before that event.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ProjectileCommands::registerCommands);
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The permission check on the root literal gates every subcommand below it. Brigadier enforces
     * the numeric bounds before any handler runs, so handlers only ever see speed 0.1–8.0 for
     * fire, speed 0.1–16.0 for the gun, ticks 1–200 and degrees 0.1–45.0. Input outside these
     * ranges is rejected. "fire" works with or without a speed and falls back to DEFAULT_SPEED.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("shaolib")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("projectile")
                                .then(Commands.literal("debug")
                                        .then(Commands.literal("fire")
                                                .executes(context -> fire(context, DEFAULT_SPEED))
                                                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.1, 8.0))
                                                        .executes(context -> fire(context, DoubleArgumentType.getDouble(context, "speed"))))))
                                .then(Commands.literal("testgun")
                                        .then(Commands.literal("speed")
                                                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.1, 16.0))
                                                        .executes(context -> setSpeed(context, DoubleArgumentType.getDouble(context, "speed")))))
                                        .then(Commands.literal("mode")
                                                .then(Commands.argument("mode", StringArgumentType.word())
                                                        .executes(context -> setMode(context, StringArgumentType.getString(context, "mode")))))
                                        .then(Commands.literal("loadPolicy")
                                                .then(Commands.argument("policy", StringArgumentType.word())
                                                        .executes(context -> setLoadPolicy(context, StringArgumentType.getString(context, "policy")))))
                                        .then(Commands.literal("fuzeDelay")
                                                .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 200))
                                                        .executes(context -> setFuzeDelay(context, IntegerArgumentType.getInteger(context, "ticks")))))
                                        .then(Commands.literal("guidedTurn")
                                                .then(Commands.argument("degrees", DoubleArgumentType.doubleArg(0.1, 45.0))
                                                        .executes(context -> setGuidedTurn(context, DoubleArgumentType.getDouble(context, "degrees")))))))
        );
    }

    private static int fire(CommandContext<CommandSourceStack> context, double speed) {
        ServerPlayer player = requirePlayer(context);
        Vec3 direction = player.getViewVector(1.0F).normalize();
        // Starts the bolt 0.75 blocks along the unit view vector, so it begins in front of the eye
        // position and not at it.
        Vec3 position = player.getEyePosition(1.0F).add(direction.scale(0.75));
        // The velocity length equals speed. For example, looking straight along +X with speed 2.0
        // gives (2, 0, 0).
        Vec3 velocity = direction.scale(speed);
        ProjectileInstance projectile = ShaolibProjectiles.spawnInstance(
                player.serverLevel(),
                DebugProjectiles.DEBUG_BOLT,
                position,
                velocity,
                debugProjectile -> {
                    // This initializer runs on the newly spawned projectile and gives it the
                    // flying state and the flying colour.
                    debugProjectile.set(DebugProjectiles.STATE, DebugProjectiles.STATE_FLYING);
                    debugProjectile.set(DebugProjectiles.COLOR, DebugProjectiles.COLOR_FLYING);
                }
        );
        // The reported id comes from the instance that spawnInstance returned. Passing false keeps
        // the message from being broadcast to other operators.
        context.getSource().sendSuccess(() -> Component.literal("Spawned debug projectile #" + projectile.id() + " speed=" + speed).withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * A source that is not a player, such as the console or a command block, makes
     * getPlayerOrException throw. That exception is rethrown as an unchecked
     * IllegalStateException, so callers either get a ServerPlayer or the command aborts.
     */
    private static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> context) {
        try {
            return context.getSource().getPlayerOrException();
        } catch (CommandSyntaxException exception) {
            throw new IllegalStateException("This command requires a player", exception);
        }
    }

    /**
     * Every testgun handler follows this pattern: resolve the held gun, return 0 if requireTestGun
     * has already reported a failure, otherwise write one setting onto the stack and return 1.
     */
    private static int setSpeed(CommandContext<CommandSourceStack> context, double speed) {
        ItemStack stack = requireTestGun(context);
        if (stack.isEmpty()) {
            return 0;
        }
        TestGunItem.setSpeed(stack, speed);
        context.getSource().sendSuccess(() -> Component.literal("Test gun speed = " + speed).withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    private static int setMode(CommandContext<CommandSourceStack> context, String modeName) {
        ItemStack stack = requireTestGun(context);
        if (stack.isEmpty()) {
            return 0;
        }
        // What an unknown name resolves to depends on Mode.byName. The feedback prints
        // mode.serializedName(), so the player sees the mode that was stored rather than the word
        // they typed.
        var mode = TestProjectiles.Mode.byName(modeName);
        TestGunItem.setMode(stack, mode);
        context.getSource().sendSuccess(() -> Component.literal("Test gun mode = " + mode.serializedName()).withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    private static int setLoadPolicy(CommandContext<CommandSourceStack> context, String policyName) {
        ItemStack stack = requireTestGun(context);
        if (stack.isEmpty()) {
            return 0;
        }
        // An unrecognised policy name does not fail the command. It maps to a fallback policy, and
        // the message prints policy.name(), so the fallback is visible to the player.
        ProjectileChunkLoadPolicy policy = parsePolicy(policyName);
        TestGunItem.setLoadPolicy(stack, policy);
        context.getSource().sendSuccess(() -> Component.literal("Test gun kinetic load policy = " + policy.name()).withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    private static int setFuzeDelay(CommandContext<CommandSourceStack> context, int ticks) {
        ItemStack stack = requireTestGun(context);
        if (stack.isEmpty()) {
            return 0;
        }
        TestGunItem.setFuzeDelay(stack, ticks);
        context.getSource().sendSuccess(() -> Component.literal("Test gun fuze delay = " + ticks + " ticks").withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    private static int setGuidedTurn(CommandContext<CommandSourceStack> context, double degrees) {
        ItemStack stack = requireTestGun(context);
        if (stack.isEmpty()) {
            return 0;
        }
        // The gun stores the turn rate as a float, so the argument is narrowed here, while the
        // feedback still prints the original double.
        TestGunItem.setGuidedTurnDegrees(stack, (float) degrees);
        context.getSource().sendSuccess(() -> Component.literal("Test gun guided turn = " + degrees + " deg/tick").withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Only the main hand is checked, so a gun held only in the off hand is rejected. After sending
     * the failure text this returns ItemStack.EMPTY as a sentinel, and every caller must test
     * isEmpty() before writing to the result.
     */
    private static ItemStack requireTestGun(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = requirePlayer(context);
        ItemStack stack = player.getMainHandItem();
        if (!TestGunItem.isTestGun(stack)) {
            context.getSource().sendFailure(Component.literal("Hold a Shaolib Test Gun in your main hand").withStyle(ChatFormatting.RED));
            return ItemStack.EMPTY;
        }
        return stack;
    }

    private static ProjectileChunkLoadPolicy parsePolicy(String policyName) {
        // Matching is case-insensitive and uses Locale.ROOT, so it does not change with the
        // server's locale. For example, "SYNC" lowercases to "sync" and yields SYNC_LOAD, and
        // "If_Loaded" yields IF_ALREADY_LOADED.
        return switch (policyName.toLowerCase(Locale.ROOT)) {
            case "never" -> ProjectileChunkLoadPolicy.NEVER;
            case "loaded", "if_loaded", "ifalreadyloaded", "if_already_loaded" -> ProjectileChunkLoadPolicy.IF_ALREADY_LOADED;
            case "sync", "sync_load", "load" -> ProjectileChunkLoadPolicy.SYNC_LOAD;
            // Any other word, including a typo, silently gets the same policy as the "loaded"
            // aliases.
            default -> ProjectileChunkLoadPolicy.IF_ALREADY_LOADED;
        };
    }
}
