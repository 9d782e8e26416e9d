// Small working replacement for the Brigadier command library (not served here): parses a typed line word by word
// through the command tree, honouring each node's requirement, and runs the command it ends on.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    private static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";

    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new LinkedHashMap<>();
        int cursor = 0;
        // The stub splits on single spaces and takes the first usable child that accepts a word,
        // never going back to a sibling when that path fails later; Brigadier itself parses every
        // candidate branch and keeps the best one.
        for (String word : input.split(" ", -1)) {
            CommandNode<S> next = null;
            String error = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child.getType() == null) {
                    if (child.getName().equals(word)) {
                        next = child;
                        break;
                    }
                    continue;
                }
                try {
                    arguments.put(child.getName(), child.getType().parse(word));
                    next = child;
                    break;
                } catch (IllegalArgumentException exception) {
                    error = exception.getMessage();
                }
            }
            if (next == null) {
                String message = error != null ? error : node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT;
                throw new CommandSyntaxException(message, input, cursor);
            }
            node = next;
            cursor += word.length() + 1;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND, input, input.length());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
