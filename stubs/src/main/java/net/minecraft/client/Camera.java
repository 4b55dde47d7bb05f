// Stand-in for Minecraft's Camera: its position and its left direction.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);

    public Vec3 position() {
        return position;
    }

    public Vector3fc leftVector() {
        return left;
    }

    /** Host side: the camera moves. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
