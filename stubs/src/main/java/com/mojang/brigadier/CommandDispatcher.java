// Stand-in for Mojang's com.mojang.brigadier.CommandDispatcher: holds the command tree, parses
// input against it (literals, typed arguments with range checks, requirements) and runs the command.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    /**
     * Adds the literal's tree; a literal already present is merged with it.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses input (without a leading slash) and runs the command it reaches. Throws
     * CommandSyntaxException for unknown, incomplete or out-of-range input, or for nodes the
     * source may not use.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Match<S> match = parse(root, reader, source, new LinkedHashMap<>());
        if (match.failure != null) {
            throw match.failure;
        }
        return match.command.run(new CommandContext<>(source, match.arguments));
    }

    private Match<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            return node.getCommand() != null
                    ? new Match<>(node.getCommand(), arguments, null)
                    : Match.fail(CommandSyntaxException.at(reader, "Unknown or incomplete command"));
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                return Match.fail(CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data"));
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // Children are tried in the order they were added, and the first branch that reaches a
        // command wins. Brigadier's own dispatcher instead takes only the literal child named by
        // the next word when one exists, and otherwise tries the argument children.
        for (CommandNode<S> child : node.getChildren()) {
            reader.setCursor(start);
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> branch = new LinkedHashMap<>(arguments);
            if (child instanceof LiteralCommandNode<S> literal) {
                String word = readWord(reader);
                if (!word.equals(literal.getLiteral())) {
                    continue;
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    Object value = argument.getType().parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                    }
                    branch.put(argument.getName(), value);
                } catch (CommandSyntaxException e) {
                    error = furthest(error, e);
                    continue;
                }
            }
            Match<S> match = parse(child, reader, source, branch);
            if (match.failure == null) {
                return match;
            }
            error = furthest(error, match.failure);
        }
        reader.setCursor(start);
        return Match.fail(error != null ? error : CommandSyntaxException.at(reader, "Unknown or incomplete command"));
    }

    /**
     * The error that got furthest into the input, so the deepest failing argument is reported.
     */
    private static CommandSyntaxException furthest(CommandSyntaxException known, CommandSyntaxException next) {
        return known == null || next.getCursor() > known.getCursor() ? next : known;
    }

    private static String readWord(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments, CommandSyntaxException failure) {
        static <S> Match<S> fail(CommandSyntaxException failure) {
            return new Match<>(null, Map.of(), failure);
        }
    }
}
