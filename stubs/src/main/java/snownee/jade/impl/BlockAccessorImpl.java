// Stand-in for Jade's BlockAccessorImpl: Jade showing a block, its builder, and the data a block request syncs.
package snownee.jade.impl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import snownee.jade.api.AccessorImpl;
import snownee.jade.api.BlockAccessor;

public class BlockAccessorImpl extends AccessorImpl<BlockHitResult> implements BlockAccessor {
    private final BlockState state;

    public BlockAccessorImpl(ClientLevel level, Player player, BlockHitResult hit, BlockState state, boolean serverConnected, ItemStack serversideRep) {
        super(level, player, hit, serverConnected, serversideRep);
        this.state = state;
    }

    @Override public BlockState getBlockState() { return state; }

    @Override public BlockPos getPosition() { return getHitResult().getBlockPos(); }

    @Override protected ItemStack pick() { return state.getBlock().asItem().getDefaultInstance(); }

    /** What a block request sends to Jade's server side. */
    public record SyncData(boolean showDetails, BlockHitResult hit, ItemStack serversideRep, CompoundTag data) {
    }

    /** Level and player default to the client's, as in the game. */
    public static class Builder implements BlockAccessor.Builder {
        private ClientLevel level = Minecraft.getInstance().level;
        private Player player = Minecraft.getInstance().player;
        private BlockHitResult hit;
        private BlockState state;
        private boolean serverConnected;
        private ItemStack serversideRep;

        @Override public Builder level(ClientLevel level) { this.level = level; return this; }

        @Override public Builder player(Player player) { this.player = player; return this; }

        @Override public Builder hit(BlockHitResult hit) { this.hit = hit; return this; }

        @Override public Builder blockState(BlockState state) { this.state = state; return this; }

        @Override public Builder serverConnected(boolean connected) { serverConnected = connected; return this; }

        @Override public Builder serversideRep(ItemStack stack) { serversideRep = stack; return this; }

        /** The stand-in has no Jade server side, so there is no server data to keep. */
        @Override public Builder serverData(CompoundTag data) { return this; }

        /** The stand-in has no Jade server side, so there is nothing to verify. */
        @Override public Builder requireVerification(boolean verify) { return this; }

        @Override public BlockAccessor build() {
            return new BlockAccessorImpl(level, player, hit, state, serverConnected, serversideRep);
        }
    }
}
