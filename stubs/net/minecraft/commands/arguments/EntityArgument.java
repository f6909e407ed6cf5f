// Stand-in for Minecraft's EntityArgument (the game is not served here): a player's name, or @a for
// every online player, resolved against the online players when the command runs.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    /** The argument type for players. */
    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    /** The online players that the argument names; throws when none matches. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : context.getSource().m_81377_().m_6846_().m_11314_()) {
            if (selector.equals("@a") || player.m_7755_().getString().equalsIgnoreCase(selector)) {
                players.add(player);
            }
        }
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return players;
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        // Only @a and plain names; the game also accepts other selectors and UUIDs.
        if (!word.equals("@a") && !word.matches("\\w+")) {
            throw new CommandSyntaxException("Invalid player name or selector '" + word + "'");
        }
        return word;
    }
}
