// Stand-in for Minecraft's ItemFrameRenderState: an item frame's position, facing, item and map as extracted for drawing.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.saveddata.maps.MapId;

public class ItemFrameRenderState {
    public double x, y, z;
    public Direction direction = Direction.NORTH;
    public final ItemStackRenderState item = new ItemStackRenderState();
    public MapId mapId;
    public final MapRenderState mapRenderState = new MapRenderState();
}
