/*
 * Carries a full recipe set (crafting, cooking, pot, cutting and serving recipes) plus three
 * station item stacks in one network payload. CODEC sends encoding through write, which validates
 * first, and decoding through read, which checks the version and every list bound while reading,
 * rejects leftover bytes, and then runs the same validate. Every failure throws DecoderException
 * through require. Fields go out and come back in one fixed order, so any layout change must be
 * made in both write and read.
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

public record RecipeCompatPayload(long nonce, int generation, ItemStack potStation, ItemStack cutStation, ItemStack skilletStation,
	List<Crafting> crafting, List<Cooking> cooking, List<Pot> pots, List<Cut> cuts,
	List<Serving> servings) implements CustomPacketPayload {
	/**
	 * Written first and compared on read; any other value is rejected before the rest is parsed,
	 * so peers with different layouts fail at once instead of misreading fields.
	 */
	public static final int VERSION = 5;
	/**
	 * Limit in bytes, checked on the readable bytes before decoding and on the buffer after
	 * encoding.
	 */
	public static final int MAX_BYTES = 2_000_000;
	public static final int MAX_CRAFTING = 4_096;
	/**
	 * MAX_RECIPES caps the cooking, pot and cut lists each on its own; MAX_OPTIONS caps the
	 * alternatives in one ingredient slot.
	 */
	public static final int MAX_RECIPES = 2_048;
	public static final int MAX_OPTIONS = 256;
	public static final Type<RecipeCompatPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("daldevel_recipe_compat", "recipes_v5"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RecipeCompatPayload> CODEC = StreamCodec.ofMember(RecipeCompatPayload::write, RecipeCompatPayload::read);

	/**
	 * Reads in exactly the order write emits. Each nested list reads its VarInt count and checks
	 * it against its cap before decoding any element. Each stack read through stack is checked as
	 * soon as it is decoded, so a bad stack fails right there.
	 */
	private static RecipeCompatPayload read(RegistryFriendlyByteBuf buf) {
		// Checked before anything is consumed, so a buffer with 2,000,001 readable bytes is
		// refused outright.
		require(buf.readableBytes() <= MAX_BYTES, "Payload too large");
		require(buf.readVarInt() == VERSION, "Unsupported recipe protocol");
		// The Pot container is read with the optional stack codec and skips the stack check. It is
		// the only field here that may be empty.
		var payload = new RecipeCompatPayload(buf.readLong(), buf.readVarInt(), stack(buf), stack(buf), stack(buf),
			list(buf, MAX_CRAFTING, entry -> new Crafting(entry.readIdentifier(), entry.readBoolean(), entry.readVarInt(), entry.readVarInt(), list(entry, 9, RecipeCompatPayload::stacksAllowEmpty), stack(entry))),
			list(buf, MAX_RECIPES, entry -> new Cooking(entry.readByte(), entry.readIdentifier(), stacks(entry), stack(entry), entry.readFloat(), entry.readVarInt())),
			list(buf, MAX_RECIPES, entry -> new Pot(entry.readIdentifier(), list(entry, 6, RecipeCompatPayload::stacks), ItemStack.OPTIONAL_STREAM_CODEC.decode(entry), stack(entry), entry.readFloat(), entry.readVarInt(), entry.readUtf(64))),
			list(buf, MAX_RECIPES, entry -> new Cut(entry.readIdentifier(), stacks(entry), stacks(entry), list(entry, 16, part -> new Result(stack(part), part.readDouble())), entry.readUtf(128), entry.readVarInt())),
			list(buf, 64, entry -> new Serving(entry.readIdentifier(), stack(entry), stack(entry), stack(entry), entry.readVarInt())));
		// Leftover bytes mean the two sides disagree on the layout, so the payload is refused
		// instead of being accepted with some fields unread.
		require(buf.readableBytes() == 0, "Trailing recipe bytes");
		// Repeats the count caps and adds rules that span fields, such as unique ids and
		// shaped-grid dimensions.
		payload.validate();
		return payload;
	}

	/**
	 * One id set is shared by all five loops, so an id must be unique across crafting, servings,
	 * cooking, pots and cuts together, not just within its own list.
	 */
	public void validate() {
		require(generation >= 0, "Negative generation");
		checkStack(potStation); checkStack(cutStation); checkStack(skilletStation);
		require(crafting.size() <= MAX_CRAFTING, "Crafting recipe count");
		require(cooking.size() <= MAX_RECIPES && pots.size() <= MAX_RECIPES && cuts.size() <= MAX_RECIPES, "Recipe count");
		require(servings.size() <= 64, "Serving recipes");
		var ids = new HashSet<Identifier>();
		for (var recipe : crafting) {
			id(recipe.id, ids);
			if (recipe.shaped) {
				// A shaped recipe needs a grid of 1 to 3 on each side and exactly width times
				// height slot lists, so a 2 by 3 grid needs 6. Some slot lists may be empty, but
				// not all.
				require(recipe.width >= 1 && recipe.width <= 3 && recipe.height >= 1 && recipe.height <= 3, "Shaped dimensions");
				require(recipe.slots.size() == recipe.width * recipe.height, "Shaped slot count");
				require(recipe.slots.stream().anyMatch(choices -> !choices.isEmpty()), "Empty shaped recipe");
			} else {
				// A shapeless recipe must carry 0 for both dimensions and have 1 to 9 slots, none
				// of them empty.
				require(recipe.width == 0 && recipe.height == 0, "Shapeless dimensions");
				require(!recipe.slots.isEmpty() && recipe.slots.size() <= 9, "Shapeless slot count");
				require(recipe.slots.stream().allMatch(choices -> !choices.isEmpty()), "Empty shapeless slot");
			}
			for (var choices : recipe.slots) {
				require(choices.size() <= MAX_OPTIONS, "Crafting alternatives");
				choices.forEach(RecipeCompatPayload::checkStack);
			}
			checkStack(recipe.result);
		}
		for (var serving : servings) {
			id(serving.id, ids); checkStack(serving.feast); checkStack(serving.container); checkStack(serving.result);
			require(serving.portions > 0 && serving.portions <= 16, "Serving portions");
		}
		for (var recipe : cooking) {
			id(recipe.id, ids);
			// The kind byte must fall in 0..4.
			require(recipe.kind >= 0 && recipe.kind <= 4, "Cooking kind");
			options(recipe.inputs); checkStack(recipe.result);
			cookingMetadata(recipe.experience, recipe.time);
		}
		for (var recipe : pots) {
			id(recipe.id, ids);
			require(!recipe.ingredients.isEmpty() && recipe.ingredients.size() <= 6, "Pot slots");
			recipe.ingredients.forEach(RecipeCompatPayload::options);
			// The container is optional, so only a present one is checked.
			if (!recipe.container.isEmpty()) checkStack(recipe.container);
			checkStack(recipe.result); cookingMetadata(recipe.experience, recipe.time);
			require(recipe.category.length() <= 64, "Category length");
		}
		for (var recipe : cuts) {
			id(recipe.id, ids); options(recipe.inputs); options(recipe.tools);
			require(!recipe.results.isEmpty() && recipe.results.size() <= 16, "Cut outputs");
			// The chance must be a finite value in 0..1. NaN and infinities fail Double.isFinite
			// before the range test.
			for (var result : recipe.results) { checkStack(result.stack); require(Double.isFinite(result.chance) && result.chance >= 0 && result.chance <= 1, "Output chance"); }
			require(recipe.sound.length() <= 128 && recipe.toolDamage >= 0 && recipe.toolDamage <= 64, "Cut metadata");
		}
	}

	/**
	 * Collects every stack in the payload: the three stations first, then crafting, cooking, pots,
	 * cuts and servings in that order. Empty pot containers are skipped and duplicates are kept.
	 */
	public List<ItemStack> allStacks() {
		var stacks = new ArrayList<ItemStack>();
		stacks.add(potStation); stacks.add(cutStation); stacks.add(skilletStation);
		for (var recipe : crafting) { recipe.slots.forEach(stacks::addAll); stacks.add(recipe.result); }
		for (var recipe : cooking) { stacks.addAll(recipe.inputs); stacks.add(recipe.result); }
		for (var recipe : pots) { recipe.ingredients.forEach(stacks::addAll); if (!recipe.container.isEmpty()) stacks.add(recipe.container); stacks.add(recipe.result); }
		for (var recipe : cuts) { stacks.addAll(recipe.inputs); stacks.addAll(recipe.tools); recipe.results.forEach(result -> stacks.add(result.stack)); }
		for (var recipe : servings) { stacks.add(recipe.feast); stacks.add(recipe.container); stacks.add(recipe.result); }
		return stacks;
	}

	/**
	 * Validating first makes an invalid payload throw here instead of being sent. The field order
	 * must match read exactly.
	 */
	private void write(RegistryFriendlyByteBuf buf) {
		validate();
		buf.writeVarInt(VERSION); buf.writeLong(nonce); buf.writeVarInt(generation);
		putStack(buf, potStation); putStack(buf, cutStation); putStack(buf, skilletStation);
		putList(buf, crafting, (entry, recipe) -> { entry.writeIdentifier(recipe.id); entry.writeBoolean(recipe.shaped); entry.writeVarInt(recipe.width); entry.writeVarInt(recipe.height); putList(entry, recipe.slots, RecipeCompatPayload::putStacksAllowEmpty); putStack(entry, recipe.result); });
		putList(buf, cooking, (entry, recipe) -> { entry.writeByte(recipe.kind); entry.writeIdentifier(recipe.id); putStacks(entry, recipe.inputs); putStack(entry, recipe.result); entry.writeFloat(recipe.experience); entry.writeVarInt(recipe.time); });
		putList(buf, pots, (entry, recipe) -> { entry.writeIdentifier(recipe.id); putList(entry, recipe.ingredients, RecipeCompatPayload::putStacks); ItemStack.OPTIONAL_STREAM_CODEC.encode(entry, recipe.container); putStack(entry, recipe.result); entry.writeFloat(recipe.experience); entry.writeVarInt(recipe.time); entry.writeUtf(recipe.category, 64); });
		putList(buf, cuts, (entry, recipe) -> { entry.writeIdentifier(recipe.id); putStacks(entry, recipe.inputs); putStacks(entry, recipe.tools); putList(entry, recipe.results, (part, result) -> { putStack(part, result.stack); part.writeDouble(result.chance); }); entry.writeUtf(recipe.sound, 128); entry.writeVarInt(recipe.toolDamage); });
		putList(buf, servings, (entry, recipe) -> { entry.writeIdentifier(recipe.id); putStack(entry, recipe.feast); putStack(entry, recipe.container); putStack(entry, recipe.result); entry.writeVarInt(recipe.portions); });
		// Measured as the buffer's readable bytes after all fields are written.
		require(buf.readableBytes() <= MAX_BYTES, "Encoded payload too large");
	}

	/**
	 * Set.add returns false for an id already present, so one require covers both a null id and a
	 * repeated one.
	 */
	private static void id(Identifier id, Set<Identifier> ids) { require(id != null && ids.add(id), "Invalid or duplicate recipe id"); }
	private static void cookingMetadata(float experience, int time) {
		// Experience must be finite and non-negative, and time must lie between 1 and 72,000,000.
		require(Float.isFinite(experience) && experience >= 0 && time >= 1 && time <= 72_000_000,
			"Cooking metadata");
	}
	private static void options(List<ItemStack> choices) { require(!choices.isEmpty() && choices.size() <= MAX_OPTIONS, "Ingredient choices"); choices.forEach(RecipeCompatPayload::checkStack); }
	/**
	 * Accepts only a non-null, non-empty stack with a count from 1 to 9999.
	 */
	private static void checkStack(ItemStack stack) { require(stack != null && !stack.isEmpty() && stack.getCount() > 0 && stack.getCount() <= 9999, "Invalid item stack"); }
	private static ItemStack stack(RegistryFriendlyByteBuf buf) { var stack = ItemStack.STREAM_CODEC.decode(buf); checkStack(stack); return stack; }
	private static List<ItemStack> stacks(RegistryFriendlyByteBuf buf) { return list(buf, MAX_OPTIONS, RecipeCompatPayload::stack); }
	private static List<ItemStack> stacksAllowEmpty(RegistryFriendlyByteBuf buf) { return list(buf, MAX_OPTIONS, RecipeCompatPayload::stack); }
	private static void putStack(RegistryFriendlyByteBuf buf, ItemStack stack) { ItemStack.STREAM_CODEC.encode(buf, stack); }
	private static void putStacks(RegistryFriendlyByteBuf buf, List<ItemStack> stacks) { putList(buf, stacks, RecipeCompatPayload::putStack); }
	private static void putStacksAllowEmpty(RegistryFriendlyByteBuf buf, List<ItemStack> stacks) { putList(buf, stacks, RecipeCompatPayload::putStack); }
	/**
	 * The count is checked before the ArrayList is sized, so a claimed count of 1,000,000 against
	 * a cap of 256 is refused before any allocation. Returns an unmodifiable copy.
	 */
	private static <T> List<T> list(RegistryFriendlyByteBuf buf, int max, Decoder<T> decoder) { int count = buf.readVarInt(); require(count >= 0 && count <= max, "List size"); var list = new ArrayList<T>(count); for (int index = 0; index < count; index++) list.add(decoder.read(buf)); return List.copyOf(list); }
	/**
	 * Writes the size as a VarInt and then each element. There is no cap check here, because write
	 * has already called validate.
	 */
	private static <T> void putList(RegistryFriendlyByteBuf buf, List<T> list, Encoder<T> encoder) { buf.writeVarInt(list.size()); for (T entry : list) encoder.write(buf, entry); }
	private static void require(boolean condition, String message) { if (!condition) throw new DecoderException(message); }

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	public record Crafting(Identifier id, boolean shaped, int width, int height, List<List<ItemStack>> slots, ItemStack result) {}
	public record Cooking(byte kind, Identifier id, List<ItemStack> inputs, ItemStack result, float experience, int time) {}
	public record Pot(Identifier id, List<List<ItemStack>> ingredients, ItemStack container, ItemStack result, float experience, int time, String category) {}
	public record Serving(Identifier id, ItemStack feast, ItemStack container, ItemStack result, int portions) {}
	public record Result(ItemStack stack, double chance) {}
	public record Cut(Identifier id, List<ItemStack> inputs, List<ItemStack> tools, List<Result> results, String sound, int toolDamage) {}
	@FunctionalInterface private interface Decoder<T> { T read(RegistryFriendlyByteBuf buf); }
	@FunctionalInterface private interface Encoder<T> { void write(RegistryFriendlyByteBuf buf, T value); }
}
