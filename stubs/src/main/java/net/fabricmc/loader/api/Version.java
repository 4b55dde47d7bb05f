// Stand-in for Fabric Loader's Version: semantic versions (1.2.3-pre+build) compare by their parts.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    /**
     * Blank text throws IllegalArgumentException here, while Fabric's parse declares the checked
     * VersionParsingException.
     */
    static Version parse(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("empty version");
        return new FabricLoader.VersionString(text);
    }

    /** Numeric parts compare as numbers (missing ones count as 0), a pre-release sorts before its release, build metadata is ignored. */
    @Override
    default int compareTo(Version other) {
        String[] left = getFriendlyString().split("\\+", 2)[0].split("-", 2);
        String[] right = other.getFriendlyString().split("\\+", 2)[0].split("-", 2);
        int core = compareParts(left[0].split("\\."), right[0].split("\\."), "0");
        if (core != 0 || left.length == 1 && right.length == 1) return core;
        if (left.length != right.length) return left.length == 1 ? 1 : -1;
        return compareParts(left[1].split("\\."), right[1].split("\\."), null);
    }

    private static int compareParts(String[] left, String[] right, String missing) {
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String a = i < left.length ? left[i] : missing, b = i < right.length ? right[i] : missing;
            if (a == null || b == null) return a == null ? -1 : 1;
            int c = a.matches("[0-9]{1,18}") && b.matches("[0-9]{1,18}") ? Long.compare(Long.parseLong(a), Long.parseLong(b))
                    : a.matches("[0-9]+") != b.matches("[0-9]+") ? (a.matches("[0-9]+") ? -1 : 1) : a.compareTo(b);
            if (c != 0) return Integer.signum(c);
        }
        return 0;
    }
}
