// Stand-in for Minecraft's dedicated server (the game is not served here): an overworld, the online
// players and the command dispatcher. Its main loads a mod as Forge does and runs the lines typed at
// its console, so that the mod's commands can be tried without the game.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinecraftServer {
    /** A line typed into chat by an online player: {@code <NAME> text}. */
    private static final Pattern CHAT = Pattern.compile("<(\\S+)>\\s*(.*)");

    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<String> messages = new ArrayList<>();

    public MinecraftServer(IntBinaryOperator terrain) {
        this.overworld = new ServerLevel(terrain);
    }

    /**
     * Arguments: the mod's class name, then the online players, each NAME or NAME:LEVEL (the
     * permission level, 0 when left out). Reads the console's lines from standard input until it ends.
     */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        // Each chunk has its own ground height between 40 and 100, under the sea where it is lower.
        MinecraftServer server = new MinecraftServer((x, z) -> 40 + new Random((x >> 4) * 341873128712L + (z >> 4) * 132897987541L).nextInt(61));
        for (int i = 1; i < args.length; i++) {
            String[] player = args[i].split(":");
            server.addPlayer(player[0], player.length > 1 ? Integer.parseInt(player[1]) : 0);
        }
        server.loadMod(args[0]);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            if (!line.isBlank()) {
                server.runLine(line);
            }
        }
    }

    /** Puts a player online in the overworld at 0, 64, 0. */
    public ServerPlayer addPlayer(String name, int permissionLevel) {
        ServerPlayer player = new ServerPlayer(name, permissionLevel, overworld, 0, 64, 0);
        playerList.add(player);
        return player;
    }

    /**
     * Loads a mod as Forge does: constructs its class, posts FMLCommonSetupEvent on the mod's bus,
     * then RegisterCommandsEvent with this server's dispatcher on MinecraftForge.EVENT_BUS.
     */
    public void loadMod(String className) throws ReflectiveOperationException {
        // Forge's EVENT_BUS is one final bus; this replaces it on each load, so handlers of
        // earlier loads get nothing more.
        MinecraftForge.EVENT_BUS = new EventBus();
        EventBus modBus = FMLJavaModLoadingContext.begin().getModEventBus();
        Class.forName(className).getConstructor().newInstance();
        modBus.post(new FMLCommonSetupEvent());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /**
     * Runs a line typed at the console: {@code freetp ...} or {@code /freetp ...} as the console,
     * {@code <NAME> /freetp ...} as that online player. A parse failure goes back to whoever typed it.
     */
    public void runLine(String line) {
        CommandSourceStack source = new CommandSourceStack(this, null);
        Matcher chat = CHAT.matcher(line.trim());
        if (chat.matches()) {
            ServerPlayer player = playerList.m_11314_().stream()
                    .filter(p -> p.m_7755_().getString().equals(chat.group(1))).findFirst().orElse(null);
            if (player == null) {
                m_213846_(Component.m_237113_("No player named " + chat.group(1) + " is online"));
                return;
            }
            source = new CommandSourceStack(this, player);
            line = chat.group(2);
        }
        line = line.trim();
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        }
    }

    /** The online players. */
    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** Gives the console a text, printed as it is. */
    public void m_213846_(Component message) {
        // The game only logs the text; this stub prints it to standard output and keeps it.
        messages.add(message.getString());
        System.out.println(message.getString());
    }

    /** The texts the console received. */
    public List<String> getMessages() {
        return messages;
    }
}
