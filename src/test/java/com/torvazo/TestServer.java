package com.torvazo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

/**
 * The stand-in server with the mod, started as stubs/server.sh starts it, in the tests' working
 * folder (target/test-run). Console lines run on the server thread as the console.
 */
final class TestServer {

    final MinecraftServer server;
    final ServerPlayer player;
    final List<String> console = new CopyOnWriteArrayList<>();

    private TestServer(MinecraftServer server) {
        this.server = server;
        this.player = server.getPlayerList().getPlayers().get(0);
    }

    static TestServer start() throws Exception {
        return new TestServer(Main.start(Path.of("world")));
    }

    /**
     * Forgets the world, settings and archives of earlier tests, and writes a small world.
     */
    static void freshWorld() throws IOException {
        for (String dir : List.of("world", "config", "backups", "other", "blocker")) {
            delete(Path.of(dir));
        }
        write("world/region/r.0.0.mca", "region zero");
        write("world/region/r.0.1.mca", "region one");
        write("world/level.dat", "level");
        write("world/session.lock", "lock");
        write("world/a.tmp", "tmp");
    }

    static void write(String path, String content) throws IOException {
        Files.createDirectories(Path.of(path).toAbsolutePath().getParent());
        Files.writeString(Path.of(path), content);
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }

    /**
     * Runs a console line on the server thread, as a source with the given operator level, and
     * returns what it answered before returning.
     */
    String run(String line, int level) throws Exception {
        int before = console.size();
        CommandSourceStack source = new CommandSourceStack(server, new PermissionSet(level), console::add);
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                server.getDispatcher().execute(line, source);
            } catch (CommandSyntaxException e) {
                console.add(e.getMessage());
            } finally {
                done.complete(null);
            }
        });
        done.get(150, TimeUnit.SECONDS);
        return String.join("\n", console.subList(before, console.size()));
    }

    String run(String line) throws Exception {
        return run(line, 4);
    }

    /**
     * Forgets what was said so far, runs the line, and waits for a reply or message with the text.
     */
    String runAndAwait(String line, String text) throws Exception {
        player.received.clear();
        console.clear();
        run(line);
        return await(text);
    }

    /**
     * Edits config/aposabackup.json as a server owner would by hand.
     */
    static void editConfig(Consumer<JsonObject> edit) throws IOException {
        Path file = Path.of("config", "aposabackup.json");
        JsonObject config = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        edit.accept(config);
        Files.writeString(file, config.toString());
    }

    /**
     * Waits until the console or the player has been told something that contains the text.
     */
    String await(String text) {
        awaitTrue(() -> Stream.concat(console.stream(), player.received.stream()).anyMatch(m -> m.contains(text)));
        return Stream.concat(console.stream(), player.received.stream()).filter(m -> m.contains(text))
                .findFirst().orElseThrow();
    }

    static void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 150_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The names in a folder, sorted; none when it is missing.
     */
    static List<String> list(String dir) {
        if (!Files.exists(Path.of(dir))) return List.of();
        try (Stream<Path> list = Files.list(Path.of(dir))) {
            return list.map(p -> p.getFileName().toString()).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static List<String> backups() {
        return list("backups");
    }

    void stop() {
        server.halt(true);
    }
}
