/*
 * Carries an item catalog and composting chances from server to client as a versioned binary
 * payload. write validates, then emits version 1, nonce, generation, item entries as id and stack,
 * and compost entries as id, stack and chance. read expects that layout in the same order and
 * validates the result. Any broken rule on either side throws DecoderException.
 */
package cn.daldevel.recipecompat;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Item catalog and composting chances; each id appears once and each stack has a count of one. */
public record ItemCatalogPayload(long nonce, int generation, List<Entry> items,
		List<Compost> composting) implements CustomPacketPayload {
	/**
	 * Byte ceiling for the encoded payload, checked on write and read and also given as the
	 * large-payload limit in FabricRecipeBindings.
	 */
	public static final int MAX_BYTES = 2_000_000;
	public static final int MAX_ITEMS = 8192;
	public static final Type<ItemCatalogPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("daldevel_recipe_compat", "catalog_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ItemCatalogPayload> CODEC =
			StreamCodec.ofMember(ItemCatalogPayload::write, ItemCatalogPayload::read);

	public record Entry(Identifier id, ItemStack stack) {
	}

	public record Compost(Identifier id, ItemStack stack, float chance) {
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Ids must be unique within each list, but the set is cleared between lists, so one id may
	 * appear in both. Chances must lie in (0, 1]: 0.65 passes, while 0, 1.5 and NaN fail.
	 */
	public void validate() {
		require(generation >= 0 && items.size() <= MAX_ITEMS && composting.size() <= MAX_ITEMS,
				"Catalog bounds");
		Set<Identifier> ids = new HashSet<>();
		for (Entry entry : items) {
			require(ids.add(entry.id()), "Duplicate item");
			stack(entry.stack());
		}
		ids.clear();
		for (Compost entry : composting) {
			require(ids.add(entry.id()), "Duplicate compost");
			stack(entry.stack());
			require(Float.isFinite(entry.chance()) && entry.chance() > 0.0F
					&& entry.chance() <= 1.0F, "Compost probability");
		}
	}

	private static void stack(ItemStack stack) {
		require(stack != null && !stack.isEmpty() && stack.getCount() == 1, "Catalog stack");
	}

	private static void require(boolean valid, String message) {
		if (!valid)
			throw new DecoderException(message);
	}

	/**
	 * Validation runs before any byte is written, and the size check afterwards uses the buffer's
	 * writer index, so an oversize catalog fails during encoding.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		validate();
		buffer.writeVarInt(1);
		buffer.writeLong(nonce);
		buffer.writeVarInt(generation);
		buffer.writeVarInt(items.size());
		for (Entry entry : items) {
			buffer.writeIdentifier(entry.id());
			ItemStack.STREAM_CODEC.encode(buffer, entry.stack());
		}
		buffer.writeVarInt(composting.size());
		for (Compost entry : composting) {
			buffer.writeIdentifier(entry.id());
			ItemStack.STREAM_CODEC.encode(buffer, entry.stack());
			buffer.writeFloat(entry.chance());
		}
		require(buffer.writerIndex() <= MAX_BYTES, "Catalog too large");
	}

	private static ItemCatalogPayload read(RegistryFriendlyByteBuf buffer) {
		// Size is checked before the version, and && short-circuits, so an oversize buffer is
		// rejected without reading anything.
		require(buffer.readableBytes() <= MAX_BYTES
				&& buffer.readVarInt() == 1, "Catalog protocol");
		long nonce = buffer.readLong();
		int generation = buffer.readVarInt();
		int itemCount = buffer.readVarInt();
		// Counts are bounded before the list is allocated, so a huge or negative varint cannot
		// force a large allocation.
		require(itemCount >= 0 && itemCount <= MAX_ITEMS, "Item count");
		List<Entry> items = new ArrayList<>(itemCount);
		for (int index = 0; index < itemCount; ++index)
			items.add(new Entry(buffer.readIdentifier(), ItemStack.STREAM_CODEC.decode(buffer)));
		int compostCount = buffer.readVarInt();
		require(compostCount >= 0 && compostCount <= MAX_ITEMS, "Compost count");
		List<Compost> composting = new ArrayList<>(compostCount);
		for (int index = 0; index < compostCount; ++index) {
			Identifier id = buffer.readIdentifier();
			composting.add(new Compost(id, ItemStack.STREAM_CODEC.decode(buffer), buffer.readFloat()));
		}
		// Leftover bytes mean the layout did not match, so the payload is rejected.
		require(buffer.readableBytes() == 0, "Trailing catalog bytes");
		ItemCatalogPayload payload = new ItemCatalogPayload(
				nonce, generation, List.copyOf(items), List.copyOf(composting));
		// Decoding alone checks neither uniqueness, generation sign nor stack rules; validate on
		// the built immutable payload does.
		payload.validate();
		return payload;
	}
}
