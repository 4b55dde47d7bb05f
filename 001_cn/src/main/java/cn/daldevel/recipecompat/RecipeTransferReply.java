/*
 * Reply payload sent after a recipe transfer request, with a version tag of 1 followed by fields
 * in a fixed order. Decoding rejects any other tag, slot arrays longer than 9, slots outside
 * 0..200 and messages over 160 characters. Encoding writes the fields without checking them.
 */
package cn.daldevel.recipecompat;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RecipeTransferReply(long nonce, int requestId, int menuId, byte status, boolean pot,
		int[] inputSlots, int[] containerSlots, String message) implements CustomPacketPayload {
	public static final Type<RecipeTransferReply> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("daldevel", "recipe_transfer_reply_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RecipeTransferReply> CODEC = StreamCodec.of(
			(buf, packet) -> encode(buf, packet), RecipeTransferReply::decode);

	private static void writeSlots(RegistryFriendlyByteBuf buf, int[] slots) {
		buf.writeVarInt(slots.length);
		for (int slot : slots) buf.writeVarInt(slot);
	}

	private static int[] readSlots(RegistryFriendlyByteBuf buf) {
		int size = buf.readVarInt();
		// The size is checked before the array is allocated, so a large claimed count cannot size
		// it.
		if (size < 0 || size > 9) throw new DecoderException("Menu slots");
		int[] slots = new int[size];
		for (int index = 0; index < size; index++) {
			slots[index] = buf.readVarInt();
			// Each slot is checked as it is read, so a value of 201 or -1 fails.
			if (slots[index] < 0 || slots[index] > 200) throw new DecoderException("Menu slot");
		}
		return slots;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static RecipeTransferReply decode(RegistryFriendlyByteBuf buf) {
		// The leading VarInt must equal the 1 that encode writes.
		if (buf.readVarInt() != 1) throw new DecoderException("Transfer reply protocol");
		return new RecipeTransferReply(buf.readLong(), buf.readVarInt(), buf.readVarInt(), buf.readByte(),
				buf.readBoolean(), readSlots(buf), readSlots(buf), buf.readUtf(160));
	}

	private static void encode(RegistryFriendlyByteBuf buf, RecipeTransferReply packet) {
		buf.writeVarInt(1);
		buf.writeLong(packet.nonce); buf.writeVarInt(packet.requestId); buf.writeVarInt(packet.menuId); buf.writeByte(packet.status); buf.writeBoolean(packet.pot);
		writeSlots(buf, packet.inputSlots); writeSlots(buf, packet.containerSlots);
		// The 160 limit must match readUtf(160) in decode; writeUtf refuses a longer message.
		buf.writeUtf(packet.message, 160);
	}
}
