// Stand-in for the host (Minecraft): the command argument of a dimension, given by its id.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2181 implements ArgumentType<String> {
    public static class_2181 method_9288() {
        return new class_2181();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String id = reader.readUnquotedString();
        if (id.isEmpty() || !id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
            throw new CommandSyntaxException("Invalid dimension id '" + id + "'");
        }
        // This yields a String with the minecraft namespace added, while Minecraft's argument
        // yields an identifier object.
        return id.contains(":") ? id : "minecraft:" + id;
    }

    public static class_3218 method_9289(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String id = context.getArgument(name, String.class);
        class_3218 level = context.getSource().method_9211().method_3847(class_5321.of(class_7924.DIMENSION.method_29177(), id));
        if (level == null) {
            throw new CommandSyntaxException("Unknown dimension '" + id + "'");
        }
        return level;
    }
}
