// Stand-in for Minecraft's ServerboundCustomQueryAnswerPacket: a null payload means "not understood".
package net.minecraft.network.protocol.login;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.login.custom.CustomQueryAnswerPayload;

public record ServerboundCustomQueryAnswerPacket(int transactionId, CustomQueryAnswerPayload payload) implements Packet<Object> {
}
