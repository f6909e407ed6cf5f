// Stand-in for Minecraft's PlayerList (the game is not served here): the online players.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    /** The online players. */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** Sends a text to every online player and to the console. */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            player.m_213846_(message);
        }
        server.m_213846_(message);
    }
}
