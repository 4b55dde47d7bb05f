// Stand-in for Minecraft's CustomQueryPayload: the body of a login query from the server.
package net.minecraft.network.protocol.login.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public interface CustomQueryPayload {
    Identifier id();

    void write(FriendlyByteBuf buffer);
}
