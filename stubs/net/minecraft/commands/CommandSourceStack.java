// Stand-in for Minecraft's CommandSourceStack (the game is not served here): who runs a command, the
// console or a player.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    /** The console's source when player is null, else that player's. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Whether the source's permission level is at least the given one; the console has level 4. */
    public boolean m_6761_(int level) {
        return (player == null ? 4 : player.getPermissionLevel()) >= level;
    }

    public ServerLevel m_81372_() {
        return player == null ? server.overworld() : player.getLevel();
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** Sends a failure text. */
    public void m_81352_(Component message) {
        send(message);
    }

    /** Sends a success text. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; in the game, true also relays the text to other operators.
        send(message.get());
    }

    private void send(Component message) {
        if (player == null) {
            server.m_213846_(message);
        } else {
            player.m_213846_(message);
        }
    }
}
