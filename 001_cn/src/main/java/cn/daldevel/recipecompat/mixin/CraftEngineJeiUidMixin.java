/*
 * Changes how JEI identifies an item stack when the stack's custom data holds a string
 * "craftengine:id", so that JEI tells such items apart by that id rather than by the base item
 * alone. Each of the four injections runs at the head of an ItemStackHelper uid method. When
 * craftEngineId finds an id while ServerScope is active, the injection returns a record instead of
 * letting JEI compute its own uid. Exact uids also keep the component patch, minus display and
 * wear components. Grouping uids keep only the item and the id.
 */
package cn.daldevel.recipecompat.mixin;

import com.renroren.mcvaddon.ServerScope;

import java.lang.reflect.Field;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ItemStackHelper.class, remap = false)
public abstract class CraftEngineJeiUidMixin {
	/**
	 * Exact uid for a bare stack. A null id leaves JEI's own computation running. The UidContext
	 * is ignored, so every context gets the same key.
	 */
	@Inject(method = "getUid(Lnet/minecraft/world/item/ItemStack;Lmezz/jei/api/ingredients/subtypes/UidContext;)Ljava/lang/Object;", at = @At("HEAD"), cancellable = true, remap = false)
	private void daldevel$exactUid(ItemStack stack, UidContext context, CallbackInfoReturnable<Object> callback) {
		String id = craftEngineId(stack);
		if (id != null) {
			callback.setReturnValue(new CraftEngineExactUid(stack.getItem(), id, recipeIdentityComponents(stack.getComponentsPatch())));
		}
	}

	/**
	 * Same as the bare-stack overload, except that the typed ingredient is unwrapped first.
	 */
	@Inject(method = "getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/ingredients/subtypes/UidContext;)Ljava/lang/Object;", at = @At("HEAD"), cancellable = true, remap = false)
	private void daldevel$typedExactUid(ITypedIngredient<ItemStack> ingredient, UidContext context, CallbackInfoReturnable<Object> callback) {
		ItemStack stack = ingredient.getIngredient();
		String id = craftEngineId(stack);
		if (id != null) {
			callback.setReturnValue(new CraftEngineExactUid(stack.getItem(), id, recipeIdentityComponents(stack.getComponentsPatch())));
		}
	}

	/**
	 * The grouping uid has no component patch, so two stacks with the same carrier item and id
	 * group together even when their other components differ.
	 */
	@Inject(method = "getGroupingUid(Lnet/minecraft/world/item/ItemStack;)Ljava/lang/Object;", at = @At("HEAD"), cancellable = true, remap = false)
	private void daldevel$groupingUid(ItemStack stack, CallbackInfoReturnable<Object> callback) {
		String id = craftEngineId(stack);
		if (id != null) {
			callback.setReturnValue(new CraftEngineGroupingUid(stack.getItem(), id));
		}
	}

	@Inject(method = "getGroupingUid(Lmezz/jei/api/ingredients/ITypedIngredient;)Ljava/lang/Object;", at = @At("HEAD"), cancellable = true, remap = false)
	private void daldevel$typedGroupingUid(ITypedIngredient<ItemStack> ingredient, CallbackInfoReturnable<Object> callback) {
		ItemStack stack = ingredient.getIngredient();
		String id = craftEngineId(stack);
		if (id != null) {
			callback.setReturnValue(new CraftEngineGroupingUid(stack.getItem(), id));
		}
	}

	/**
	 * Removes custom data, lore, custom name, tooltip display, damage, repair cost and, where the
	 * type exists, compostable. These components then cannot split identity. Custom data is
	 * already captured through the id. For example, a damaged, renamed copy and a fresh copy of
	 * one CraftEngine item give equal patches here.
	 */
	private static DataComponentPatch recipeIdentityComponents(DataComponentPatch patch) {
		return patch.forget(type -> type == DataComponents.CUSTOM_DATA
				|| type == DataComponents.LORE || type == DataComponents.CUSTOM_NAME
				|| type == DataComponents.TOOLTIP_DISPLAY || type == DataComponents.DAMAGE
				|| type == DataComponents.REPAIR_COST || type == compostable());
	}

	/**
	 * Looks up DataComponents.COMPOSTABLE reflectively, so the code still links where that field
	 * is absent. In that case it returns null, and the identity comparison in the predicate then
	 * matches no real component type.
	 */
	private static DataComponentType<?> compostable() {
		try {
			Field field = DataComponents.class.getField("COMPOSTABLE");
			return (DataComponentType<?>) field.get(null);
		} catch (ReflectiveOperationException exception) {
			return null;
		}
	}

	/**
	 * Returns null, which lets JEI proceed, when ServerScope is inactive, when the stack is null
	 * or empty, or when there is no custom data.
	 */
	private static String craftEngineId(ItemStack stack) {
		if (!ServerScope.active() || stack == null || stack.isEmpty()) {
			return null;
		}
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null) {
			return null;
		}
		// A missing key or a tag that is not a string yields null, so only string ids produce a
		// custom uid.
		return data.copyTag().get("craftengine:id") instanceof StringTag value ? value.value() : null;
	}

	/**
	 * Record equality over carrier, id and filtered patch makes this the exact-match key. Stacks
	 * with equal fields give equal uids.
	 */
	private record CraftEngineExactUid(Item carrier, String craftEngineId, DataComponentPatch components) {
	}

	/**
	 * Key used for grouping; it deliberately has no components, so it is coarser than the exact
	 * uid.
	 */
	private record CraftEngineGroupingUid(Item carrier, String craftEngineId) {
	}
}
