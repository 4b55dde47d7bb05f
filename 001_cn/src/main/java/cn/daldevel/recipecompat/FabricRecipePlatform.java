package cn.daldevel.recipecompat;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Fabric play networking for the compat payloads. */
final class FabricRecipePlatform {
    private FabricRecipePlatform() {}

    static boolean canSend(CustomPacketPayload.Type<?> type) {
        try {
            return ClientPlayNetworking.canSend(type);
        } catch (LinkageError missingPlayBinding) {
            return false;
        }
    }

    static void send(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }
}
