// Stand-in for the host (Minecraft's dedicated server): the console example that starts the program. It starts a
// stand-in server on a world folder with one operator online at 0, 0, starts the mod and registers /pregen as the
// Commands mixin does, then runs each line of standard input as that player's command and prints what the player
// is sent. "stop" ends it, as does the end of input once a running /pregen task has ended.
package net.minecraft.server;

import com.example.pregen.PreGenCommand;
import com.example.pregen.fabric.FabricEntrypoint;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7157;

public final class ConsoleServer {
    private final MinecraftServer server;
    private final class_2170 commands;
    private final class_2168 source;

    private ConsoleServer(MinecraftServer server, class_2170 commands, class_2168 source) {
        this.server = server;
        this.commands = commands;
        this.source = source;
    }

    public static void main(String[] args) throws Exception {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        long seed = args.length > 1 ? Long.parseLong(args[1]) : 20261218L;
        ConsoleServer console = start(world, seed, System.out::println);
        System.out.println("Server started on " + world.toAbsolutePath().normalize() + "; type /pregen commands, or stop.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().replaceFirst("^/", "").equals("stop")) {
            if (!line.isBlank()) console.run(line);
        }
        if (line == null) console.awaitPregen();
        console.stop();
    }

    /** Starts the server and the mod; {@code out} gets every line printed. */
    public static ConsoleServer start(Path world, long seed, Consumer<String> out) {
        MinecraftServer server = new MinecraftServer(world, seed);
        FabricLoader.getInstance().setConfigDir(world.toAbsolutePath().normalize().getParent().resolve("config"));
        new FabricEntrypoint().onInitialize();

        class_2170.class_5364 selection = class_2170.class_5364.DEDICATED;
        class_7157 buildContext = new class_7157();
        class_2170 commands = new class_2170(selection, buildContext);
        PreGenCommand.register(commands.field_9832, buildContext, selection);

        class_3218 overworld = server.overworld();
        class_3222 player = new class_3222(4, overworld, 0, 0,
                packet -> out.accept(packet.toString().replaceAll("§.", "")));
        server.method_3760().add(player);
        server.method_5385(() -> {
            overworld.method_14178().field_17254.holdAround(player.chunkX(), player.chunkZ());
            return null;
        }).join();
        return new ConsoleServer(server, commands, new class_2168(server, overworld, player, 4, player::method_43496));
    }

    public MinecraftServer server() {
        return server;
    }

    /** Runs one command line (a leading / is dropped) as the player, on the server thread. */
    public void run(String line) {
        run(line, source);
    }

    /** Runs one command line as {@code source}; a line that cannot be parsed or run gives it an error. */
    public void run(String line, class_2168 source) {
        String command = line.trim().startsWith("/") ? line.trim().substring(1) : line.trim();
        server.method_5385(() -> {
            try {
                commands.field_9832.execute(command, source);
            } catch (CommandSyntaxException failure) {
                source.method_9213(class_2561.method_43470("§c" + failure.getMessage()));
            }
            return null;
        }).join();
    }

    /** Waits until a running /pregen task has ended, and for its boss bar to be removed. */
    public void awaitPregen() throws InterruptedException {
        if (awaitTask(0)) Thread.sleep(6000);
    }

    /**
     * Waits up to {@code millis} (0: for ever) until a running /pregen task has ended and its messages have reached
     * the player; returns whether one was running.
     */
    public boolean awaitTask(long millis) throws InterruptedException {
        boolean running = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PreGen-Worker")) {
                thread.join(millis);
                running = true;
            }
        }
        server.method_5385(() -> null).join();
        return running;
    }

    public void stop() throws java.io.IOException {
        server.stop();
    }
}
