// Stand-in node server: a small status responder on a loopback port, speaking the stand-in Connection's framing
// (LoopbackFraming). It answers a status request with its status JSON and echoes a ping, after the delay it is given
// (a slower route); tests start several as the route nodes, so probe times are measured.
package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.network.LoopbackFraming;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;
import net.minecraft.network.protocol.ping.ServerboundPingRequestPacket;
import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket;
import net.minecraft.network.protocol.status.ServerboundStatusRequestPacket;

public final class LoopbackStatusServer implements AutoCloseable {
    private final Channel channel;
    /** Pings echoed so far. */
    public final AtomicInteger pings = new AtomicInteger();

    private LoopbackStatusServer(long delayMillis) throws InterruptedException {
        channel = new ServerBootstrap().group(EventLoopGroupHolder.remote(false).eventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel child) {
                        LoopbackFraming.install(child.pipeline());
                        child.pipeline().addLast(new SimpleChannelInboundHandler<Packet<?>>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
                                Packet<?> answer = switch (packet) {
                                    case ServerboundStatusRequestPacket request ->
                                            new ClientboundStatusResponsePacket("{\"version\":{\"name\":\"26.3\"},\"players\":{\"max\":100,\"online\":0}}");
                                    case ServerboundPingRequestPacket ping -> {
                                        pings.incrementAndGet();
                                        yield new ClientboundPongResponsePacket(ping.time());
                                    }
                                    default -> null;
                                };
                                if (answer != null) ctx.executor().schedule(() -> ctx.writeAndFlush(answer), delayMillis, TimeUnit.MILLISECONDS);
                            }
                        });
                    }
                })
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).sync().channel();
    }

    /** Host side: starts a node server on a free loopback port; each answer leaves after delayMillis. */
    public static LoopbackStatusServer start(long delayMillis) throws InterruptedException {
        return new LoopbackStatusServer(delayMillis);
    }

    public int port() {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    @Override
    public void close() {
        channel.close().syncUninterruptibly();
    }
}
