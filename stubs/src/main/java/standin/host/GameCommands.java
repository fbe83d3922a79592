// Part of the stand-in host: the game commands the console needs for input (/setblock, /fill, /tp,
// /give, /summon, /reload, /sable assemble|list), registered into the server's dispatcher as a mod's.
package standin.host;

import static com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static net.minecraft.commands.Commands.argument;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

final class GameCommands {
    /** A namespaced id such as minecraft:stone. */
    private static final ArgumentType<ResourceLocation> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Invalid id");
        }
        return id;
    };

    private GameCommands() {
    }

    static void register(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        // Positions here are plain integers, so the relative ~ and ^ forms that vanilla /setblock
        // and /fill accept are rejected. The block is given by id alone and placed in its default
        // state; vanilla also parses state properties and NBT.
        dispatcher.register(op("setblock").then(pos("", argument("block", ID).executes(c -> fill(c, "", "")))));
        dispatcher.register(op("fill").then(pos("1", pos("2", argument("block", ID).executes(c -> fill(c, "1", "2"))))));
        // Coordinates here must be absolute and always move the executing player; vanilla /tp also
        // accepts relative ~ and ^ forms and entity targets.
        dispatcher.register(op("tp").then(argument("x", coord(true)).then(argument("y", coord(false)).then(argument("z", coord(true))
                .executes(c -> teleport(c, false))
                .then(argument("yaw", doubleArg()).then(argument("pitch", doubleArg()).executes(c -> teleport(c, true))))))));
        // Only an item id is taken here; vanilla /give also requires targets and takes an optional
        // count.
        dispatcher.register(op("give").then(argument("item", ID).executes(GameCommands::give)));
        // The position is required here, whereas vanilla /summon makes it optional, defaulting to
        // the source's position, and also takes NBT.
        dispatcher.register(op("summon").then(argument("entity", ID).then(argument("x", coord(true)).then(argument("y", coord(false))
                .then(argument("z", coord(true)).executes(GameCommands::summon))))));
        dispatcher.register(op("reload").executes(GameCommands::reload));
        dispatcher.register(op("sable")
                .then(Commands.literal("assemble").then(pos("1", argument("x2", integer()).then(argument("y2", integer())
                        .then(argument("z2", integer()).executes(GameCommands::assemble))))))
                .then(Commands.literal("list").executes(GameCommands::list)));
    }

    /** A coordinate; a whole x or z means the middle of that block, as the game reads it. */
    private static ArgumentType<Double> coord(boolean center) {
        return reader -> {
            int start = reader.getCursor();
            double value = reader.readDouble();
            return center && reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0 ? value + 0.5 : value;
        };
    }

    private static LiteralArgumentBuilder<CommandSourceStack> op(String name) {
        return Commands.literal(name).requires(source -> source.hasPermission(2));
    }

    /** Arguments x, y, z (suffixed) followed by next. */
    private static ArgumentBuilder<CommandSourceStack, ?> pos(String suffix, ArgumentBuilder<CommandSourceStack, ?> next) {
        return argument("x" + suffix, integer()).then(argument("y" + suffix, integer()).then(argument("z" + suffix, integer()).then(next)));
    }

    private static BlockPos blockPos(CommandContext<CommandSourceStack> context, String suffix) {
        return new BlockPos(IntegerArgumentType.getInteger(context, "x" + suffix), IntegerArgumentType.getInteger(context, "y" + suffix),
                IntegerArgumentType.getInteger(context, "z" + suffix));
    }

    private static <T> T lookup(Registry<T> registry, CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument(name, ResourceLocation.class);
        T value = registry.get(id);
        if (value == null) {
            throw new CommandSyntaxException("Unknown " + name + " '" + id + "'");
        }
        return value;
    }

    private static int fill(CommandContext<CommandSourceStack> context, String from, String to) throws CommandSyntaxException {
        Block block = lookup(BuiltInRegistries.BLOCK, context, "block");
        int changed = 0;
        // Every block in the box is set, however large the box is; vanilla /fill by default
        // refuses a region of more than 32768 blocks.
        for (BlockPos pos : BlockPos.betweenClosed(blockPos(context, from), blockPos(context, to))) {
            changed += context.getSource().getLevel().setBlock(pos.immutable(), block.defaultBlockState(), Level.UPDATE_ALL) ? 1 : 0;
        }
        if (changed == 0) {
            throw new CommandSyntaxException("No blocks were changed");
        }
        int count = changed;
        context.getSource().sendSuccess(() -> Component.literal(from.isEmpty() ? "Changed the block at " + blockPos(context, from).toShortString()
                : "Successfully filled " + count + " block(s)"), true);
        return changed;
    }

    private static int teleport(CommandContext<CommandSourceStack> context, boolean look) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        double x = DoubleArgumentType.getDouble(context, "x");
        double y = DoubleArgumentType.getDouble(context, "y");
        double z = DoubleArgumentType.getDouble(context, "z");
        player.moveTo(x, y, z, look ? (float) DoubleArgumentType.getDouble(context, "yaw") : player.getYRot(),
                look ? (float) DoubleArgumentType.getDouble(context, "pitch") : player.getXRot());
        context.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f (yaw %.1f, pitch %.1f)",
                player.getGameProfile().getName(), x, y, z, player.getYRot(), player.getXRot())), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Item item = lookup(BuiltInRegistries.ITEM, context, "item");
        var player = context.getSource().getPlayerOrException();
        // The new single item replaces whatever the main hand held, unlike vanilla /give, which
        // adds the stack to the inventory.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        context.getSource().sendSuccess(() -> Component.literal("Gave 1 [" + item + "] to " + player.getGameProfile().getName()), true);
        return 1;
    }

    private static int summon(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Entity entity = lookup(BuiltInRegistries.ENTITY_TYPE, context, "entity").create(context.getSource().getLevel());
        if (entity == null) {
            throw new CommandSyntaxException("Unable to summon entity");
        }
        entity.setPos(DoubleArgumentType.getDouble(context, "x"), DoubleArgumentType.getDouble(context, "y"), DoubleArgumentType.getDouble(context, "z"));
        context.getSource().getLevel().addFreshEntity(entity);
        context.getSource().sendSuccess(() -> Component.literal("Summoned new " + entity), true);
        return 1;
    }

    private static int reload(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
        try {
            Host.reloadData(context.getSource().getServer());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        context.getSource().getServer().reloadCommands();
        return 1;
    }

    private static int assemble(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerSubLevel body;
        try {
            body = ServerSubLevelContainer.assemble(context.getSource().getLevel(), blockPos(context, "1"), blockPos(context, "2"));
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException(e.getMessage());
        }
        context.getSource().sendSuccess(() -> Component.literal("Assembled body " + body.getUniqueId() + " of mass " + body.mass()), true);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(context.getSource().getLevel());
        List<ServerSubLevel> bodies = container == null ? List.of() : List.copyOf(container.getAllSubLevels());
        context.getSource().sendSuccess(() -> Component.literal(bodies.size() + " bodies"), false);
        for (ServerSubLevel body : bodies) {
            var p = body.logicalPose().position();
            var v = body.velocity();
            context.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Body %s at %.2f %.2f %.2f velocity %.3f %.3f %.3f mass %.1f",
                    body.getUniqueId(), p.x, p.y, p.z, v.x, v.y, v.z, body.mass())), false);
        }
        return bodies.size();
    }
}
