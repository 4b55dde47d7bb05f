// Stand-in for Minecraft's EventLoopGroupHolder: the shared netty event loops for outgoing connections.
package net.minecraft.server.network;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

public final class EventLoopGroupHolder {
    private static EventLoopGroupHolder remote;
    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(2, new DefaultThreadFactory("Netty Client IO", true), NioIoHandler.newFactory());

    /**
     * preferNative is ignored: always NIO, unlike the game's native choice.
     */
    public static synchronized EventLoopGroupHolder remote(boolean preferNative) {
        if (remote == null) remote = new EventLoopGroupHolder();
        return remote;
    }

    public EventLoopGroup eventLoopGroup() {
        return group;
    }

    public Class<? extends Channel> channelCls() {
        return NioSocketChannel.class;
    }
}
