package cn.daldevel.line.mixin;

import cn.daldevel.line.ScopedServerDns;

import java.util.Optional;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerNameResolver.class)
public abstract class ServerNameResolverMixin {
    @Inject(method = "resolveAddress", at = @At("HEAD"), cancellable = true)
    private void meowline$scopedDns(
        ServerAddress address,
        CallbackInfoReturnable<Optional<ResolvedServerAddress>> info
    ) {
        Optional<ResolvedServerAddress> scoped = ScopedServerDns.resolve(address);
        if (scoped != null) {
            info.setReturnValue(scoped);
        }
    }
}
