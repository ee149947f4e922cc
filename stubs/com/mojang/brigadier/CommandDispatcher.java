// Stand-in for the host (brigadier): the registered commands, and running a command line through them word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    /**
     * Parses {@code line} through the command tree and runs the command it ends on. Nodes whose requirement the
     * source does not meet are not seen.
     */
    public int execute(String line, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(line);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                }
                reader.skip();
            }
            node = child(node.getChildren(), reader, arguments, source, line);
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> child(List<ArgumentBuilder<S, ?>> children, StringReader reader,
                                        Map<String, Object> arguments, S source, String line)
            throws CommandSyntaxException {
        CommandSyntaxException failure = null;
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.canUse(source)) {
                continue;
            }
            try {
                if (child.read(reader, arguments)) {
                    // The first child that reads is kept, and its siblings are never retried if
                    // the rest of the line then fails. Brigadier parses every child that applies
                    // and keeps the best result.
                    return child;
                }
            } catch (CommandSyntaxException malformed) {
                failure = malformed;
                reader.setCursor(start);
            }
        }
        throw failure != null ? failure
                : new CommandSyntaxException("Unknown or incomplete command: " + line + " <--[HERE at position " + start + "]");
    }
}
