// Stand-in for Fabric Loader's VersionPredicate: "*", exact versions, x-wildcards and >=, <=, >, <, =, ~, ^ terms (all must hold).
package net.fabricmc.loader.api.metadata.version;

import java.util.function.Predicate;
import net.fabricmc.loader.api.Version;

public interface VersionPredicate extends Predicate<Version> {
    /**
     * Blank text throws IllegalArgumentException here, while Fabric's parse declares the checked
     * VersionParsingException.
     */
    static VersionPredicate parse(String text) {
        String[] terms = text.trim().split("\\s+");
        if (text.isBlank()) throw new IllegalArgumentException("empty version predicate");
        return version -> {
            for (String term : terms) if (!term(term, version)) return false;
            return true;
        };
    }

    private static boolean term(String term, Version version) {
        if (term.equals("*")) return true;
        String op = term.replaceFirst("^(>=|<=|>|<|=|~|\\^)?.*$", "$1");
        String wanted = term.substring(op.length());
        if (wanted.matches(".*\\.[xX*]$")) {
            String prefix = wanted.substring(0, wanted.length() - 2);
            String core = version.getFriendlyString().split("[+-]", 2)[0];
            return core.equals(prefix) || core.startsWith(prefix + ".");
        }
        int c = version.compareTo(Version.parse(wanted));
        String[] parts = wanted.split("[+-]", 2)[0].split("\\.");
        return switch (op) {
            case ">=" -> c >= 0;
            case "<=" -> c <= 0;
            case ">" -> c > 0;
            case "<" -> c < 0;
            case "~" -> c >= 0 && version.compareTo(Version.parse(parts[0] + "." + (parts.length > 1 ? Long.parseLong(parts[1]) + 1 : 1))) < 0;
            case "^" -> c >= 0 && version.compareTo(Version.parse((Long.parseLong(parts[0]) + 1) + "")) < 0;
            default -> c == 0;
        };
    }
}
