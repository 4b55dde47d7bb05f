// Stand-in for Minecraft's ClickEvent: what a click on chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }
}
