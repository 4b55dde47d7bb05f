// Stand-in for Minecraft's ServerNameResolver: turns a typed server address into a socket address (system DNS).
package net.minecraft.client.multiplayer.resolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;

public class ServerNameResolver {
    /**
     * Only the system DNS is asked here, unlike the game's resolver, which first looks up a SRV
     * record.
     */
    public Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        try {
            return Optional.of(ResolvedServerAddress.from(new InetSocketAddress(InetAddress.getByName(address.getHost()), address.getPort())));
        } catch (UnknownHostException e) {
            return Optional.empty();
        }
    }
}
