// Stand-in for Minecraft's SubmitNodeStorage: the game's collector; it runs each submitted geometry and keeps its
// vertices (position after the pose, colour, uv, light) with the render type, as the frame would draw them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.rendertype.RenderType;
import org.joml.Vector3f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    public record Vertex(float x, float y, float z, int color, float u, float v, int light) {
    }

    public record Geometry(RenderType renderType, List<Vertex> vertices) {
    }

    public final List<Geometry> submitted = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vertex> vertices = new ArrayList<>();
        // The geometry is run at once, not later when the frame is drawn as in the game.
        renderer.render(poseStack.last(), new VertexConsumer() {
            private Vector3f at;
            private int color = -1, light;
            private float u, v;

            private VertexConsumer flush() {
                if (at != null) vertices.set(vertices.size() - 1, new Vertex(at.x, at.y, at.z, color, u, v, light));
                return this;
            }

            @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                at = pose.pose().transformPosition(new Vector3f(x, y, z));
                color = -1; u = v = 0; light = 0;
                vertices.add(null);
                return flush();
            }
            @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                color = alpha << 24 | red << 16 | green << 8 | blue;
                return flush();
            }
            @Override public VertexConsumer setUv(float u, float v) {
                this.u = u; this.v = v;
                return flush();
            }
            @Override public VertexConsumer setLight(int packedLight) {
                light = packedLight;
                return flush();
            }
        });
        submitted.add(new Geometry(renderType, List.copyOf(vertices)));
    }
}
