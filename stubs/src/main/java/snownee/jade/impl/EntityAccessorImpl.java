// Stand-in for Jade's EntityAccessorImpl: Jade showing an entity (the stand-in's entities pick no item).
package snownee.jade.impl;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import snownee.jade.api.AccessorImpl;
import snownee.jade.api.EntityAccessor;

public class EntityAccessorImpl extends AccessorImpl<EntityHitResult> implements EntityAccessor {
    public EntityAccessorImpl(ClientLevel level, Player player, EntityHitResult hit, boolean serverConnected) {
        super(level, player, hit, serverConnected, null);
    }

    @Override public Entity getRawEntity() { return getHitResult().getEntity(); }

    @Override protected ItemStack pick() { return ItemStack.EMPTY; }
}
