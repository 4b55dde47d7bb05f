// Stand-in for Minecraft's MapRenderState: a map's texture and its decorations, as extracted for drawing.
package net.minecraft.client.renderer.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public class MapRenderState {
    public Identifier texture;
    public final List<Object> decorations = new ArrayList<>();
}
