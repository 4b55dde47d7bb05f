// Stand-in for Jade's AccessorImpl: the accessor's state, with the server-side representation a plug-in may set.
package snownee.jade.api;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

public abstract class AccessorImpl<T extends HitResult> implements Accessor<T> {
    private final ClientLevel level;
    private final Player player;
    private final T hit;
    private final boolean serverConnected;
    private ItemStack serversideRep;

    protected AccessorImpl(ClientLevel level, Player player, T hit, boolean serverConnected, ItemStack serversideRep) {
        this.level = level;
        this.player = player;
        this.hit = hit;
        this.serverConnected = serverConnected;
        this.serversideRep = serversideRep;
    }

    @Override public ClientLevel getLevel() { return level; }

    @Override public Player getPlayer() { return player; }

    @Override public T getHitResult() { return hit; }

    @Override public boolean isServerConnected() { return serverConnected; }

    /** Jade shows details while the player holds its details key; the stand-in player never does. */
    @Override public boolean showDetails() { return false; }

    public void setServersideRep(ItemStack stack) { serversideRep = stack; }

    /** The item Jade shows: the server-side representation when there is one, else what the target itself picks. */
    @Override public ItemStack getPickedResult() {
        return serversideRep != null && !serversideRep.isEmpty() ? serversideRep : pick();
    }

    protected abstract ItemStack pick();
}
