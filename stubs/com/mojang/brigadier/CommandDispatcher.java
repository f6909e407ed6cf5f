// Stand-in for Brigadier's CommandDispatcher (com.mojang:brigadier is not served here): holds the
// registered commands and parses and runs a typed command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandDispatcher<S> {
    /** A typed word: a double-quoted phrase, quotes kept, or a run of non-blank characters. */
    private static final Pattern WORD = Pattern.compile("\"[^\"]*\"|\\S+");

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** Adds a root command; one of the same name that was registered before is replaced. */
    public void register(LiteralArgumentBuilder<S> command) {
        // Replaces an earlier same-named command; Brigadier merges the new one into it instead.
        root.getArguments().removeIf(child -> child.getName().equals(command.getName()));
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(input);
        while (matcher.find()) {
            words.add(matcher.group());
        }
        Map<String, Object> values = new HashMap<>();
        ArgumentBuilder<S, ?> end = root.find(words, 0, source, values);
        if (end == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return end.getCommand().run(new CommandContext<>(source, values));
    }
}
