// The stand-in host's start class: it does the game's part and no more. It makes the client (game directory from the
// first argument, else ./run), calls the mods' entrypoints, ticks 20 times a second, and reads typed lines: a line
// starting with / is a chat command, anything else chat to the server; /connect <address> joins a server and
// /disconnect leaves it, as the multiplayer screen does; /quit or the end of input stops the game.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import mezz.jei.library.startup.JeiStarter;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.impl.WailaClientRegistration;

public final class Main {
    /** The mods the game has loaded beside this one, with their versions. */
    public static final Map<String, String> INSTALLED = new LinkedHashMap<>(Map.of(
            "minecraft", "26.3", "fabricloader", "0.18.1", "fabric-api", "0.140.2+26.3",
            "jei", "31.12.0.65", "jade", "26.3.5+fabric"));
    private static final String END = "\u0000end";

    /** Makes the client and runs the entrypoints, once per JVM, as the game's start does. */
    public static synchronized Minecraft boot(Path gameDir) throws Exception {
        if (Minecraft.getInstance() != null) return Minecraft.getInstance();
        Files.createDirectories(gameDir);
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        INSTALLED.forEach(loader::addMod);
        Minecraft client = new Minecraft(gameDir.toAbsolutePath());
        for (ModInitializer entry : loader.getEntrypoints("main", ModInitializer.class)) entry.onInitialize();
        for (ClientModInitializer entry : loader.getEntrypoints("client", ClientModInitializer.class)) entry.onInitializeClient();
        if (loader.isModLoaded("jei")) JeiStarter.start();
        if (loader.isModLoaded("jade"))
            for (IWailaPlugin plugin : loader.getEntrypoints("jade", IWailaPlugin.class)) plugin.registerClient(WailaClientRegistration.INSTANCE);
        return client;
    }

    public static void main(String[] args) throws Exception {
        Minecraft.echo = true;
        Minecraft client = boot(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("[host] Minecraft 26.3 (stand-in) started in " + client.gameDirectory);
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line);
            } catch (Exception ignored) {
            }
            typed.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            client.tick();
            String line = typed.poll();
            if (line != null && !handle(client, line.strip())) break;
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
        }
        client.stop();
        System.out.println("[host] stopped");
        System.exit(0);
    }

    private static boolean handle(Minecraft client, String line) {
        if (line.equals(END) || line.equals("/quit")) return false;
        if (line.isEmpty()) return true;
        if (line.startsWith("/connect ")) {
            String address = line.substring(9).strip();
            client.joinServer(new ServerData(address, address));
            System.out.println("[host] joined " + address);
        } else if (line.equals("/disconnect")) {
            client.leaveServer();
            System.out.println("[host] disconnected");
        } else if (client.getConnection() == null) {
            System.out.println("[host] not connected: /connect <address> first");
        } else if (line.startsWith("/")) {
            client.getConnection().sendCommand(line.substring(1));
        } else {
            client.getConnection().sendChat(line);
        }
        return true;
    }

    private Main() {
    }
}
