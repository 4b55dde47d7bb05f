// Stand-in for Brigadier's CommandDispatcher: keeps a tree of literal commands, parses typed input word by word
// through the nodes the source may use, and runs the command of the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, ArgumentBuilder<S, ?>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /** Parses the input (without the slash) and runs it; a parse failure throws an exception marked unknown. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        int at = 0;
        // Matches literal words only, split on single spaces; Brigadier also parses typed
        // arguments.
        for (String word : input.split(" ", -1)) {
            ArgumentBuilder<S, ?> next = children.get(word);
            if (next == null || !next.getRequirement().test(source)) {
                throw new CommandSyntaxException((node == null ? "Unknown command" : "Incorrect argument for command")
                        + " at position " + at + ": " + input, true);
            }
            node = next;
            children = node.getChildren();
            at += word.length() + 1;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input, true);
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
