/*
 * Mixin accessor that exposes the private connection field of the client common packet listener,
 * giving code outside it the underlying network Connection.
 */
package top.belvelin.zstd_compresser.mixin;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientCommonPacketListenerImpl.class)
public interface ClientCommonAccessor {
    @Accessor("connection")
    Connection getConnection();
}
