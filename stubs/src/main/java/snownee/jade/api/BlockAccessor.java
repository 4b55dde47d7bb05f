// Stand-in for Jade's BlockAccessor: Jade showing a block, and the builder plug-ins make one with.
package snownee.jade.api;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockAccessor extends Accessor<BlockHitResult> {
    BlockState getBlockState();

    BlockPos getPosition();

    interface Builder {
        Builder level(ClientLevel level);

        Builder player(Player player);

        Builder hit(BlockHitResult hit);

        Builder blockState(BlockState state);

        Builder serverConnected(boolean connected);

        Builder serversideRep(ItemStack stack);

        Builder serverData(CompoundTag data);

        Builder requireVerification(boolean verify);

        BlockAccessor build();
    }
}
