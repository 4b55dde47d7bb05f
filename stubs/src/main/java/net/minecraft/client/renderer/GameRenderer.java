// Stand-in for Minecraft's GameRenderer: the main camera, and each frame's pick of what the crosshair is on.
package net.minecraft.client.renderer;

import java.util.Optional;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() { return mainCamera; }

    /**
     * Host side: a frame: the camera goes to the camera entity's eyes, and the crosshair target
     * ({@code minecraft.hitResult}) is picked: the nearest block within block reach, or an entity nearer than it
     * within entity reach.
     */
    public void pick(float partialTick) {
        Entity viewer = minecraft.getCameraEntity();
        if (viewer == null || minecraft.level == null || minecraft.player == null) {
            minecraft.hitResult = null;
            return;
        }
        Vec3 eye = viewer.getEyePosition(partialTick), view = viewer.getViewVector(partialTick);
        mainCamera.setup(eye, view);
        double entityReach = minecraft.player.entityInteractionRange();
        BlockHitResult block = minecraft.level.clip(new ClipContext(eye, eye.add(view.scale(minecraft.player.blockInteractionRange())),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        HitResult result = block;
        double best = block.getType() == HitResult.Type.MISS ? entityReach * entityReach
                : Math.min(entityReach * entityReach, eye.distanceToSqr(block.getLocation()));
        // Every entity but the viewer counts here, unlike the game, which skips spectators and
        // entities that cannot be picked.
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == viewer) continue;
            Optional<Vec3> hit = entity.getBoundingBox().clip(eye, eye.add(view.scale(entityReach)));
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
                best = eye.distanceToSqr(hit.get());
                result = new EntityHitResult(entity, hit.get());
            }
        }
        minecraft.hitResult = result;
    }
}
