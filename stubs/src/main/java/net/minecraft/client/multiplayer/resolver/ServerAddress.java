// Stand-in for Minecraft's ServerAddress: host and port parsed from a typed address (default port 25565).
package net.minecraft.client.multiplayer.resolver;

import java.net.IDN;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String text) {
        if (text == null) return new ServerAddress("server.invalid", 25565);
        String value = text.trim();
        try {
            if (value.startsWith("[")) {
                int end = value.indexOf(']');
                String host = value.substring(1, end);
                String rest = value.substring(end + 1);
                return new ServerAddress(host, rest.startsWith(":") ? port(rest.substring(1)) : 25565);
            }
            int colon = value.lastIndexOf(':');
            if (colon >= 0 && value.indexOf(':') == colon)
                return new ServerAddress(IDN.toASCII(value.substring(0, colon)), port(value.substring(colon + 1)));
            return new ServerAddress(IDN.toASCII(value), 25565);
        } catch (RuntimeException e) {
            return new ServerAddress("server.invalid", 25565);
        }
    }

    private static int port(String text) {
        int port = Integer.parseInt(text);
        if (port < 1 || port > 65535) throw new IllegalArgumentException("port");
        return port;
    }

    public String getHost() { return host; }

    public int getPort() { return port; }

    @Override public boolean equals(Object o) {
        return o instanceof ServerAddress a && host.equals(a.host) && port == a.port;
    }

    @Override public int hashCode() { return host.hashCode() * 31 + port; }

    @Override public String toString() { return host + ":" + port; }
}
