// Stand-in for Minecraft's ResolvedServerAddress: a server address after name resolution.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetSocketAddress;

public interface ResolvedServerAddress {
    InetSocketAddress asInetSocketAddress();

    static ResolvedServerAddress from(InetSocketAddress address) {
        return () -> address;
    }
}
