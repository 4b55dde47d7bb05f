// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;
    private final int id = nextId++;
    private final java.util.UUID uuid = java.util.UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private final float width = 0.6F, height = 1.8F, eyeHeight = 1.62F;

    public int getId() { return id; }

    public java.util.UUID getUUID() { return uuid; }

    public AABB getBoundingBox() {
        return new AABB(position.x - width / 2, position.y, position.z - width / 2,
                position.x + width / 2, position.y + height, position.z + width / 2);
    }

    /**
     * partialTick is ignored; the game interpolates from the previous tick.
     */
    public Vec3 getEyePosition(float partialTick) { return position.add(new Vec3(0, eyeHeight, 0)); }

    /** The look direction from the pitch (xRot) and yaw (yRot), in degrees, as the game computes it. */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The stand-in's entities are always visible. */
    public boolean isInvisible() { return false; }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    /** Host side: the entity turns its eyes to a point. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(getEyePosition(1F));
        yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        xRot = (float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
    }
}
