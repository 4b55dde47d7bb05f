/*
 * same matches two fingerprints. It needs the same id and required flag, an accepted hash passing
 * strongHash, equal hash strings, and URLs that reduce to equal scheme, normalized host, effective
 * port and raw path. completeSet applies same to two lists, in any order. The lists must have
 * equal, non-empty sizes within MAX_PACKS, unique ids, and a matching partner for each entry. Any
 * failure yields false rather than an exception for malformed URLs.
 */
package cn.daldevel.line;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/// 匹配活跃资源包与推送资源包的身份策略。
///
/// 只有 UUID、required、hash、协议、主机、端口和路径全部一致时才匹配。
final class PackContinuityIdentity {
    private record Location(String scheme, String host, int port, String rawPath) {}

    private PackContinuityIdentity() {}

    static boolean same(LineMessages.PackFingerprint accepted, LineMessages.PackFingerprint offered) {
        if (accepted == null || offered == null || !accepted.id().equals(offered.id())
                || accepted.required() != offered.required() || !strongHash(accepted.sha1())
                || !accepted.sha1().equals(offered.sha1())) return false;
        Location a = location(accepted.url());
        Location b = location(offered.url());
        // Only a is checked for null; a null b makes equals false.
        return a != null && a.equals(b);
    }

    static boolean completeSet(List<LineMessages.PackFingerprint> before, List<LineMessages.PackFingerprint> after) {
        if (before == null || after == null || before.isEmpty() || before.size() != after.size()
                || before.size() > LineMessages.MAX_PACKS) return false;
        Map<UUID, LineMessages.PackFingerprint> previous = new HashMap<>();
        for (LineMessages.PackFingerprint entry : before) {
            if (entry == null || previous.put(entry.id(), entry) != null) return false;
        }

        Set<UUID> seen = new HashSet<>();
        for (LineMessages.PackFingerprint entry : after) {
            // A missing partner gives same(null, entry), which returns false.
            if (entry == null || !seen.add(entry.id()) || !same(previous.get(entry.id()), entry)) return false;
        }

        return seen.size() == previous.size();
    }

    private static boolean strongHash(String value) {
        // 全零哈希视为无效。
        return value != null && value.matches("[0-9a-f]{40}")
                && !value.equals("0".repeat(40));
    }

    /// 比较时忽略查询串；带用户信息或片段的 URL 被拒绝。
    private static Location location(String url) {
        try {
            URI uri = new URI(url);
            if (!uri.isAbsolute() || uri.isOpaque() || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null || uri.getHost() == null) return null;
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) return null;
            int port = uri.getPort() == -1 ? (scheme.equals("https") ? 443 : 80) : uri.getPort();
            String host = LineAddress.normalize(uri.getHost());
            if (port < 1 || port > 65_535 || host.isEmpty()) return null;
            // The raw path is kept undecoded, so %41 and A differ; the query is left out.
            return new Location(scheme, host, port, uri.getRawPath());
        } catch (URISyntaxException | IllegalArgumentException invalid) {
            return null;
        }
    }
}
