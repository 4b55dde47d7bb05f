/*
 * Decides from the name alone whether a host and port belong to the fixed owned domain. Matching
 * is case-insensitive, ignores one trailing dot, accepts the domain or any subdomain, and rejects
 * ports outside 1 to 65535 and names holding whitespace or control characters.
 */
package cn.daldevel.line;

import java.util.Locale;

/// 按主机名后缀判断是否为自有服务器端点。
///
/// 该检测不是身份鉴别。
public final class OwnedServers {
    public static boolean allows(String host, int port) {
        if (host == null || port < 1 || port > 65_535) return false;
        String name = host.toLowerCase(Locale.ROOT);
        if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        return (name.equals("line-host.example") || name.endsWith(".line-host.example"))
                && !name.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c));
    }

    public static boolean address(String address) {
        if (address == null) return false;
        // The last colon splits off the port; with no colon the port defaults to 25565, and a
        // non-numeric port throws and yields false.
        int i = address.lastIndexOf(':');
        try {
            return i < 0 ? allows(address, 25_565) : allows(address.substring(0, i), Integer.parseInt(address.substring(i + 1)));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private OwnedServers() {
    }

}
