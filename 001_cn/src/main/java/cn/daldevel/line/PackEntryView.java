/*
 * Read-only accessors for a pack entry's UUID, URL, hash and active flag.
 */
package cn.daldevel.line;

import java.util.UUID;

public interface PackEntryView {
    UUID meowline$id();

    String meowline$url();

    String meowline$hash();

    boolean meowline$active();
}
