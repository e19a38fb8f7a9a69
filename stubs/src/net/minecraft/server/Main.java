package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

/**
 * Stand-in dedicated-server main, started by stubs/server.sh in run/. It does the host's part and
 * no more: it loads the mod that fabric.mod.json names as Fabric does, starts the server over
 * ./world with one player online, and runs each console line on the server thread as the console.
 * "stop" halts the server, and a line that ends in a Tab lists the completions for the text before.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Path.of("world"));
        CommandSourceStack console = new CommandSourceStack(server, new PermissionSet(4), System.out::println);
        Thread reader = new Thread(() -> readConsole(server, console), "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.getRunningThread().join();
        System.exit(0);
    }

    /**
     * Loads the mod's main entrypoints, fires command registration, puts one player online and
     * starts the server, as a new server process does.
     */
    public static MinecraftServer start(Path worldDir) throws Exception {
        Event.clearAll();
        JsonObject manifest;
        try (Reader in = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(in).getAsJsonObject();
        }
        FabricLoader.getInstance().addMod(manifest.get("id").getAsString());
        for (JsonElement entrypoint : manifest.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                    .onInitialize();
        }
        Files.createDirectories(worldDir);
        MinecraftServer server = new MinecraftServer(worldDir);
        CommandRegistrationCallback.EVENT.invoker().register(server.getDispatcher(), new CommandBuildContext(),
                Commands.CommandSelection.DEDICATED);
        server.getPlayerList().getPlayers().add(new ServerPlayer("Player"));
        server.start();
        return server;
    }

    private static void readConsole(MinecraftServer server, CommandSourceStack console) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.startsWith("/") ? line.substring(1) : line;
                server.execute(() -> runConsoleLine(server, console, command));
            }
        } catch (IOException e) {
            System.out.println("Console closed: " + e.getMessage());
        }
    }

    private static void runConsoleLine(MinecraftServer server, CommandSourceStack console, String command) {
        try {
            if (command.endsWith("\t")) {
                String partial = command.substring(0, command.length() - 1);
                System.out.println("Completions: " + server.getDispatcher().getCompletionSuggestions(partial, console)
                        .getList());
            } else if (command.equals("stop")) {
                server.halt(false);
            } else {
                server.getDispatcher().execute(command, console);
            }
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
    }
}
