// Stand-in for the host (Minecraft): the command argument of a column position, two integers x z.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2264 implements ArgumentType<class_2265> {
    public static class_2264 method_9701() {
        return new class_2264();
    }

    @Override
    public class_2265 parse(StringReader reader) throws CommandSyntaxException {
        // Only plain integers are read here. Minecraft's version also accepts ~ coordinates, taken
        // relative to the command source.
        int x = reader.readInt();
        if (!reader.canRead() || reader.peek() != ' ') {
            throw new CommandSyntaxException("Incomplete (expected 2 coordinates)");
        }
        reader.skip();
        return new class_2265(x, reader.readInt());
    }

    public static class_2265 method_9702(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, class_2265.class);
    }
}
