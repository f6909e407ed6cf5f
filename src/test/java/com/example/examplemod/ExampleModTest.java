/*
 * Runs the mod's freetp commands end to end against an in-process server and checks where players
 * land and which texts arrive. Before each test, config() builds a config with two one-location
 * groups and short message templates. A test may change cfg, then start() writes it as JSON,
 * builds a fresh server whose ground has one height everywhere, puts the players online at START
 * and loads ExampleMod. Lines are then typed with runLine, and positions and the console's and
 * players' message lists are compared. Once the server is running, a config change takes effect
 * only after writeConfig() followed by "freetp reload".
 */
package com.example.examplemod;

import com.example.examplemod.ExampleMod.FreeTPConfig;
import com.example.examplemod.ExampleMod.Location;
import com.example.examplemod.ExampleMod.LocationGroup;
import com.google.gson.Gson;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each test starts the stand-in server with the mod, as its main does, and types lines at its console. */
class ExampleModTest {
    /**
     * A relative path, so it resolves against the working directory; every test rewrites or
     * replaces this one file.
     */
    private static final Path CONFIG = Path.of("config", "freetp", "freetp.json");
    /**
     * Matches the spawn point that addPlayer uses, so moved() counts as moved any player whose
     * position differs from it.
     */
    private static final List<Double> START = List.of(0.0, 64.0, 0.0);
    /**
     * A1 and B1 are the single locations of groups A and B from config(), as doubles because at()
     * reads getX, getY and getZ.
     */
    private static final List<Double> A1 = List.of(-10.0, 75.0, -20.0);
    private static final List<Double> B1 = List.of(10.0, 70.0, 20.0);
    /** The locations of group 2 in the default config. */
    private static final List<List<Double>> DEFAULT_GROUP_2 = List.of(List.of(150.0, 62.0, -300.0), List.of(-100.0, 72.0, 200.0));

    /**
     * The config that the next start() writes; null keeps whatever file the test put in place.
     */
    private FreeTPConfig cfg;
    /**
     * Replaced by each start() call, so messages and players never carry over between servers.
     */
    private MinecraftServer server;

