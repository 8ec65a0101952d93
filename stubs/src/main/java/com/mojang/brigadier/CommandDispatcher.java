// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: registered command trees, and execution of a command line against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    /** Runs a command line (without the leading slash) for source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (true) {
            reader.skipWhitespace();
            if (!reader.canRead()) break;
            CommandNode<S> next = matchChild(node.getChildren(), reader, source, arguments);
            if (next == null) {
                throw new CommandSyntaxException(node == root
                    ? "Unknown or incomplete command: " + input
                    : "Incorrect argument for command at: " + reader.getRemaining());
            }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> matchChild(List<CommandNode<S>> children, StringReader reader, S source,
                                      Map<String, Object> arguments) throws CommandSyntaxException {
        for (CommandNode<S> child : children) {
            // The first usable child that parses wins, whereas Brigadier itself tries every child
            // and keeps the best parse.
            if (child.canUse(source) && child.parse(reader, arguments)) return child;
        }
        return null;
    }
}
