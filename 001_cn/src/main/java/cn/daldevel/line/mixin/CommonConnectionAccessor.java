/*
 * Mixin-generated getter exposing the protected connection field of ClientCommonPacketListenerImpl
 * to code outside that class.
 */
package cn.daldevel.line.mixin;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientCommonPacketListenerImpl.class)
public interface CommonConnectionAccessor {
    @Accessor("connection")
    Connection meowline$connection();
}
