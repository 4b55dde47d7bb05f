// Stand-in for Jade's Accessor: what Jade is showing (level, player, hit) and the item that represents it.
package snownee.jade.api;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

public interface Accessor<T extends HitResult> {
    ClientLevel getLevel();

    Player getPlayer();

    T getHitResult();

    boolean isServerConnected();

    boolean showDetails();

    ItemStack getPickedResult();
}
