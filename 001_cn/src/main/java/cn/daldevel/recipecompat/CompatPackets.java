/*
 * Forwards the can-send check and the sending of custom payloads to FabricRecipePlatform, adding
 * no logic of its own.
 */
package cn.daldevel.recipecompat;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class CompatPackets {
    private CompatPackets() {}

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return FabricRecipePlatform.canSend(type);
    }

    public static void send(CustomPacketPayload payload) {
        FabricRecipePlatform.send(payload);
    }
}
