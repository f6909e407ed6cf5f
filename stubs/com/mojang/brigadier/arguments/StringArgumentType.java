// Stand-in for Brigadier's StringArgumentType (com.mojang:brigadier is not served here): one word of
// letters, digits and _ - . +, or a double-quoted phrase without its quotes.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (word.length() >= 2 && word.startsWith("\"") && word.endsWith("\"")) {
            return word.substring(1, word.length() - 1);
        }
        for (char c : word.toCharArray()) {
            // Unicode letters and digits pass; Brigadier takes ASCII only.
            if (!Character.isLetterOrDigit(c) && "_-.+".indexOf(c) < 0) {
                throw new CommandSyntaxException("Invalid string '" + word + "'");
            }
        }
        return word;
    }
}
