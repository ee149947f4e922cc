// Stand-in for the host (brigadier): a node of the command tree, built by chained calls: its children, who may use
// it, and what it runs when the line ends there.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        // Literals are tried before arguments.
        if (child instanceof LiteralArgumentBuilder) {
            int firstArgument = 0;
            while (firstArgument < children.size() && children.get(firstArgument) instanceof LiteralArgumentBuilder) {
                firstArgument++;
            }
            children.add(firstArgument, child);
        } else {
            children.add(child);
        }
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getChildren() {
        return children;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /**
     * Reads this node's word at the reader's cursor: true and the value stored in {@code arguments} when it matches,
     * false when it does not, an exception when it is this node's but malformed.
     */
    public abstract boolean read(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;
}
