/*
 * Immutable route definition whose compact constructor rejects blank or overlong ids and names,
 * negative priority, and capacity outside 0 to 1,000,000. It uppercases the region, with null
 * becoming UNKNOWN, and checks it against a fixed set.
 */
package cn.daldevel.line;

import java.util.Locale;

public record RouteNode(
    String id,
    String name,
    int priority,
    String address,
    int maxPlayers,
    boolean enabled,
    String region
) {
    public RouteNode {
        if (id == null || id.isBlank() || id.length() > 128
            || name == null || name.isBlank() || name.length() > 128
            || priority < 0 || maxPlayers < 0 || maxPlayers > 1_000_000) {
            throw new IllegalArgumentException("线路定义无效");
        }
        region = region == null ? "UNKNOWN" : region.toUpperCase(Locale.ROOT);
        if (!region.matches("CN|HK|MO|TW|OTHER|UNKNOWN")) {
            throw new IllegalArgumentException("区域无效");
        }
        // A disabled node never has its address parsed, so any value is accepted and stored as an
        // empty string.
        address = enabled ? LineAddress.parse(address).address() : "";
    }
}
