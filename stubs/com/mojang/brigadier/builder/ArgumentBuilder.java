// Small working replacement for the Brigadier command library (not served here): builds a node and its children.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract T getThis();

    protected abstract CommandNode<S> createNode(Predicate<S> requirement, Command<S> command);

    public T then(ArgumentBuilder<S, ?> child) {
        // The stub stores the child builder and builds it only in build(), so later edits to it
        // still count; Brigadier builds the child node right away in then().
        children.add(child);
        return getThis();
    }

    public T requires(Predicate<S> newRequirement) {
        requirement = newRequirement;
        return getThis();
    }

    public T executes(Command<S> newCommand) {
        command = newCommand;
        return getThis();
    }

    public CommandNode<S> build() {
        CommandNode<S> node = createNode(requirement, command);
        for (ArgumentBuilder<S, ?> child : children) {
            node.addChild(child.build());
        }
        return node;
    }
}
