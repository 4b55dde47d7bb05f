/*
 * Works out which block the player is really looking at in first person and lets Jade show a
 * remembered server-side item for it. current gathers the live client state into a Frame and
 * builds a BlockAccessor for the hovered block. select then decides whether that block should
 * replace Jade's own accessor. A replacement happens only when JadeState holds a target item for
 * the block's position and current state id.
 */
package cn.daldevel.jadeclient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.config.IWailaConfig;

final class NativeBlockTargets {
    private NativeBlockTargets() {
    }

    // 仅在第一人称下，且使用眼睛视角或相机与眼睛位置重合时才视为同一视线。
    static boolean sameView(boolean firstPerson, boolean eyePerspective, Vec3 eyes, Vec3 camera) {
        // The squared distance limit of 1.0e-5 means the camera may sit about 0.003 blocks from
        // the eyes and still count as the same view.
        return firstPerson && (eyePerspective || eyes.distanceToSqr(camera) < 1.0e-5d);
    }

    static BlockAccessor current(IWailaClientRegistration registration, Accessor<?> originalAccessor) {
        Minecraft client = Minecraft.getInstance();
        // Returns null unless everything needed is present and the camera is the local player
        // itself, and the hit is a block in a loaded chunk. Spectating another entity therefore
        // never gives a native target.
        if (client == null || client.player == null || client.level == null || client.options == null
                || client.gameRenderer == null || client.getCameraEntity() != client.player
                || !(client.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK || !client.level.isLoaded(hit.getBlockPos())) return null;
        float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        boolean eyePerspective = IWailaConfig.get().general()
                .getPerspectiveMode() == IWailaConfig.PerspectiveMode.EYE;
        return current(registration, originalAccessor, new Frame(client.level, client.player, hit,
                client.level.getBlockState(hit.getBlockPos()), client.options.getCameraType().isFirstPerson(),
                eyePerspective, client.player.getEyePosition(partial), client.gameRenderer.mainCamera().position()));
    }

    /**
     * Holds every per-frame input, so the second current overload works on values fixed at the
     * moment they were read.
     */
    record Frame(ClientLevel level, LocalPlayer player, BlockHitResult hit, BlockState state,
            boolean firstPerson, boolean eyePerspective, Vec3 eyes, Vec3 camera) {
    }

    /**
     * The block accessor takes its server-connected flag from Jade's original accessor.
     */
    static BlockAccessor current(IWailaClientRegistration registration, Accessor<?> originalAccessor, Frame frame) {
        if (frame.hit().getType() != HitResult.Type.BLOCK
                || !sameView(frame.firstPerson(), frame.eyePerspective(), frame.eyes(), frame.camera())) return null;
        return registration.blockAccessor().level(frame.level()).player(frame.player()).hit(frame.hit())
                .blockState(frame.state()).serverConnected(originalAccessor.isServerConnected()).build();
    }

    /**
     * Jade's own accessor is kept when there is no hovered block, when it points at a living
     * entity, or when it already targets the same position. Otherwise a remembered item for the
     * position and current state id replaces it. The new accessor shows a copy of that item as the
     * server-side representation, with no server data, not server-connected and without
     * verification.
     */
    static Accessor<?> select(IWailaClientRegistration registration, Accessor<?> originalAccessor,
            BlockAccessor hoveredBlock) {
        if (hoveredBlock == null) return originalAccessor;
        if (originalAccessor instanceof EntityAccessor entityAccessor
                && entityAccessor.getRawEntity() instanceof LivingEntity) return originalAccessor;
        if (originalAccessor instanceof BlockAccessor blockAccessor
                && blockAccessor.getPosition().equals(hoveredBlock.getPosition())) return originalAccessor;
        int stateId = Block.getId(hoveredBlock.getBlockState());
        ItemStack stack = JadeState.target(hoveredBlock.getPosition(), stateId);
        if (stack == null || stack.isEmpty()) return originalAccessor;
        return registration.blockAccessor().level(hoveredBlock.getLevel()).player(hoveredBlock.getPlayer())
                .blockState(hoveredBlock.getBlockState()).hit((BlockHitResult) hoveredBlock.getHitResult())
                .serversideRep(stack.copy()).serverData(null).serverConnected(false)
                .requireVerification(false).build();
    }
}
