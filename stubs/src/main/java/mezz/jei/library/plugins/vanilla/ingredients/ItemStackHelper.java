// Stand-in for JEI's ItemStackHelper: the uid JEI matches item stacks by (the item; JEI's subtype rules aside).
package mezz.jei.library.plugins.vanilla.ingredients;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public class ItemStackHelper {
    public Object getUid(ItemStack stack, UidContext context) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public Object getUid(ITypedIngredient<ItemStack> ingredient, UidContext context) {
        return getUid(ingredient.getIngredient(), context);
    }

    public Object getGroupingUid(ItemStack stack) {
        return getUid(stack, UidContext.Ingredient);
    }

    public Object getGroupingUid(ITypedIngredient<ItemStack> ingredient) {
        return getGroupingUid(ingredient.getIngredient());
    }
}
