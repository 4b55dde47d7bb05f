// Stand-in for Minecraft's Connection: the netty handler of one server connection; what it sends is recorded by the host.
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import java.net.InetSocketAddress;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.status.ClientStatusPacketListener;
import net.minecraft.server.network.EventLoopGroupHolder;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private Channel channel;
    private volatile boolean connected = true;
    /** Host side: what handles packets that arrive on this connection (the game's packet listener). */
    public Consumer<Packet<?>> inbound = packet -> { };
    private volatile PacketListener packetListener;
    private boolean remote;
    private boolean disconnectionHandled;

    public Connection() {
    }

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public Connection(PacketFlow receiving) {
        this.remote = true;
    }

    /** Opens a real TCP connection (with the stand-in framing, {@link LoopbackFraming}) to the address. */
    public static ChannelFuture connect(InetSocketAddress address, EventLoopGroupHolder loops, Connection connection) {
        return new Bootstrap().group(loops.eventLoopGroup()).channel(loops.channelCls()).handler(new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                connection.channel = channel;
                LoopbackFraming.install(channel.pipeline());
                channel.pipeline().addLast("packet_handler", connection);
            }
        }).connect(address);
    }

    /** Starts a status query: the handshake with the status intent; answers go to the listener. */
    public void initiateServerboundStatusConnection(String host, int port, ClientStatusPacketListener listener) {
        packetListener = listener;
        send(new ClientIntentionPacket(774, host, port, ClientIntent.STATUS));
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    /** Host side: the game's listener for the phase this connection is in. */
    public void setListener(PacketListener listener) {
        packetListener = listener;
    }

    /**
     * Only flushes a remote channel; the game's tick also ticks a tickable packet listener.
     */
    public void tick() {
        if (remote && channel != null) channel.flush();
    }

    public void handleDisconnection() {
        // Goes by the flag that channelInactive and disconnect clear, so it runs only once the
        // connection is down.
        if (isConnected() || disconnectionHandled) return;
        disconnectionHandled = true;
        PacketListener listener = packetListener;
        if (listener != null) listener.onDisconnect(new DisconnectionDetails(Component.translatable("disconnect.endOfStream")));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        connected = false;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        disconnect(Component.literal(cause.toString()));
    }

    public Channel channel() {
        return channel;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        send(packet, listener, true);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        sendPacket(packet, listener, flush);
    }

    private void sendPacket(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        if (remote) {
            ChannelFuture written = flush ? channel.writeAndFlush(packet) : channel.write(packet);
            if (listener != null) written.addListener(listener);
            return;
        }
        Minecraft.recordSent(packet);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        if (packetListener != null && packetListener.isAcceptingMessages()) ((Packet<PacketListener>) packet).handle(packetListener);
        inbound.accept(packet);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The reason is dropped, so the listener later hears endOfStream; the game passes this reason
     * on.
     */
    public void disconnect(Component reason) {
        connected = false;
        if (channel != null) channel.close();
    }
}
