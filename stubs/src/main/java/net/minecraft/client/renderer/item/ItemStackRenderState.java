// Stand-in for Minecraft's ItemStackRenderState: what an item renderer will draw, or nothing once cleared.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    private String item = "";

    public void clear() {
        item = "";
    }

    public boolean isEmpty() {
        return item.isEmpty();
    }

    /** Host side: the renderer extracted this item for drawing. */
    public void set(String item) {
        this.item = item;
    }
}
