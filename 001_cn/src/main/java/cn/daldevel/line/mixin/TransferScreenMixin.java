/*
 * Adjusts how the client common packet listener handles server transfers, resource packs and
 * disconnects. A transfer packet reports its host and port to ServerDnsScope and the connection to
 * PackContinuityClient before vanilla disconnects. Pack push and pop packets go to
 * PackContinuityClient after the thread check, which may suppress vanilla handling of a push. On
 * disconnect, LineSession decides whether this was a smooth transfer, and if so the screen shown
 * is replaced by a fixed white message.
 */
package cn.daldevel.line.mixin;

import cn.daldevel.line.LineSession;
import cn.daldevel.line.PackContinuityClient;
import cn.daldevel.line.ServerDnsScope;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class TransferScreenMixin {
    @Shadow
    protected boolean isTransferring;

    @Shadow
    @Final
    protected Connection connection;

    /**
     * Set at the head of onDisconnect, read when the screen argument is chosen, and cleared at its
     * tail, so it only holds during one onDisconnect call.
     */
    @Unique
    private boolean meowline$normalTransfer;

    @Inject(
        method = "handleTransfer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/Connection;disconnect(Lnet/minecraft/network/chat/Component;)V"
        )
    )
    private void meowline$dnsTransfer(
        ClientboundTransferPacket packet,
        CallbackInfo info
    ) {
        ServerDnsScope.transfer(packet.host(), packet.port());
        PackContinuityClient.transfer(connection);
    }

    @Inject(
        method = "handleResourcePackPush",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread",
            shift = At.Shift.AFTER
        ),
        cancellable = true
    )
    private void meowline$packPush(ClientboundResourcePackPushPacket packet, CallbackInfo info) {
        // Placed after ensureRunningOnSameThread so offer runs on the client thread; a true result
        // cancels, skipping the rest of vanilla handling of the push.
        if (PackContinuityClient.offer(connection, packet)) info.cancel();
    }

    @Inject(
        method = "handleResourcePackPop",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread",
            shift = At.Shift.AFTER
        )
    )
    private void meowline$packPop(ClientboundResourcePackPopPacket packet, CallbackInfo info) {
        // Pops are only reported; vanilla handling of the pop still runs afterwards.
        PackContinuityClient.pop(packet.id());
    }

    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void meowline$classify(DisconnectionDetails details, CallbackInfo info) {
        // Only translatable reasons yield a key; a literal reason becomes the empty string before
        // LineSession.smoothTransfer sees it.
        String reason = details.reason().getContents() instanceof TranslatableContents content ? content.getKey() : "";
        meowline$normalTransfer = LineSession.smoothTransfer(isTransferring, reason);
        // PackContinuityClient also receives whether vanilla had marked this listener as
        // transferring.
        PackContinuityClient.disconnected(connection, isTransferring);
    }

    @ModifyArg(
        method = "onDisconnect",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/Minecraft;disconnect(Lnet/minecraft/client/gui/screens/Screen;Z)V"
        ),
        index = 0
    )
    private Screen meowline$progress(Screen screen) {
        return meowline$normalTransfer
            ? new GenericMessageScreen(Component.literal("正在重定向至最优线路").withStyle(ChatFormatting.WHITE))
            : screen;
    }

    @Inject(method = "onDisconnect", at = @At("TAIL"))
    private void meowline$clear(DisconnectionDetails details, CallbackInfo info) {
        meowline$normalTransfer = false;
    }
}
