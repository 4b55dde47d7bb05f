// Stand-in for Minecraft's client: one instance, its game thread and task queue, the chat, the current server;
// host-side methods join and leave a server, tick, and stop, calling what the mods registered as the game does.
package net.minecraft.client;

import io.netty.channel.embedded.EmbeddedChannel;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.fabricmc.loader.impl.MixinApplier;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.resources.server.ServerPackManager;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static volatile Minecraft instance;
    /** Host side: every payload and packet the client sent, in order. */
    public static final List<Object> SENT = new CopyOnWriteArrayList<>();
    /** Host side: print chat lines and sent messages (the start class turns this on). */
    public static volatile boolean echo;

    public final File gameDirectory;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public net.minecraft.client.gui.screens.Screen screen;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private volatile boolean windowActive = true;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    /** What the crosshair is on (the game renderer picks it each frame). */
    public HitResult hitResult;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private final DownloadedPackSource downloadedPackSource;
    private ServerData currentServer;

    public Minecraft(Path gameDir) {
        this.gameDirectory = gameDir.toFile();
        MixinApplier.apply(ServerPackManager.PackDownloadStatus.class);
        this.downloadedPackSource = new DownloadedPackSource();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    /** Host side: the game window gains or loses focus. */
    public void setWindowActive(boolean active) {
        windowActive = active;
    }

    public DownloadedPackSource getDownloadedPackSource() {
        return downloadedPackSource;
    }

    public Entity getCameraEntity() {
        // Always the player here; the game returns its camera entity, which can be another entity
        // when spectating.
        return player;
    }

    public DeltaTracker getDeltaTracker() {
        // The partial tick is always 1 here; the game gives the fraction of the tick elapsed at
        // the frame.
        return DeltaTracker.ONE;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Host side: one client tick (20 a second in the game). */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Host side: run what other threads handed to the game thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Host side: the player joins a server: the play listener starts (INIT), then the world is ready (JOIN). */
    public ClientPacketListener joinServer(ServerData server) {
        if (connection != null) leaveServer();
        currentServer = server;
        Connection wire = new Connection(new EmbeddedChannel());
        connection = new ClientPacketListener(this, wire, server);
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(connection, this);
        level = new ClientLevel(connection, net.minecraft.world.level.Level.OVERWORLD);
        player = new LocalPlayer(connection);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, this);
        return connection;
    }

    /** Host side: the connection ends. */
    public void leaveServer() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection.getConnection().disconnect(null);
        ClientPlayNetworking.reset();
        connection = null;
        player = null;
        level = null;
        hitResult = null;
        currentServer = null;
    }

    /** Host side: the game closes. */
    public void stop() {
        leaveServer();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    /** Host side: what the client sends to the server. */
    public static void recordSent(Object message) {
        SENT.add(message);
        echo("[sent] " + message);
    }

    public static void echo(String line) {
        if (echo) System.out.println(line);
    }
}
