// Stand-in for Minecraft's Connection: the netty handler of one server connection; what it sends is recorded by the host.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private Channel channel;
    private volatile boolean connected = true;
    /** Host side: what handles packets that arrive on this connection (the game's packet listener). */
    public Consumer<Packet<?>> inbound = packet -> { };

    public Connection() {
    }

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public Channel channel() {
        return channel;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        sendPacket(packet, listener, true);
    }

    private void sendPacket(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        Minecraft.recordSent(packet);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        inbound.accept(packet);
    }

    /** Host side: a packet arrives from the server. */
    public void receive(Packet<?> packet) {
        channelRead0(null, packet);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect(Component reason) {
        connected = false;
        if (channel != null) channel.close();
    }
}
