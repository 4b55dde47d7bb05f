// Stand-in for Minecraft's Packet: a message sent over a Connection.
package net.minecraft.network.protocol;

/**
 * handle is abstract in Minecraft; here it defaults to doing nothing.
 */
public interface Packet<T> {
    /** Hands the packet to the listener of its phase (the host does nothing for those no listener takes). */
    default void handle(T listener) {
    }
}
