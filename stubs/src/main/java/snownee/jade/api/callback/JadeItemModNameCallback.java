// Stand-in for Jade's JadeItemModNameCallback: names the mod of an item, or null to leave it to others.
package snownee.jade.api.callback;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface JadeItemModNameCallback {
    String gatherItemModName(ItemStack stack);
}
