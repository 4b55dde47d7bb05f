/*
 * Parses and validates user-entered server addresses into a host and a port, with 25565 as the
 * implied port, and recognises the two fixed entry hosts.
 */
package cn.daldevel.line;

import java.util.Locale;

public final class LineAddress {
    public static final String MAIN_HOST = "main.entry.example";
    public static final String BACKUP_HOST = "backup.entry.example";

    private LineAddress() {}

    public record Endpoint(String host, int port) {
        /**
         * The host is trimmed, lowercased and stripped of one trailing dot before validation, so
         * equal addresses produce equal keys. Brackets are rejected here because parse removes
         * them first.
         */
        public Endpoint {
            host = normalize(host);
            if (host.isBlank() || host.length() > 253 || port < 1 || port > 65535
                || host.chars().anyMatch(ch -> Character.isWhitespace(ch)
                    || Character.isISOControl(ch) || ch == '/' || ch == '\\' || ch == '|'
                    || ch == '[' || ch == ']')) throw new IllegalArgumentException("线路地址无效");
        }

        public String address() {
            // IPv6 hosts are bracketed again and the default port is left out; for example, ::1
            // with port 25570 shows as [::1]:25570.
            final String shownHost = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
            return port == 25565 ? shownHost : shownHost + ":" + port;
        }

        public String key() {
            return host + ":" + port;
        }
    }

    public static Endpoint parse(final String raw) {
        if (raw == null) throw new IllegalArgumentException("线路地址为空");
        final String value = raw.trim();
        if (value.startsWith("[")) {
            final int end = value.indexOf(']');
            // end < 2 rejects both a missing ']' and empty brackets.
            if (end < 2) throw new IllegalArgumentException("IPv6 地址无效");
            final String suffix = value.substring(end + 1);
            if (!suffix.isEmpty() && !suffix.startsWith(":")) throw new IllegalArgumentException("端口无效");
            // A non-numeric port throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            return new Endpoint(value.substring(1, end), suffix.isEmpty() ? 25565 : Integer.parseInt(suffix.substring(1)));
        }
        // Only a single colon separates host and port; otherwise the whole
        // value is taken as the host with the default port.
        final int colon = value.lastIndexOf(':');
        // For example, a.example:25570 splits into host and port, while an unbracketed ::1 keeps
        // the whole value as its host with port 25565.
        if (colon < 0 || value.indexOf(':') != colon) return new Endpoint(value, 25565);
        return new Endpoint(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
    }

    public static String normalize(final String value) {
        final String host = value.trim().toLowerCase(Locale.ROOT);
        return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * Returns an empty string for anything parse rejects, so isMain and isEntry are false for
     * invalid input.
     */
    public static String host(final String address) {
        try {
            return parse(address).host();
        } catch (final RuntimeException ignored) {
            return "";
        }
    }

    public static boolean isMain(final String address) {
        return MAIN_HOST.equals(host(address));
    }

    public static boolean isEntry(final String address) {
        final String host = host(address);
        return MAIN_HOST.equals(host) || BACKUP_HOST.equals(host);
    }
}
