/*
 * Hooks two client packet-listener paths: after vanilla processes a player-info update it forwards
 * the local player's own latency to LineClient, and before an unattended command is sent it lets
 * LineClient claim the command and suppress vanilla sending.
 */
package cn.daldevel.line.mixin;

import cn.daldevel.line.LineClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
    @Inject(method = "handlePlayerInfoUpdate", at = @At("TAIL"))
    private void daldevel$latency(
        ClientboundPlayerInfoUpdatePacket packet,
        CallbackInfo info
    ) {
        // No player exists before login completes, and a packet without UPDATE_LATENCY carries no
        // new latency values, so both cases return early.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null
            || !packet.actions().contains(
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY
            )) {
            return;
        }
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.entries()) {
            // Only the entry whose profile UUID matches the local player is reported; other
            // players' latencies are ignored.
            if (entry.profileId().equals(player.getUUID())) {
                LineClient.latency(entry.latency());
            }
        }
    }

    @Inject(method = "sendUnattendedCommand", at = @At("HEAD"), cancellable = true)
    private void daldevel$click(
        String command,
        Screen callbackScreen,
        CallbackInfo info
    ) {
        if (LineClient.clickedCommand(command)) {
            info.cancel();
        }
    }
}
