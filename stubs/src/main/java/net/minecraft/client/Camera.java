// Stand-in for Minecraft's Camera: where the frame is seen from and where it looks.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forward = new Vector3f(0, 0, 1);

    public Vec3 position() { return position; }

    public Vector3f forwardVector() { return forward; }

    /** Host side: the game places the camera for the frame (first person: at the eyes, looking along the view). */
    public void setup(Vec3 position, Vec3 forward) {
        this.position = position;
        this.forward.set((float) forward.x, (float) forward.y, (float) forward.z);
    }
}
