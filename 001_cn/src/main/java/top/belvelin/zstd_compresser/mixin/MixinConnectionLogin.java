/*
 * Injects into Connection to run the client side of a login-time ZSTD negotiation. When the
 * handshake is sent, it stores on the channel whether the target server is in scope. Custom login
 * queries with the two ZSTD identifiers are then intercepted only on in-scope channels. An offer
 * is checked, a ZstdChannelManager and the NEGOTIATING state are stored, and an answer is sent. A
 * later commit must match both before ZstdTransport.activate runs. Any failure marks the channel
 * PLAIN and declines with a null answer.
 */
package top.belvelin.zstd_compresser.mixin;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.renroren.mcvaddon.ServerScope;
import top.belvelin.zstd_compresser.ZstdChannelManager;
import top.belvelin.zstd_compresser.ZstdLoginPayload;
import top.belvelin.zstd_compresser.ZstdTransport;
import top.belvelin.zstd_compresser.Zstd_compresser;

@Mixin(Connection.class)
public class MixinConnectionLogin {
    @Shadow private Channel channel;
    @Shadow public void send(Packet<?> packet) { throw new AssertionError(); }
    @Inject(method = "sendPacket(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;Z)V", at = @At("HEAD"))
    private void ownHandshake(Packet<?> packet, ChannelFutureListener listener, boolean flush, CallbackInfo ci) {
        if (channel != null && packet instanceof ClientIntentionPacket handshake) {
            String host = handshake.hostName();
            // Everything from the first NUL character onward is dropped, so only the text before
            // it goes to the scope check.
            int end = host.indexOf(0);
            if (end >= 0) host = host.substring(0, end);
            // A STATUS intent short-circuits to false, so status pings are never marked allowed.
            channel.attr(ServerScope.ALLOWED).set(handshake.intention() != ClientIntent.STATUS && ServerScope.allows(host, handshake.port()));
        }
    }
    @Inject(method = "channelRead0(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void negotiate(ChannelHandlerContext ctx, Packet<?> packet, CallbackInfo ci) {
        // Packets other than queries with one of the two ZSTD identifiers return at once and get
        // normal processing.
        if (!(packet instanceof ClientboundCustomQueryPacket query)
                || (!ZstdLoginPayload.ID.equals(query.payload().id()) && !ZstdLoginPayload.COMMIT.equals(query.payload().id()))) return;
        boolean own = channel != null && Boolean.TRUE.equals(channel.attr(ServerScope.ALLOWED).get());
        if (!own) return;
        // Cancelling stops vanilla handling of the query, so any reply below comes from this
        // method.
        ci.cancel();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // The payload is written into a heap buffer so its fields can be read back; the
            // finally block releases it.
            query.payload().write(buf);
            if (ZstdLoginPayload.COMMIT.equals(query.payload().id())) {
                ZstdChannelManager negotiated = channel.attr(ZstdChannelManager.KEY).get();
                // A commit must be exactly 4 bytes holding the protocol stored by the earlier
                // offer, with the channel still NEGOTIATING; otherwise the throw leads to the
                // decline path.
                if (buf.readableBytes() != 4 || negotiated == null || buf.readInt() != negotiated.protocol
                        || channel.attr(ZstdChannelManager.ZSTD_STATE).get() != ZstdChannelManager.TransportState.NEGOTIATING) {
                    throw new IllegalArgumentException("Unexpected ZSTD commit");
                }
                ZstdTransport.activate(channel);
                return;
            }
            // An offer is 21 bytes: int protocol 4, long length 8, long CRC 8 and one flag byte 1,
            // so 4+8+8+1=21.
            if (!Zstd_compresser.nativeAvailable || buf.readableBytes() != 21) throw new IllegalArgumentException("Unsupported ZSTD protocol");
            int protocol = buf.readInt();
            if (protocol != 4) throw new IllegalArgumentException("Unsupported ZSTD protocol");
            long len = buf.readLong();
            long crc = buf.readLong();
            int noDict = buf.readUnsignedByte();
            if (len != 0 || crc != 0 || noDict != 0) throw new IllegalArgumentException("Streaming protocol does not transfer dictionaries");
            ZstdChannelManager manager = new ZstdChannelManager(protocol);
            try {
                // Both bounds are the single LEVEL constant, so the answer offers one fixed level.
                int minLevel = ZstdChannelManager.LEVEL, maxLevel = ZstdChannelManager.LEVEL;
                channel.attr(ZstdChannelManager.KEY).set(manager);
                // Closing on the channel's close future frees the manager when the connection
                // ends.
                channel.closeFuture().addListener(future -> manager.close());
                channel.attr(ZstdChannelManager.ZSTD_STATE).set(ZstdChannelManager.TransportState.NEGOTIATING);
                send(new ServerboundCustomQueryAnswerPacket(query.transactionId(), out -> {
                    out.writeInt(protocol); out.writeByte(minLevel); out.writeByte(maxLevel);
                }));
                Zstd_compresser.LOGGER.info("ZSTD protocol {} negotiated; waiting for server commit while retaining vanilla compression", protocol);
            } catch (Throwable e) {
                // Closing before the rethrow frees the manager if setup fails partway; the outer
                // catch then declines.
                manager.close();
                throw e;
            }
        } catch (Throwable t) {
            // Any throwable, including the failed checks above, resets the state to PLAIN and
            // answers with a null payload, which declines the query.
            channel.attr(ZstdChannelManager.ZSTD_STATE).set(ZstdChannelManager.TransportState.PLAIN);
            send(new ServerboundCustomQueryAnswerPacket(query.transactionId(), null));
            Zstd_compresser.LOGGER.warn("ZSTD negotiation declined, retaining vanilla: {}", t.toString());
        } finally {
            buf.release();
        }
    }
}
