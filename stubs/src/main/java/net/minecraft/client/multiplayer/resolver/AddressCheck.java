// Stand-in for Minecraft's AddressCheck: the server block list; the stand-in host blocks no address.
package net.minecraft.client.multiplayer.resolver;

public interface AddressCheck {
    boolean isAllowed(ResolvedServerAddress address);

    boolean isAllowed(ServerAddress address);

    static AddressCheck createFromService() {
        return new AddressCheck() {
            @Override public boolean isAllowed(ResolvedServerAddress address) { return true; }
            @Override public boolean isAllowed(ServerAddress address) { return true; }
        };
    }
}
