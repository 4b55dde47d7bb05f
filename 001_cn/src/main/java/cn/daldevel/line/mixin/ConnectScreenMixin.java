/*
 * Lets LineSession drive the text of the vanilla connect screen. Before startConnecting drops any
 * current connection, ServerDnsScope receives the target host, port and a transfer flag; right
 * after, LineClient server state is cleared and a LineSession begins. While connecting, each
 * status update and each tick shows LineSession.status() in place of vanilla text whenever it
 * returns one.
 */
package cn.daldevel.line.mixin;

import cn.daldevel.line.LineClient;
import cn.daldevel.line.LineSession;
import cn.daldevel.line.ServerDnsScope;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ConnectScreen.class)
public abstract class ConnectScreenMixin {
    @Invoker("updateStatus")
    protected abstract void daldevel$status(Component status);

    @Inject(
        method = "startConnecting",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/Minecraft;disconnectWithProgressScreen(Z)V"
        )
    )
    private static void meowline$planDns(
        Screen parent,
        Minecraft minecraft,
        ServerAddress address,
        ServerData data,
        boolean quickPlay,
        TransferState transferState,
        CallbackInfo info
    ) {
        // The transfer flag is true exactly when a TransferState was supplied to startConnecting.
        ServerDnsScope.plan(
            address.getHost(),
            address.getPort(),
            transferState != null
        );
    }

    @Inject(
        method = "startConnecting",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/Minecraft;disconnectWithProgressScreen(Z)V",
            shift = At.Shift.AFTER
        )
    )
    private static void daldevel$begin(
        Screen parent,
        Minecraft minecraft,
        ServerAddress address,
        ServerData data,
        boolean quickPlay,
        TransferState transferState,
        CallbackInfo info
    ) {
        // Injected after disconnectWithProgressScreen, whereas the DNS plan is injected before it,
        // so the plan already exists when the new session begins.
        LineClient.clearServerState();
        LineSession.begin(address, data, transferState != null);
    }

    @Inject(method = "lambda$init$0", at = @At("HEAD"))
    private void daldevel$cancelLogin(Button button, CallbackInfo info) {
        // Runs at the start of the Button handler lambda defined in init, clearing server state
        // before vanilla handles the press.
        LineClient.clearServerState();
    }

    @ModifyVariable(method = "updateStatus", at = @At("HEAD"), argsOnly = true)
    private Component daldevel$keepProgress(Component component) {
        // Vanilla's connect.joining status tells LineSession to resume native progress before the
        // override below is checked.
        if (component.getContents()
            instanceof TranslatableContents content
            && "connect.joining".equals(content.getKey())) {
            LineSession.resumeNativeProgress();
        }
        // A null status leaves the vanilla text untouched; otherwise the text is replaced with
        // LineSession's status in white.
        String status = LineSession.status();
        return status == null
            ? component
            : Component.literal(status).withStyle(ChatFormatting.WHITE);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void daldevel$countdown(CallbackInfo info) {
        String status = LineSession.status();
        // Pushing the status every tick keeps changing text current; the invoked updateStatus also
        // passes through daldevel$keepProgress above.
        if (status != null) {
            daldevel$status(Component.literal(status).withStyle(ChatFormatting.WHITE));
        }
    }
}
