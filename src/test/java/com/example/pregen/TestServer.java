package com.example.pregen;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.server.ConsoleServer;

/** The console example on a temporary folder: runs command lines as its operator and keeps what is printed. */
final class TestServer implements AutoCloseable {
    static final long SEED = 1234L;

    final Path root;
    final ConsoleServer console;
    final List<String> out = new CopyOnWriteArrayList<>();

    TestServer(Path root) {
        this.root = root;
        this.console = ConsoleServer.start(root.resolve("world"), SEED, out::add);
        // The selected world and centre are kept by the mod for the whole JVM.
        run("pregen world minecraft:overworld");
        run("pregen center 0 0");
    }

    /** Runs a command line as the operator; returns the lines printed while it ran. */
    List<String> run(String line) {
        int from = out.size();
        console.run(line);
        return List.copyOf(out.subList(from, out.size()));
    }

    /** Runs a command line as {@code source}; returns the lines printed while it ran. */
    List<String> run(String line, class_2168 source) {
        int from = out.size();
        console.run(line, source);
        return List.copyOf(out.subList(from, out.size()));
    }

    class_3218 overworld() {
        return console.server().overworld();
    }

    /** Waits until the running /pregen task has ended and its messages have reached the player. */
    void awaitTask() throws InterruptedException {
        console.awaitTask(300_000);
    }

    /** Runs {@code line} and waits for the task it starts; returns everything printed meanwhile. */
    List<String> runTask(String line) throws InterruptedException {
        int from = out.size();
        console.run(line);
        awaitTask();
        return List.copyOf(out.subList(from, out.size()));
    }

    static boolean contains(List<String> lines, String fragment) {
        return lines.stream().anyMatch(line -> line.contains(fragment));
    }

    @Override
    public void close() throws Exception {
        awaitTask();
        console.stop();
    }
}
