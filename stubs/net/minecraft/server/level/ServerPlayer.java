// Stand-in for Minecraft's ServerPlayer (the game is not served here): an online player with a name,
// a permission level, a world, a position and a facing. It keeps the texts it receives.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class ServerPlayer {
    private final String name;
    private final int permissionLevel;
    private final List<String> messages = new ArrayList<>();
    private ServerLevel level;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public ServerPlayer(String name, int permissionLevel, ServerLevel level, double x, double y, double z) {
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The name. */
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** Moves the player to that place in that world. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** The yaw. */
    public float m_146908_() {
        return yaw;
    }

    /** The pitch. */
    public float m_146909_() {
        return pitch;
    }

    /** Gives the player a text, printed at the console as [NAME] text. */
    public void m_213846_(Component message) {
        // The text is kept and printed here, whereas Minecraft sends it to the player's client.
        messages.add(message.getString());
        System.out.println("[" + name + "] " + message.getString());
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public List<String> getMessages() {
        return messages;
    }
}
