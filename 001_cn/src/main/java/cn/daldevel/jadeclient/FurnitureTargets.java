/*
 * Holds the last received furniture scene and, for two seconds after it arrives, turns the look
 * ray into a synthetic Jade block accessor for the nearest furniture box. accessor casts from the
 * eye or the camera depending on Jade's perspective mode. It lets a nearer colliding block or
 * visible entity win, and builds a barrier-state accessor carrying the entry's item as its
 * representative. details adds enchanting lines, or jar and faucet lines, from that item's custom
 * data. The scene fields are volatile, so writes from receive or clear are visible to the thread
 * calling accessor.
 */
package cn.daldevel.jadeclient;

import java.math.BigDecimal;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.config.IWailaConfig;

final class FurnitureTargets {
    /**
     * Two seconds in nanoseconds, measured against the System.nanoTime taken in receive.
     */
    private static final long LIFETIME = 2_000_000_000L;
    private static final Identifier DETAILS = Identifier.fromNamespaceAndPath("daldevel_jade_compat", "content_details");
    private static volatile FurnitureScenePayload scene;
    private static volatile long received;

    static void receive(FurnitureScenePayload payload) {
        scene = payload;
        received = System.nanoTime();
    }

    static void clear() {
        scene = null;
        received = 0L;
    }

    /**
     * Tries a mainCamera method first and then getMainCamera, so either name on the game renderer
     * works. If neither exists, the failure surfaces as an IllegalStateException.
     */
    private static Camera camera(Minecraft client) {
        try {
            return (Camera) client.gameRenderer.getClass().getMethod("mainCamera").invoke(client.gameRenderer);
        } catch (ReflectiveOperationException ignored) {
            try {
                return (Camera) client.gameRenderer.getClass().getMethod("getMainCamera").invoke(client.gameRenderer);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static BlockAccessor accessor(IWailaClientRegistration registration, HitResult selectedHit) {
        Minecraft client = Minecraft.getInstance();
        FurnitureScenePayload payload = scene;
        // A missing or stale scene, or a missing level or player, yields null and leaves the
        // native target in place.
        if (payload == null || System.nanoTime() - received > LIFETIME || client.level == null || client.player == null) {
            return null;
        }
        // The scene applies only in the dimension it was sent for, compared as full id strings.
        if (!client.level.dimension().identifier().toString().equals(payload.dimension())) return null;
        boolean firstPerson = IWailaConfig.get().general().getPerspectiveMode() == IWailaConfig.PerspectiveMode.EYE;
        float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 eye = client.player.getEyePosition(partial);
        Vec3 origin = firstPerson ? eye : camera(client).position();
        Vec3 ray = firstPerson ? client.player.getViewVector(partial) : new Vec3(camera(client).forwardVector());
        // Reach is the interaction range plus Jade's extended reach plus the origin-to-eye
        // distance, capped at 12. Example: range 4.5, extra 0 and a camera 4 blocks from the eye
        // gives 8.5; range 4.5 with extra 10 is capped to 12.
        double reach = Math.min(12D, client.player.blockInteractionRange() + IWailaConfig.get().general().getExtendedReach() + origin.distanceTo(eye));
        Vec3 end = origin.add(ray.scale(reach));
        // Furniture boxes behind a colliding block are not selected.
        BlockHitResult world = client.level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
        // Distances stay squared throughout. With no block hit, the end of the ray bounds the
        // search.
        double bestDistance = world.getType() == HitResult.Type.BLOCK ? origin.distanceToSqr(world.getLocation()) : reach * reach;
        if (selectedHit instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof LivingEntity
                && !entityHit.getEntity().isInvisible()) {
            // Living entities keep their native inspection unless a furniture box is strictly closer.
            bestDistance = Math.min(bestDistance, origin.distanceToSqr(entityHit.getLocation()));
        }
        FurnitureScenePayload.Entry best = null;
        Vec3 bestHit = null;
        for (FurnitureScenePayload.Entry entry : payload.entries()) {
            for (AABB box : entry.bounds()) {
                Optional<Vec3> hit = box.clip(origin, end);
                if (hit.isEmpty()) continue;
                double d = origin.distanceToSqr(hit.get());
                // The 1e-7 margin means a box must be strictly nearer to win. Ties keep the
                // earlier box, or the block or entity bound.
                if (d < bestDistance - 1.0E-7D) {
                    bestDistance = d;
                    best = entry;
                    bestHit = hit.get();
                }
            }
        }
        if (best == null) return null;
        // Any visible entity nearer than the chosen box, living or not, also keeps the native
        // target.
        if (selectedHit instanceof EntityHitResult entityHit
                && !entityHit.getEntity().isInvisible()
                && origin.distanceToSqr(entityHit.getLocation()) < bestDistance - 1.0E-7D) {
            return null;
        }
        // The block containing the hit point must be loaded before an accessor is built there.
        BlockPos pos = BlockPos.containing(bestHit);
        if (!client.level.isLoaded(pos)) return null;
        // Barrier state, no server data and no verification: the accessor only carries a copy of
        // the entry's item.
        return registration.blockAccessor()
                .blockState(Blocks.BARRIER.defaultBlockState())
                .hit(new BlockHitResult(bestHit, Direction.UP, pos, false))
                .serversideRep(best.item().copy())
                .serverConnected(false)
                .serverData(null)
                .requireVerification(false)
                .build();
    }

    /**
     * A null stack or an absent flag both count as not furniture, since data then returns an empty
     * tag.
     */
    static boolean furniture(ItemStack stack) {
        return data(stack).getBooleanOr("daldevel:jade_furniture", false);
    }

    private static CompoundTag data(ItemStack stack) {
        return stack == null ? new CompoundTag() : stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    static void details(ITooltip tooltip, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        CompoundTag data = data(stack);
        int books = data.getIntOr("daldevel:jade_books", 0);
        // A book count from 1 to 4 selects the enchanting lines and skips the jar and faucet
        // lines. Any other count, including the default 0, falls through.
        if (books > 0 && books <= 4) {
            double power = data.getDoubleOr("daldevel:jade_power", 0D);
            tooltip.add(Component.translatable("daldevel.jade.books", books), DETAILS);
            tooltip.add(Component.translatable("daldevel.jade.enchanting_power", formatPower(power)), DETAILS);
            return;
        }
        for (Component line : JarContents.jadeLines(stack)) tooltip.add(line, DETAILS);
        Component faucet = BlockStatusDetails.faucet(stack);
        if (faucet != null) tooltip.add(faucet, DETAILS);
    }

    /**
     * Example: 1.50 becomes 1.5, and 10.0 becomes 10 rather than 1E+1, because toPlainString
     * avoids exponent notation.
     */
    static String formatPower(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
