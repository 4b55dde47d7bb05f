/*
 * Request payload naming a recipe by id and kind, together with a menu id, a state id, a maximum
 * flag and up to nine source slot indices. Decoding requires a version tag of 1 and then enforces
 * the bounds. Encoding writes the same fields in the same order with no checks.
 */
package cn.daldevel.recipecompat;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RecipeTransferRequest(long nonce, int generation, int requestId, int menuId, int stateId,
		byte kind, Identifier recipeId, boolean maximum, int[] sources) implements CustomPacketPayload {
	public static final Type<RecipeTransferRequest> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("daldevel", "recipe_transfer_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RecipeTransferRequest> CODEC = StreamCodec.of(
			(buf, packet) -> encode(buf, packet), RecipeTransferRequest::decode);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * All header fields are read first and then checked together. The check comes before the
	 * sources array is allocated, so an oversized count never sizes it.
	 */
	private static RecipeTransferRequest decode(RegistryFriendlyByteBuf buf) {
		if (buf.readVarInt() != 1) throw new DecoderException("Transfer protocol version");
		long nonce = buf.readLong(); int generation = buf.readVarInt(); int requestId = buf.readVarInt();
		int menuId = buf.readVarInt(); int state = buf.readVarInt(); byte kind = buf.readByte();
		var id = buf.readIdentifier(); boolean maximum = buf.readBoolean(); int size = buf.readVarInt();
		// Kind must be 0..2, there must be 0 to 9 sources, and requestId must be at least 1.
		if (kind < 0 || kind > 2 || size < 0 || size > 9 || requestId < 1) {
			throw new DecoderException("Transfer bounds");
		}
		var sources = new int[size];
		for (int index = 0; index < size; index++) {
			sources[index] = buf.readVarInt();
			// A source may be -1 or in 0..200, so -1 passes and -2 fails.
			if (sources[index] < -1 || sources[index] > 200) throw new DecoderException("Source slot");
		}
		return new RecipeTransferRequest(nonce, generation, requestId, menuId, state, kind, id, maximum, sources);
	}

	private static void encode(RegistryFriendlyByteBuf buf, RecipeTransferRequest packet) {
		buf.writeVarInt(1); buf.writeLong(packet.nonce); buf.writeVarInt(packet.generation); buf.writeVarInt(packet.requestId); buf.writeVarInt(packet.menuId); buf.writeVarInt(packet.stateId); buf.writeByte(packet.kind);
		buf.writeIdentifier(packet.recipeId); buf.writeBoolean(packet.maximum); buf.writeVarInt(packet.sources.length);
		for (int source : packet.sources) buf.writeVarInt(source);
	}
}
