// Stand-in for Brigadier's CommandSyntaxException: a command that could not be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final boolean unknown;

    /** unknown: the input names no command or argument of this dispatcher (another one, the server's, may know it). */
    public CommandSyntaxException(String message, boolean unknown) {
        super(message);
        this.unknown = unknown;
    }

    public boolean isUnknown() {
        return unknown;
    }
}
