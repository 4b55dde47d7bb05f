// Stand-in for Jade's ClientProxy: sends Jade's own packets to the server.
package snownee.jade.util;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientProxy {
    public static void sendPacket(CustomPacketPayload payload) {
        if (Minecraft.getInstance() == null || Minecraft.getInstance().getConnection() == null)
            throw new IllegalStateException("Cannot send Jade packets while not in game");
        Minecraft.recordSent(payload);
    }

    private ClientProxy() {
    }
}