    @BeforeEach
    void config() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        cfg = new FreeTPConfig();
        cfg.location_groups.add(new LocationGroup("A", List.of(new Location("a1", -10, 75, -20))));
        cfg.location_groups.add(new LocationGroup("B", List.of(new Location("b1", 10, 70, 20))));
        // Short templates let tests compare exact texts; for example, "freetp b" moving Steve to
        // b1 is expected to give "single Steve b b1".
        cfg.msg_tp_single.text = "single {player} {group} {name}";
        cfg.msg_tp_multi.text = "multi {count} {group} {name}";
        cfg.msg_tp_player.text = "moved {y}";
        cfg.msg_tp_random_world.text = "world {y}";
        cfg.msg_invalid_group.text = "no group {group}";
        cfg.msg_invalid_number.text = "max {max}";
        cfg.msg_no_permission.text = "denied";
        cfg.msg_no_players.text = "no players";
        cfg.msg_no_locations.text = "no locations";
        cfg.msg_reload_success.text = "reloaded";
        cfg.msg_reload_failed.text = "reload failed";
    }

    /** Writes cfg, unless it is null, as the config file. */
    private void writeConfig() throws Exception {
        // A null cfg lets a test start on a missing or hand-written file.
        if (cfg != null) {
            Files.writeString(CONFIG, new Gson().toJson(cfg));
        }
    }

    /** Starts a server whose surface lies at that height, with these players (NAME:LEVEL) online. */
    private void start(int surface, String... players) throws Exception {
        writeConfig();
        // The terrain function ignores x and z, so every column has the same ground height and a
        // landing Y can be predicted.
        server = new MinecraftServer((x, z) -> surface);
        for (String player : players) {
            // "Alex:2" gives the name Alex at level 2; an entry without a colon throws here.
            server.addPlayer(player.split(":")[0], Integer.parseInt(player.split(":")[1]));
        }
        // Players and the config file must exist before loading, because the tests expect the mod
        // to read the file at load.
        server.loadMod(ExampleMod.class.getName());
    }

    private ServerPlayer player(String name) {
        // A name that is not online fails the test with NoSuchElementException.
        return server.m_6846_().m_11314_().stream().filter(p -> p.m_7755_().getString().equals(name)).findFirst().orElseThrow();
    }

    private static List<Double> at(ServerPlayer player) {
        return List.of(player.getX(), player.getY(), player.getZ());
    }

    private List<ServerPlayer> moved() {
        // Relies on no configured location being equal to START.
        return server.m_6846_().m_11314_().stream().filter(p -> !at(p).equals(START)).toList();
    }

    @Test
    void loadWritesTheDefaultConfigWhenMissingAndReadsItBack() throws Exception {
        cfg = null;
        Files.deleteIfExists(CONFIG);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures what is written to System.err during start-up; the finally block restores it
        // even when start() throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            start(70, "Steve:0");
        } finally {
            System.setErr(err);
        }
        String logged = log.toString(StandardCharsets.UTF_8);
        // Passing the captured text as the failure message shows the whole log when the check
        // fails.
        assertTrue(logged.contains("[freetp]") && logged.contains(" 2.5"), logged);
        String file = Files.readString(CONFIG);
        // The key-colon-space form is expected from the file the mod writes itself, not from the
        // compact Gson output that writeConfig produces.
        assertTrue(file.contains("\"group_id\": \"2\"") && file.contains("\"cmd_world_other_desc\""), file);
        server.runLine("freetp 2");
        assertTrue(DEFAULT_GROUP_2.contains(at(player("Steve"))));
    }

    @Test
    void registerCommandsPutsEveryBranchInTheDispatcher() throws Exception {
        start(70);
        for (String line : List.of("freetp", "freetp b", "freetp b @a", "freetp b random 1", "freetp @a",
                "freetp random 1", "freetp world", "freetp world @a", "freetp reload")) {
            server.runLine(line);
        }
        // With nobody online, each of the nine lines must end in exactly one console text, so
        // every branch was found and ran.
        assertEquals(9, server.getMessages().size());
        // No node takes a word after the selector, so the dispatcher reports an unknown command to
        // the console.
        server.runLine("freetp world @a more");
        assertEquals(1, server.getMessages().stream().filter(m -> m.startsWith("Unknown")).count());
    }

    @Test
    void freetpMovesOneRandomPlayerToALocationOfAnyGroup() throws Exception {
        start(70, "Steve:0", "Alex:0");
        server.runLine("freetp");
        // If nobody moved, get(0) throws before the size assertion runs.
        ServerPlayer moved = moved().get(0);
        assertEquals(1, moved().size());
        assertTrue(List.of(A1, B1).contains(at(moved)));
        // The player's text uses Y as a whole number: landing at 75.0 gives "moved 75".
        assertEquals(List.of("moved " + (int) moved.getY()), moved.getMessages());
        assertTrue(server.getMessages().get(0).startsWith("single " + moved.m_7755_().getString()));
    }

    @Test
    void freetpGroupDrawsFromThatGroupIgnoringCaseAndRefusesAnUnknownOne() throws Exception {
        start(70, "Steve:0");
        server.runLine("freetp b");
        assertEquals(B1, at(player("Steve")));
        // The lowercase "b" still finds group B, and the text repeats the group as typed.
        assertEquals(List.of("single Steve b b1"), server.getMessages());
        server.runLine("freetp c");
        // Messages accumulate across runLine calls, so index 1 holds the second text.
        assertEquals("no group c", server.getMessages().get(1));
    }

    @Test
    void freetpGroupPlayersMovesThemAllToOneLocationOfThatGroup() throws Exception {
        start(70, "Steve:0", "Alex:0");
        server.runLine("freetp A @a");
        assertEquals(A1, at(player("Steve")));
        assertEquals(A1, at(player("Alex")));
        assertEquals(List.of("multi 2 A a1"), server.getMessages());
    }

    @Test
    void freetpGroupRandomMovesThatManyDistinctPlayersAndRefusesMoreThanAreOnline() throws Exception {
        start(70, "Steve:0", "Alex:0", "Bob:0");
        server.runLine("freetp B random 2");
        assertEquals(2, moved().size());
        moved().forEach(p -> assertEquals(B1, at(p)));
        server.runLine("freetp B random 4");
        // Asking for 4 of 3 online players is refused with the online count; the first text comes
        // from the earlier draw of 2.
        assertEquals(List.of("multi 2 B b1", "max 3"), server.getMessages());
    }

    @Test
    void freetpPlayersSendsThemToOneLocationOfAnyGroupAndANameIsAGroupFirst() throws Exception {
        start(70, "Steve:0", "Alex:0");
        server.runLine("freetp @a");
        assertTrue(List.of(A1, B1).contains(at(player("Steve"))));
        assertEquals(at(player("Steve")), at(player("Alex")));
        // Steve is online, yet the word is expected to be read as a group name, so the group
        // branch wins.
        server.runLine("freetp Steve");
        assertEquals("no group Steve", server.getMessages().get(1));
    }

    @Test
    void freetpRandomCountMovesThatManyPlayersToOneLocationOfAnyGroup() throws Exception {
        start(70, "Steve:0", "Alex:0");
        server.runLine("freetp random 1");
        assertEquals(1, moved().size());
        assertTrue(List.of(A1, B1).contains(at(moved().get(0))));
        assertTrue(server.getMessages().get(0).startsWith("multi 1 "));
    }

    @Test
    void freetpWorldMovesTheCallerWithinTheRadiusOntoTheTerrainOfAChunkNotLoadedBefore() throws Exception {
        // The radius bounds both |x| and |z|.
        cfg.random_world.radius = 100;
        start(70, "Alex:2");
        // Typed as Alex's chat, because the world branch moves nobody when run from the console.
        server.runLine("<Alex> /freetp world");
        ServerPlayer alex = player("Alex");
        assertTrue(Math.abs(alex.getX()) <= 100 && Math.abs(alex.getZ()) <= 100, at(alex).toString());
        assertEquals(70.0, alex.getY());
        // Alex receives the move text first and then the world summary, both with Y 70.
        assertEquals(List.of("moved 70", "world 70"), alex.getMessages());
    }

    @Test
    void freetpWorldPlayersSendsEachToItsOwnSpotWithOneSummary() throws Exception {
        start(70, "Steve:0", "Alex:0");
        server.runLine("freetp world @a");
        assertEquals(2, moved().size());
        assertFalse(at(player("Steve")).equals(at(player("Alex"))));
        assertEquals(1, server.getMessages().size());
        // The summary lists the moved players in the order they joined.
        assertTrue(server.getMessages().get(0).endsWith("Steve, Alex"));
    }

    @Test
    void reloadUsesTheChangedFilesGroupsAndTextsAtOnce() throws Exception {
        start(70, "Steve:0");
        // The running server holds the config it loaded, so this change needs writeConfig and a
        // reload to take effect.
        cfg.location_groups.set(1, new LocationGroup("B", List.of(new Location("b2", 30, 90, 40))));
        cfg.msg_tp_single.text = "new {name}";
        cfg.msg_reload_success.text = "reloaded again";
        writeConfig();
        server.runLine("freetp reload");
        server.runLine("freetp B");
        assertEquals(List.of(30.0, 90.0, 40.0), at(player("Steve")));
        // A broken file makes the reload fail, and the previous config stays in use: "freetp B"
        // again gives "new b2".
        Files.writeString(CONFIG, "{ not json");
        server.runLine("freetp reload");
        server.runLine("freetp B");
        assertEquals(List.of("reloaded again", "new b2", "reload failed", "new b2"), server.getMessages());
    }

    @Test
    void aCallerBelowABranchsLevelIsRefusedAndNothingRuns() throws Exception {
        Map<String, String> branches = Map.of("cmd_base", "freetp reload", "cmd_group", "freetp B",
                "cmd_group_player", "freetp B @a", "cmd_group_random", "freetp B random 1", "cmd_global_player", "freetp @a",
                "cmd_global_random", "freetp random 1", "cmd_world_self", "freetp world", "cmd_world_other", "freetp world @a",
                "cmd_reload", "freetp reload");
        for (Map.Entry<String, String> branch : branches.entrySet()) {
            // Through reflection, every int level of permission_config is set to 0, except the
            // tested branch's, which is set to 3, one above Alex's level of 2.
            for (Field level : ExampleMod.PermissionConfig.class.getFields()) {
                if (level.getType() == int.class) {
                    level.setInt(cfg.permission_config, level.getName().equals(branch.getKey()) ? 3 : 0);
                }
            }
            // Each branch gets a fresh file and a fresh server, so the checks see only that
            // branch's outcome.
            start(70, "Alex:2", "Steve:0");
            server.runLine("<Alex> /" + branch.getValue());
            assertTrue(player("Alex").getMessages().contains("denied"), branch.getKey());
            assertFalse(player("Alex").getMessages().contains("reloaded"), branch.getKey());
            assertEquals(List.of(), moved(), branch.getKey());
        }
    }

    @Test
    void aDisabledMessageIsNotSentAndAPublicOneReachesEveryone() throws Exception {
        cfg.msg_tp_player.enabled = false;
        // A public message is expected at the console and at every player, not only at the caller.
        cfg.msg_tp_single.public_channel = true;
        start(70, "Steve:0", "Alex:0");
        server.runLine("freetp B");
        List<String> single = List.of("single " + moved().get(0).m_7755_().getString() + " B b1");
        assertEquals(single, server.getMessages());
        assertEquals(single, player("Steve").getMessages());
        assertEquals(single, player("Alex").getMessages());
    }

    @Test
    void noPlayerOnlineOrNoLocationIsReported() throws Exception {
        start(70);
        server.runLine("freetp");
        server.runLine("freetp random 1");
        // With no players and no groups, each command is expected to report "no locations", so the
        // location check comes before the player check.
        cfg.location_groups = new ArrayList<>();
        writeConfig();
        server.runLine("freetp reload");
        server.runLine("freetp");
        server.runLine("freetp random 1");
        server.runLine("freetp @a");
        assertEquals(List.of("no players", "no players", "reloaded", "no locations", "no locations", "no locations"), server.getMessages());
    }

    @Test
    void safeTeleportLandsOnTheSeaOrTheGroundRaisedToMinYEvenAboveMaxY() throws Exception {
        // Each triple holds ground, min_y and expected Y: ground 30 with min_y 60 gives 63, with
        // min_y 65 gives 65, and ground 120 with min_y 60 gives 120.
        for (int[] groundMinYAndY : new int[][] {{30, 60, 63}, {30, 65, 65}, {120, 60, 120}}) {
            cfg.random_world.min_y = groundMinYAndY[1];
            start(groundMinYAndY[0], "Alex:2");
            server.runLine("<Alex> /freetp world");
            assertEquals(groundMinYAndY[2], player("Alex").getY());
        }
    }

    @Test
    void withoutSafeTeleportYLiesBetweenMinAndMaxWhateverTheTerrain() throws Exception {
        cfg.random_world.safe_teleport = false;
        cfg.random_world.min_y = 200;
        cfg.random_world.max_y = 210;
        start(70, "Alex:2");
        server.runLine("<Alex> /freetp world");
        double y = player("Alex").getY();
        // Strict bounds: Y must fall between min_y and max_y and equal neither.
        assertTrue(y > 200 && y < 210, "y " + y);
    }

    @Test
    void worldFromTheConsoleOrWhenDisabledMovesNobody() throws Exception {
        start(70, "Alex:2");
        server.runLine("freetp world");
        // From the console the world branch answers with one text and moves nobody.
        assertEquals(1, server.getMessages().size());
        cfg.random_world.enabled = false;
        writeConfig();
        server.runLine("freetp reload");
        server.runLine("<Alex> /freetp world");
        server.runLine("freetp world @a");
        assertEquals(List.of(), moved());
        assertEquals(1, player("Alex").getMessages().size());
        // Three console texts in all: the first world refusal, "reloaded" and the refusal for
        // "world @a".
        assertEquals(3, server.getMessages().size());
    }

    @Test
    void anUnparsableFileIsLeftAloneAndTheDefaultsAreUsed() throws Exception {
        cfg = null;
        Files.writeString(CONFIG, "{ not json");
        start(70, "Steve:0");
        // The unreadable file is expected to stay byte for byte as it was written.
        assertEquals("{ not json", Files.readString(CONFIG));
        server.runLine("freetp 2");
        assertTrue(DEFAULT_GROUP_2.contains(at(player("Steve"))));
    }

    @Test
    void aFileWithNullSectionsAndMessagesStillWorks() throws Exception {
        cfg = null;
        Files.writeString(CONFIG, "{\"permission_config\": null, \"random_world\": null, \"msg_tp_single\": null, \"msg_tp_player\": null,"
                + " \"location_groups\": [{\"group_id\": \"a\", \"locations\": [{\"name\": \"a1\", \"x\": -10, \"y\": 75, \"z\": -20}]}]}");
        start(70, "Steve:2");
        server.runLine("<Steve> /freetp a");
        assertEquals(A1, at(player("Steve")));
        // Two texts still arrive although both of the messages used here are null in the file.
        assertEquals(2, player("Steve").getMessages().size());
        server.runLine("<Steve> /freetp world");
        // With random_world null, the world branch still lands Steve on the ground at 70.
        assertEquals(70.0, player("Steve").getY());
    }
}
