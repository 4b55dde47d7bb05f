/*
 * Exposes static entry points that forward to one shared LineController, plus helpers for chat
 * output and for sending server commands.
 */
package cn.daldevel.line;

import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;

public final class LineClient {
    static final LineController CONTROLLER = new LineController();

    private LineClient() {}

    public static void prepare() {
        DohTransport.prepare();
    }

    public static void receive(final byte[] payload) {
        // Null payloads are dropped before they reach the controller.
        if (payload != null) CONTROLLER.handle(payload);
    }

    public static void receive(final byte[] payload, final long now) {
        if (payload != null) CONTROLLER.handle(payload, now);
    }

    static void policy(final LineMessages.PolicyState state) {
        CONTROLLER.policy(state);
    }

    public static void joined(final Connection connection) {
        CONTROLLER.joined(connection);
    }

    public static void tick(final Minecraft minecraft) {
        CONTROLLER.tick(minecraft);
    }

    public static void requestManual() {
        CONTROLLER.requestManual();
    }

    public static void answer(final String answer) {
        CONTROLLER.answer(answer);
    }

    public static int forwardStatus() {
        // Returns 1 once the status command is sent; with no usable connection it shows a red
        // notice and returns 0.
        if (!SERVER_COMMAND.send("line status")) {
            message(Component.literal("当前未连接到服务器。").withStyle(ChatFormatting.RED));
            return 0;
        }
        return 1;
    }

    /**
     * Non-final field; the default sends over the current connection and returns false when there
     * is no connection or it is closed.
     */
    static ServerCommand SERVER_COMMAND = command -> {
        final ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null || !connection.getConnection().isConnected()) return false;
        connection.getConnection().send(new ServerboundChatCommandPacket(command));
        return true;
    };

    public static CompletableFuture<byte[]> login(final byte[] offer) {
        return CONTROLLER.login(offer);
    }

    public static void latency(final int ping) {
        CONTROLLER.latency(ping);
    }

    public static void clearServerState() {
        // Session state is cleared before the controller is told about the disconnect.
        LineSession.disconnected();
        CONTROLLER.disconnected();
    }

    /**
     * Intercepts only line true and line false, with or without a leading slash, and only while
     * the session is managed. The word after "line " becomes the answer. Returning false leaves
     * every other command alone.
     */
    public static boolean clickedCommand(final String command) {
        if (!LineSession.isManaged()) return false;
        final String normalized = command.startsWith("/") ? command.substring(1) : command;
        if (!normalized.equals("line true") && !normalized.equals("line false")) return false;
        CONTROLLER.answer(normalized.substring("line ".length()));
        return true;
    }

    static void message(final Component message) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Does nothing until the GUI exists; messages without a colour are shown in yellow.
        if (minecraft.gui != null) {
            ClientSurfaces.chat(minecraft,
                message.getStyle().getColor() == null ? message.copy().withStyle(ChatFormatting.YELLOW) : message);
        }
    }

    interface ServerCommand {
        boolean send(String command);
    }

}
