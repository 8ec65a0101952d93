// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: a literal or argument node with its children, requirement and command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> argumentType;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    /** argumentType null makes a literal node matching its name. */
    public CommandNode(String name, ArgumentType<?> argumentType, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.argumentType = argumentType;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public List<CommandNode<S>> getChildren() { return children; }
    /**
     * A child is always appended, even beside one of the same name; Brigadier merges it into the
     * existing child.
     */
    public void addChild(CommandNode<S> child) { children.add(child); }
    public boolean canUse(S source) { return requirement.test(source); }

    /** Consumes this node's word from the reader; false when the word does not match. */
    public boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (argumentType == null) {
            if (name.equals(reader.readUnquotedString())) return true;
            reader.setCursor(start);
            return false;
        }
        arguments.put(name, argumentType.parse(reader));
        return true;
    }
}
