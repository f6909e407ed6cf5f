// Stand-in for Brigadier's ArgumentBuilder (com.mojang:brigadier is not served here): a node of the
// command tree, built by chaining then, requires and executes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract T getThis();

    /** The literal's word, or the name that an argument's value is kept under. */
    public abstract String getName();

    /** The value that this node takes from a typed word; throws when the word does not fit. */
    protected abstract Object parse(String word) throws CommandSyntaxException;

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getArguments() {
        return arguments;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * The node with a command that the words from index i lead to below this one, or null. A literal
     * child equal to the word is taken before any argument child; argument children are tried in
     * the order they were added. A child whose requirement fails for the source counts as absent.
     * The values of the winning path are put into values under the children's names.
     */
    public ArgumentBuilder<S, ?> find(List<String> words, int i, S source, Map<String, Object> values) {
        if (i == words.size()) {
            return command == null ? null : this;
        }
        String word = words.get(i);
        List<ArgumentBuilder<S, ?>> candidates = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : arguments) {
            if (child instanceof LiteralArgumentBuilder && child.getName().equals(word)) {
                candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            for (ArgumentBuilder<S, ?> child : arguments) {
                if (child instanceof RequiredArgumentBuilder) {
                    candidates.add(child);
                }
            }
        }
        for (ArgumentBuilder<S, ?> child : candidates) {
            Object value;
            try {
                value = child.parse(word);
            } catch (CommandSyntaxException e) {
                continue;
            }
            if (!child.requirement.test(source)) {
                continue;
            }
            ArgumentBuilder<S, ?> end = child.find(words, i + 1, source, values);
            if (end != null) {
                values.put(child.getName(), value);
                return end;
            }
        }
        return null;
    }
}
