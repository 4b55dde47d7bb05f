/*
 * Watches each packet the client Connection sends and forwards resource-pack responses, with the
 * connection that sent them, to PackContinuityClient on the client thread.
 */
package cn.daldevel.line.mixin;

import cn.daldevel.line.PackContinuityClient;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class PackResponseMixin {
    @Inject(
        method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;Z)V",
        at = @At("HEAD")
    )
    private void meowline$response(
        Packet<?> packet,
        ChannelFutureListener listener,
        boolean flush,
        CallbackInfo info
    ) {
        if (!(packet instanceof ServerboundResourcePackPacket response)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Minecraft.getInstance() can be null before the client exists, so sends at that point are
        // ignored.
        if (minecraft == null) {
            return;
        }
        Connection connection = (Connection) (Object) this;
        // Send may be called off the client thread, such as from a network thread; those calls are
        // queued with execute so PackContinuityClient runs on the client thread.
        if (minecraft.isSameThread()) {
            PackContinuityClient.response(connection, response);
        } else {
            minecraft.execute(() -> PackContinuityClient.response(connection, response));
        }
    }
}
