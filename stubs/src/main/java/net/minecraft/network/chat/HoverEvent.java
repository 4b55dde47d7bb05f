// Stand-in for Minecraft's HoverEvent: what hovering over chat text shows.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
