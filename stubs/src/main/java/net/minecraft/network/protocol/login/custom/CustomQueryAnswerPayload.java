// Stand-in for Minecraft's CustomQueryAnswerPayload: the body of the client's answer to a login query.
package net.minecraft.network.protocol.login.custom;

import net.minecraft.network.FriendlyByteBuf;

@FunctionalInterface
public interface CustomQueryAnswerPayload {
    void write(FriendlyByteBuf buffer);
}
