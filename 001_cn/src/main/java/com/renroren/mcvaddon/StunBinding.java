/*
 * Sends STUN Binding requests and matches the responses to return the mapped public address.
 * request stores each random 12-byte transaction ID with its server and send time. accept takes a
 * response only if it carries a stored ID, came from that same server and arrived within five
 * seconds. It then removes the entry, so a duplicate response is ignored.
 */
package com.renroren.mcvaddon;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Minimal RFC 5389 Binding over a caller-owned UDP socket, no TURN/ICE extensions. */
public final class StunBinding {
    private static final int COOKIE = 0x2112A442;
    private record Pending(InetSocketAddress server, long time, byte[] tx) {}
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public void request(DatagramSocket socket, InetSocketAddress server) throws Exception {
        // Entries older than five seconds are pruned on each new request, since accept would
        // reject them anyway.
        pending.entrySet().removeIf(e -> System.currentTimeMillis() - e.getValue().time() > 5000);
        byte[] tx = new byte[12];
        random.nextBytes(tx);
        ByteBuffer message = ByteBuffer.allocate(20);
        // The header is type 0x0001 Binding Request, attribute length 0, the magic cookie and the
        // transaction ID, 20 bytes in total.
        message.putShort((short) 0x0001).putShort((short) 0).putInt(COOKIE).put(tx);
        pending.put(HexFormat.of().formatHex(tx), new Pending(server, System.currentTimeMillis(), tx));
        socket.send(new DatagramPacket(message.array(), 20, server));
    }

    /** Authenticates solely by transaction ID and active server; no shared secret is needed. */
    public InetSocketAddress accept(DatagramPacket packet) {
        try {
            if (packet.getLength() < 20) return null;
            ByteBuffer b = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength()).slice();
            if (Short.toUnsignedInt(b.getShort()) != 0x0101) return null;
            int attrsLen = Short.toUnsignedInt(b.getShort());
            // The declared attribute length must fit in what remains after the 12-byte transaction
            // ID, and the cookie must match the RFC 5389 value.
            if (b.getInt() != COOKIE || attrsLen > b.remaining() - 12) return null;
            byte[] tx = new byte[12]; b.get(tx);
            String key = HexFormat.of().formatHex(tx);
            Pending p = pending.get(key);
            InetSocketAddress from = new InetSocketAddress(packet.getAddress(), packet.getPort());
            if (p == null || !p.server().equals(from) || System.currentTimeMillis() - p.time() > 5000) return null;
            pending.remove(key);
            int end = 20 + attrsLen;
            while (b.position() + 4 <= end) {
                int type = Short.toUnsignedInt(b.getShort());
                int len = Short.toUnsignedInt(b.getShort());
                int next = b.position() + len;
                if (next > end) return null;
                // Takes the first XOR-MAPPED-ADDRESS (0x0020) or MAPPED-ADDRESS (0x0001)
                // attribute. Family 1 means IPv4 and family 2 means IPv6; any other family rejects
                // the whole response.
                if ((type == 0x0020 || type == 0x0001) && len >= 8) {
                    b.get();
                    int family = Byte.toUnsignedInt(b.get());
                    int port = Short.toUnsignedInt(b.getShort());
                    int iplen = family == 1 ? 4 : family == 2 ? 16 : 0;
                    if (iplen == 0 || len < 4 + iplen) return null;
                    byte[] ip = new byte[iplen]; b.get(ip);
                    if (type == 0x0020) {
                        // XOR-MAPPED-ADDRESS masks the port with the cookie's top 16 bits, and the
                        // address with the cookie followed by the transaction ID. IPv4 uses only
                        // the first four mask bytes.
                        port ^= 0x2112;
                        byte[] xor = ByteBuffer.allocate(16).putInt(COOKIE).put(tx).array();
                        for (int i = 0; i < ip.length; i++) ip[i] ^= xor[i];
                    }
                    return port == 0 ? null : new InetSocketAddress(InetAddress.getByAddress(ip), port);
                }
                // Attribute values are padded to a multiple of four bytes.
                int advance = (len + 3) & ~3;
                b.position(b.position() + advance);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
