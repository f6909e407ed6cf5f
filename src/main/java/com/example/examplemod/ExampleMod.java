/*
 * Registers a Forge /freetp command tree that teleports online players, either to named locations
 * grouped in a JSON config file or to random coordinates. The constructor creates the config
 * folder and a default file when they are absent, then loads the file into currentConfig. Every
 * handler reads currentConfig when it runs, and a reload replaces it as a whole object. The group
 * handlers rand1, specified and randN share one location-resolution step, pick a location with
 * RANDOM, move players through teleportPlayer and report through sendMsg. The world handlers get
 * coordinates from generateRandomPosition, one call per teleported player, and send through the
 * same two methods.
 */
package com.example.examplemod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Forge builds one instance of this class; its constructor wires the event buses and loads the
 * config, so every command handler is an instance method tied to that one currentConfig.
 */
@Mod(ExampleMod.MOD_ID)
public class ExampleMod {
    public static final String MOD_ID = "freetp";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by every random choice of player, location and coordinate, except randN's shuffle,
     * which goes through Collections.shuffle and its own random source.
     */
    private static final Random RANDOM = new Random();
    /**
     * Resolved once when the class loads, as a subfolder named after MOD_ID inside the Forge
     * config directory; CONFIG_FILE sits directly inside it.
     */
    private static final File MOD_CONFIG_DIR = new File(FMLPaths.CONFIGDIR.get().toFile(), MOD_ID);
    private static final File CONFIG_FILE = new File(MOD_CONFIG_DIR, "freetp.json");

    /**
     * Null only until the constructor's reloadConfig; after that every assignment stores a
     * non-null object. Handlers read it at call time, so a reload affects the next command, but
     * the permission levels are captured when the commands are registered.
     */
    private FreeTPConfig currentConfig;

    /**
     * Operator levels for each command node, passed to checkPermission by onRegisterCommands. The
     * *_desc strings are only text for whoever reads the file; no command code reads them.
     */
    public static class PermissionConfig {
        @SerializedName("cmd_base") public int cmd_base = 2;
        @SerializedName("cmd_base_desc") public String cmd_base_desc = "";

        @SerializedName("cmd_group") public int cmd_group = 2;
        @SerializedName("cmd_group_desc") public String cmd_group_desc = "";

        @SerializedName("cmd_group_player") public int cmd_group_player = 2;
        @SerializedName("cmd_group_player_desc") public String cmd_group_player_desc = "";

        @SerializedName("cmd_group_random") public int cmd_group_random = 2;
        @SerializedName("cmd_group_random_desc") public String cmd_group_random_desc = "";

        @SerializedName("cmd_global_player") public int cmd_global_player = 2;
        @SerializedName("cmd_global_player_desc") public String cmd_global_player_desc = "";

        @SerializedName("cmd_global_random") public int cmd_global_random = 2;
        @SerializedName("cmd_global_random_desc") public String cmd_global_random_desc = "";

        @SerializedName("cmd_world_self") public int cmd_world_self = 2;
        @SerializedName("cmd_world_self_desc") public String cmd_world_self_desc = "";

        @SerializedName("cmd_world_other") public int cmd_world_other = 4;
        @SerializedName("cmd_world_other_desc") public String cmd_world_other_desc = "";

        @SerializedName("cmd_reload") public int cmd_reload = 4;
        @SerializedName("cmd_reload_desc") public String cmd_reload_desc = "";
    }

    /**
     * Settings for the two world commands. radius bounds x and z to [-radius, radius), min_y and
     * max_y bound y as generateRandomPosition describes, and enabled is tested at the start of
     * both world handlers.
     */
    public static class RandomWorldConfig {
        @SerializedName("enabled") public boolean enabled = true;
        @SerializedName("min_y") public double min_y = 60.0;
        @SerializedName("max_y") public double max_y = 80.0;
        @SerializedName("radius") public double radius = 5000.0;
        @SerializedName("safe_teleport") public boolean safe_teleport = true;
    }

    /**
     * One configurable message. enabled gates sending, both at call sites and in sendMsg;
     * public_channel is consulted only for success messages. text is a template whose brace
     * placeholders are filled with String.replace, so a placeholder that a handler does not supply
     * stays in the output as written.
     */
    public static class MsgEntry {
        @SerializedName("enabled") public boolean enabled = true;
        @SerializedName("public_channel") public boolean public_channel = false;
        @SerializedName("text") public String text = "";

        public MsgEntry() {}
        public MsgEntry(boolean enabled, boolean publicChannel, String text) {
            this.enabled = enabled;
            this.public_channel = publicChannel;
            this.text = text;
        }
    }

    /**
     * A named target point. The coordinates go to teleportPlayer unchanged, with no centring on a
     * block, and name fills the {name} placeholder of the operator messages.
     */
    public static class Location {
        @SerializedName("name") public String name;
        @SerializedName("x") public double x;
        @SerializedName("y") public double y;
        @SerializedName("z") public double z;

        public Location() {}
        public Location(String name, double x, double y, double z) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * A named pool of locations from which one location is drawn; getLocationsByGroup compares
     * group_id ignoring case.
     */
    public static class LocationGroup {
        @SerializedName("group_id") public String group_id;
        @SerializedName("locations") public List<Location> locations;

        public LocationGroup() {}
        public LocationGroup(String groupId, List<Location> locations) {
            this.group_id = groupId;
            this.locations = locations;
        }
    }

    /**
     * Root object of freetp.json. Because it has a no-argument constructor, Gson keeps these
     * initial values for keys the file omits. An omitted message therefore loads enabled with
     * blank text, while a key set explicitly to null is repaired with the full default text in
     * loadConfigFile.
     */
    public static class FreeTPConfig {
        @SerializedName("permission_config") public PermissionConfig permission_config = new PermissionConfig();
        @SerializedName("random_world") public RandomWorldConfig random_world = new RandomWorldConfig();
        @SerializedName("location_groups") public List<LocationGroup> location_groups = new ArrayList<>();

        @SerializedName("msg_no_locations") public MsgEntry msg_no_locations = new MsgEntry();
        @SerializedName("msg_no_players") public MsgEntry msg_no_players = new MsgEntry();
        @SerializedName("msg_select_fail") public MsgEntry msg_select_fail = new MsgEntry();
        @SerializedName("msg_invalid_number") public MsgEntry msg_invalid_number = new MsgEntry();
        @SerializedName("msg_invalid_group") public MsgEntry msg_invalid_group = new MsgEntry();
        @SerializedName("msg_no_permission") public MsgEntry msg_no_permission = new MsgEntry();
        @SerializedName("msg_tp_single") public MsgEntry msg_tp_single = new MsgEntry();
        @SerializedName("msg_tp_multi") public MsgEntry msg_tp_multi = new MsgEntry();
        @SerializedName("msg_tp_player") public MsgEntry msg_tp_player = new MsgEntry();
        @SerializedName("msg_tp_random_world") public MsgEntry msg_tp_random_world = new MsgEntry();
        @SerializedName("msg_reload_success") public MsgEntry msg_reload_success = new MsgEntry();
        @SerializedName("msg_reload_failed") public MsgEntry msg_reload_failed = new MsgEntry();
    }

    /**
     * The order matters: the folder must exist before the default file can be written, and the
     * file should exist before the first load reads it. On a missing or unreadable file the first
     * load falls back to defaults, because currentConfig is still null, and the log line below
     * reads currentConfig.
     */
    public ExampleMod() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::commonSetup);
        // Registering the instance on the Forge bus is what delivers RegisterCommandsEvent to
        // onRegisterCommands; commonSetup listens on the mod bus instead.
        MinecraftForge.EVENT_BUS.register(this);

        initConfigDirectory();
        initConfigFile();
        reloadConfig();

        LOGGER.info("[{}] \u914d\u7f6e\u52a0\u8f7d\u5b8c\u6210\uff0c\u63d0\u793a\u6587\u672c\u5f00\u5173\u72b6\u6001\uff1a{}",
                MOD_ID, currentConfig.msg_tp_single.enabled);
    }

    /**
     * Returns false only if loadConfigFile returns null or throws; on false the previous
     * currentConfig stays in place. loadConfigFile returns null for an unreadable or unparsable
     * file once a config is loaded. It falls back to createDefaultConfig on a missing file, so
     * that case still counts as success and the defaults replace the current settings.
     */
    public boolean reloadConfig() {
        try {
            FreeTPConfig newConfig = loadConfigFile();
            if (newConfig != null) {
                // The new object is swapped in with one assignment, so a handler never sees a mix
                // of old and new settings.
                this.currentConfig = newConfig;
                LOGGER.info("[{}] \u914d\u7f6e\u6587\u4ef6\u91cd\u8f7d\u6210\u529f\uff01", MOD_ID);
                return true;
            } else {
                LOGGER.error("[{}] \u914d\u7f6e\u6587\u4ef6\u91cd\u8f7d\u5931\u8d25\uff0c\u4f7f\u7528\u65e7\u914d\u7f6e", MOD_ID);
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("[{}] \u914d\u7f6e\u6587\u4ef6\u91cd\u8f7d\u5f02\u5e38", MOD_ID, e);
            return false;
        }
    }

    /**
     * mkdirs also creates missing parent folders. A failure is only logged; the write in
     * initConfigFile then fails and is logged there, and loading falls back to defaults held in
     * memory.
     */
    private void initConfigDirectory() {
        try {
            if (!MOD_CONFIG_DIR.exists()) {
                boolean created = MOD_CONFIG_DIR.mkdirs();
                if (created) {
                    LOGGER.info("[{}] \u5df2\u521b\u5efa\u914d\u7f6e\u6587\u4ef6\u5939: {}", MOD_ID, MOD_CONFIG_DIR.getAbsolutePath());
                } else {
                    LOGGER.warn("[{}] \u521b\u5efa\u914d\u7f6e\u6587\u4ef6\u5939\u5931\u8d25", MOD_ID);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[{}] \u521d\u59cb\u5316\u914d\u7f6e\u6587\u4ef6\u5939\u5931\u8d25", MOD_ID, e);
        }
    }

    private void initConfigFile() {
        try {
            // An existing file is never rewritten, so edits to it survive restarts, and changes to
            // createDefaultConfig reach only setups that have no file yet.
            if (!CONFIG_FILE.exists()) {
                saveConfigFile(createDefaultConfig(), CONFIG_FILE);
                LOGGER.info("[{}] \u5df2\u751f\u6210\u4e2d\u6587\u914d\u7f6e\u6587\u4ef6: {}", MOD_ID, CONFIG_FILE.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.error("[{}] \u521d\u59cb\u5316\u914d\u7f6e\u6587\u4ef6\u5931\u8d25", MOD_ID, e);
        }
    }

    /**
     * Builds the full default config: permission levels, random-world settings, every message and
     * three location groups. It serves a new file, a missing or empty file at load time, and a
     * failed first load. Most values repeat the field initialisers; the message texts exist only
     * here and in loadConfigFile's null repairs, and the groups exist only here.
     */
    private FreeTPConfig createDefaultConfig() {
        FreeTPConfig cfg = new FreeTPConfig();

        // 权限配置
        cfg.permission_config.cmd_base = 2;
        cfg.permission_config.cmd_group = 2;
        cfg.permission_config.cmd_group_player = 2;
        cfg.permission_config.cmd_group_random = 2;
        cfg.permission_config.cmd_global_player = 2;
        cfg.permission_config.cmd_global_random = 2;
        cfg.permission_config.cmd_world_self = 2;
        cfg.permission_config.cmd_world_other = 4;
        cfg.permission_config.cmd_reload = 4;

        // Gson writes these *_desc values into the file together with the rest of
        // permission_config.
        cfg.permission_config.cmd_base_desc = "// /freetp - \u968f\u673a\u4f20\u90011\u540d\u73a9\u5bb6\u5230\u9ed8\u8ba4\u5206\u7ec4\uff08OP\u7b49\u7ea72\uff09";
        cfg.permission_config.cmd_group_desc = "// /freetp <\u5206\u7ec4ID> - \u968f\u673a\u4f20\u90011\u540d\u73a9\u5bb6\u5230\u6307\u5b9a\u5206\u7ec4\uff08OP\u7b49\u7ea72\uff09";
        cfg.permission_config.cmd_group_player_desc = "// /freetp <\u5206\u7ec4ID> <\u73a9\u5bb6> - \u4f20\u9001\u6307\u5b9a\u73a9\u5bb6\u5230\u6307\u5b9a\u5206\u7ec4\uff08OP\u7b49\u7ea72\uff09";
        cfg.permission_config.cmd_group_random_desc = "// /freetp <\u5206\u7ec4ID> random <\u6570\u91cf> - \u968f\u673a\u4f20\u9001\u6307\u5b9a\u6570\u91cf\u73a9\u5bb6\u5230\u6307\u5b9a\u5206\u7ec4\uff08OP\u7b49\u7ea72\uff09";
        cfg.permission_config.cmd_global_player_desc = "// /freetp <\u73a9\u5bb6> - \u4f20\u9001\u6307\u5b9a\u73a9\u5bb6\u5230\u6240\u6709\u5206\u7ec4\u968f\u673a\u4f4d\u7f6e\uff08OP\u7b49\u7ea72\uff09";
        cfg.permission_config.cmd_global_random_desc = "// /freetp random <\u6570\u91cf> - \u968f\u673a\u4f20\u9001\u6307\u5b9a\u6570\u91cf\u73a9\u5bb6\u5230\u6240\u6709\u5206\u7ec4\u968f\u673a\u4f4d\u7f6e\uff08OP\u7b49\u7ea72\uff09";
        cfg.permission_config.cmd_world_self_desc = "// /freetp world - \u4f20\u9001\u81ea\u5df1\u5230\u4e16\u754c\u968f\u673a\u4f4d\u7f6e\uff08OP\u7b49\u7ea72\uff09";
        cfg.permission_config.cmd_world_other_desc = "// /freetp world <\u73a9\u5bb6> - \u4f20\u9001\u6307\u5b9a\u73a9\u5bb6\u5230\u4e16\u754c\u968f\u673a\u4f4d\u7f6e\uff08OP\u7b49\u7ea74\uff09";
        cfg.permission_config.cmd_reload_desc = "// /freetp reload - \u91cd\u8f7d\u914d\u7f6e\u6587\u4ef6\uff08OP\u7b49\u7ea74\uff09";

        // 全图随机传送配置
        cfg.random_world.enabled = true;
        cfg.random_world.min_y = 60.0;
        cfg.random_world.max_y = 80.0;
        cfg.random_world.radius = 5000.0;
        cfg.random_world.safe_teleport = true;

        // 提示配置
        cfg.msg_no_locations.enabled = true; cfg.msg_no_locations.public_channel = false; cfg.msg_no_locations.text = "\u9519\u8bef\uff1a\u914d\u7f6e\u6587\u4ef6\u4e2d\u65e0\u6709\u6548\u4f20\u9001\u70b9\uff01";
        cfg.msg_no_players.enabled = true; cfg.msg_no_players.public_channel = false; cfg.msg_no_players.text = "\u9519\u8bef\uff1a\u5f53\u524d\u6ca1\u6709\u5728\u7ebf\u73a9\u5bb6\uff01";
        cfg.msg_select_fail.enabled = true; cfg.msg_select_fail.public_channel = false; cfg.msg_select_fail.text = "\u9519\u8bef\uff1a\u65e0\u6cd5\u9009\u62e9\u968f\u673a\u73a9\u5bb6\uff01";
        // randN fills {max} with the number of online players.
        cfg.msg_invalid_number.enabled = true; cfg.msg_invalid_number.public_channel = false; cfg.msg_invalid_number.text = "\u9519\u8bef\uff1a\u6570\u91cf\u5fc5\u987b\u57281~{max}\u4e4b\u95f4\uff01";
        cfg.msg_invalid_group.enabled = true; cfg.msg_invalid_group.public_channel = false; cfg.msg_invalid_group.text = "\u9519\u8bef\uff1a\u5206\u7ec4 {group} \u4e0d\u5b58\u5728\u6216\u65e0\u6709\u6548\u4f20\u9001\u70b9\uff01";
        cfg.msg_no_permission.enabled = true; cfg.msg_no_permission.public_channel = false; cfg.msg_no_permission.text = "\u9519\u8bef\uff1a\u4f60\u6ca1\u6709\u6743\u9650\u6267\u884c\u6b64\u6307\u4ee4\uff01\u9700\u8981\u7ba1\u7406\u5458\u6743\u9650\uff08OP\uff09";
        // The placeholders here must match what rand1 replaces: {player}, {group}, {name}, {x},
        // {y} and {z}.
        cfg.msg_tp_single.enabled = true; cfg.msg_tp_single.public_channel = false; cfg.msg_tp_single.text = "\u5df2\u5c06 {player} \u4f20\u9001\u5230\u5206\u7ec4 {group} \u7684 {name} [{x}, {y}, {z}]";
        // msg_tp_multi is shared by specified and randN, and both of them also supply {count} and
        // {players}.
        cfg.msg_tp_multi.enabled = true; cfg.msg_tp_multi.public_channel = false; cfg.msg_tp_multi.text = "\u5df2\u4f20\u9001 {count} \u4eba\u5230\u5206\u7ec4 {group} \u7684 {name} [{x}, {y}, {z}]\uff1a{players}";
        // For msg_tp_player, teleportPlayer fills {name} with a fixed label rather than the
        // location's name, and it rounds the coordinates.
        cfg.msg_tp_player.enabled = true; cfg.msg_tp_player.public_channel = false; cfg.msg_tp_player.text = "\u4f60\u88ab\u4f20\u9001\u5230\uff1a{name} [{x}, {y}, {z}]";
        // Only randomWorldTp uses this text; randomWorldTpForPlayers uses this entry's flags with
        // a template of its own.
        cfg.msg_tp_random_world.enabled = true; cfg.msg_tp_random_world.public_channel = false; cfg.msg_tp_random_world.text = "\u5df2\u5c06\u4f60\u4f20\u9001\u5230\u968f\u673a\u4f4d\u7f6e\uff1a[{x}, {y}, {z}]";
        cfg.msg_reload_success.enabled = true; cfg.msg_reload_success.public_channel = false; cfg.msg_reload_success.text = "\u914d\u7f6e\u6587\u4ef6\u91cd\u8f7d\u6210\u529f\uff01";
        cfg.msg_reload_failed.enabled = true; cfg.msg_reload_failed.public_channel = false; cfg.msg_reload_failed.text = "\u914d\u7f6e\u6587\u4ef6\u91cd\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u65e5\u5fd7\uff01";

        // 默认传送点配置
        cfg.location_groups.add(new LocationGroup("1", Arrays.asList(
                new Location("\u51fa\u751f\u70b9", 0, 64, 0),
                new Location("\u5e73\u539f", 100, 70, 80),
                new Location("\u5c71\u5730", -200, 68, 150)
        )));
        // Group ids are plain strings, so getLocationsByGroup matches "1" and "2" as text, not as
        // numbers.
        cfg.location_groups.add(new LocationGroup("2", Arrays.asList(
                new Location("\u6c99\u6f20", 150, 62, -300),
                new Location("\u68ee\u6797", -100, 72, 200)
        )));
        // Arrays.asList and singletonList give lists that cannot grow. When the file is missing at
        // load time, these lists reach the handlers directly, so new code that adds to a group's
        // list must copy it first.
        cfg.location_groups.add(new LocationGroup("\u4e3b\u57ce", Collections.singletonList(
                new Location("\u4e3b\u57ce\u4e2d\u5fc3", 0, 70, 0)
        )));

        return cfg;
    }

    /**
     * Writes the config as pretty-printed JSON, then adds a description line after each permission
     * level by plain text replacement. serializeNulls makes null fields appear as null instead of
     * being dropped.
     */
    private void saveConfigFile(FreeTPConfig config, File file) throws IOException {
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .serializeNulls()
                .create();

        // Gson writes fields in the order the class declares them and indents nested objects by
        // two spaces per level. The fields of permission_config therefore sit four spaces deep,
        // and each level ends with a comma because its *_desc field comes next. The inserted lines
        // copy that indent and that comma.
        String jsonContent = gson.toJson(config);

        // 在每个权限等级后插入中文说明字段
        jsonContent = jsonContent.replace(
                "\"cmd_base\": 2,",
                "\"cmd_base\": 2,\n    \"cmd_base_desc\": \"// /freetp - \u968f\u673a\u4f20\u90011\u540d\u73a9\u5bb6\u5230\u9ed8\u8ba4\u5206\u7ec4\uff08OP\u7b49\u7ea72\uff09\","
        );
        // Each pattern includes the serialized value, so it matches only when the level equals
        // that literal; with cmd_group set to 3, no line would be inserted for it. The only caller
        // passes createDefaultConfig, whose levels all match. The cmd_group pattern does not hit
        // cmd_group_player, because the closing quote must follow the name.
        jsonContent = jsonContent.replace(
                "\"cmd_group\": 2,",
                "\"cmd_group\": 2,\n    \"cmd_group_desc\": \"// /freetp <\u5206\u7ec4ID> - \u968f\u673a\u4f20\u90011\u540d\u73a9\u5bb6\u5230\u6307\u5b9a\u5206\u7ec4\uff08OP\u7b49\u7ea72\uff09\","
        );
        jsonContent = jsonContent.replace(
                "\"cmd_group_player\": 2,",
                "\"cmd_group_player\": 2,\n    \"cmd_group_player_desc\": \"// /freetp <\u5206\u7ec4ID> <\u73a9\u5bb6> - \u4f20\u9001\u6307\u5b9a\u73a9\u5bb6\u5230\u6307\u5b9a\u5206\u7ec4\uff08OP\u7b49\u7ea72\uff09\","
        );
        jsonContent = jsonContent.replace(
                "\"cmd_group_random\": 2,",
                "\"cmd_group_random\": 2,\n    \"cmd_group_random_desc\": \"// /freetp <\u5206\u7ec4ID> random <\u6570\u91cf> - \u968f\u673a\u4f20\u9001\u6307\u5b9a\u6570\u91cf\u73a9\u5bb6\u5230\u6307\u5b9a\u5206\u7ec4\uff08OP\u7b49\u7ea72\uff09\","
        );
        jsonContent = jsonContent.replace(
                "\"cmd_global_player\": 2,",
                "\"cmd_global_player\": 2,\n    \"cmd_global_player_desc\": \"// /freetp <\u73a9\u5bb6> - \u4f20\u9001\u6307\u5b9a\u73a9\u5bb6\u5230\u6240\u6709\u5206\u7ec4\u968f\u673a\u4f4d\u7f6e\uff08OP\u7b49\u7ea72\uff09\","
        );
        jsonContent = jsonContent.replace(
                "\"cmd_global_random\": 2,",
                "\"cmd_global_random\": 2,\n    \"cmd_global_random_desc\": \"// /freetp random <\u6570\u91cf> - \u968f\u673a\u4f20\u9001\u6307\u5b9a\u6570\u91cf\u73a9\u5bb6\u5230\u6240\u6709\u5206\u7ec4\u968f\u673a\u4f4d\u7f6e\uff08OP\u7b49\u7ea72\uff09\","
        );
        jsonContent = jsonContent.replace(
                "\"cmd_world_self\": 2,",
                "\"cmd_world_self\": 2,\n    \"cmd_world_self_desc\": \"// /freetp world - \u4f20\u9001\u81ea\u5df1\u5230\u4e16\u754c\u968f\u673a\u4f4d\u7f6e\uff08OP\u7b49\u7ea72\uff09\","
        );
        jsonContent = jsonContent.replace(
                "\"cmd_world_other\": 4,",
                "\"cmd_world_other\": 4,\n    \"cmd_world_other_desc\": \"// /freetp world <\u73a9\u5bb6> - \u4f20\u9001\u6307\u5b9a\u73a9\u5bb6\u5230\u4e16\u754c\u968f\u673a\u4f4d\u7f6e\uff08OP\u7b49\u7ea74\uff09\","
        );
        jsonContent = jsonContent.replace(
                "\"cmd_reload\": 4,",
                "\"cmd_reload\": 4,\n    \"cmd_reload_desc\": \"// /freetp reload - \u91cd\u8f7d\u914d\u7f6e\u6587\u4ef6\uff08OP\u7b49\u7ea74\uff09\","
        );

        // FileOutputStream creates the file or truncates an existing one. UTF-8 matches the reader
        // in loadConfigFile, and try-with-resources flushes and closes the writer even when write
        // throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(jsonContent);
        }
    }

    /**
     * A missing file and an empty file (fromJson yields null) produce createDefaultConfig. A read
     * or parse error does so only on the first load; on a reload it returns null, so the current
     * settings stay.
     */
    private FreeTPConfig loadConfigFile() {
        // The defaults are returned in memory only; nothing is written back to disk here.
        if (!CONFIG_FILE.exists()) {
            LOGGER.warn("[{}] \u914d\u7f6e\u6587\u4ef6\u4e0d\u5b58\u5728: {}, \u4f7f\u7528\u9ed8\u8ba4\u914d\u7f6e", MOD_ID, CONFIG_FILE.getAbsolutePath());
            return createDefaultConfig();
        }

        try (Reader reader = new InputStreamReader(new FileInputStream(CONFIG_FILE), StandardCharsets.UTF_8)) {
            // Pretty printing affects only output, so it has no effect on fromJson.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            FreeTPConfig config = gson.fromJson(reader, FreeTPConfig.class);

            // fromJson returns null for an empty document, so a blank file loads as the full
            // defaults.
            if (config == null) {
                config = createDefaultConfig();
            }

            // Keys that are present but set to null arrive as null fields. Each one is repaired so
            // that handlers can dereference every section without checks. Entries inside
            // location_groups are taken as read.
            if (config.permission_config == null) config.permission_config = new PermissionConfig();
            if (config.random_world == null) config.random_world = new RandomWorldConfig();
            if (config.location_groups == null) config.location_groups = new ArrayList<>();

            // These texts equal the ones in createDefaultConfig, so a change to a default message
            // has to be made in both places.
            if (config.msg_no_locations == null) config.msg_no_locations = new MsgEntry(true, false, "\u9519\u8bef\uff1a\u914d\u7f6e\u6587\u4ef6\u4e2d\u65e0\u6709\u6548\u4f20\u9001\u70b9\uff01");
            if (config.msg_no_players == null) config.msg_no_players = new MsgEntry(true, false, "\u9519\u8bef\uff1a\u5f53\u524d\u6ca1\u6709\u5728\u7ebf\u73a9\u5bb6\uff01");
            if (config.msg_select_fail == null) config.msg_select_fail = new MsgEntry(true, false, "\u9519\u8bef\uff1a\u65e0\u6cd5\u9009\u62e9\u968f\u673a\u73a9\u5bb6\uff01");
            if (config.msg_invalid_number == null) config.msg_invalid_number = new MsgEntry(true, false, "\u9519\u8bef\uff1a\u6570\u91cf\u5fc5\u987b\u57281~{max}\u4e4b\u95f4\uff01");
            if (config.msg_invalid_group == null) config.msg_invalid_group = new MsgEntry(true, false, "\u9519\u8bef\uff1a\u5206\u7ec4 {group} \u4e0d\u5b58\u5728\u6216\u65e0\u6709\u6548\u4f20\u9001\u70b9\uff01");
            if (config.msg_no_permission == null) config.msg_no_permission = new MsgEntry(true, false, "\u9519\u8bef\uff1a\u4f60\u6ca1\u6709\u6743\u9650\u6267\u884c\u6b64\u6307\u4ee4\uff01\u9700\u8981\u7ba1\u7406\u5458\u6743\u9650\uff08OP\uff09");
            if (config.msg_tp_single == null) config.msg_tp_single = new MsgEntry(true, false, "\u5df2\u5c06 {player} \u4f20\u9001\u5230\u5206\u7ec4 {group} \u7684 {name} [{x}, {y}, {z}]");
            if (config.msg_tp_multi == null) config.msg_tp_multi = new MsgEntry(true, false, "\u5df2\u4f20\u9001 {count} \u4eba\u5230\u5206\u7ec4 {group} \u7684 {name} [{x}, {y}, {z}]\uff1a{players}");
            if (config.msg_tp_player == null) config.msg_tp_player = new MsgEntry(true, false, "\u4f60\u88ab\u4f20\u9001\u5230\uff1a{name} [{x}, {y}, {z}]");
            if (config.msg_tp_random_world == null) config.msg_tp_random_world = new MsgEntry(true, false, "\u5df2\u5c06\u4f60\u4f20\u9001\u5230\u968f\u673a\u4f4d\u7f6e\uff1a[{x}, {y}, {z}]");
            if (config.msg_reload_success == null) config.msg_reload_success = new MsgEntry(true, false, "\u914d\u7f6e\u6587\u4ef6\u91cd\u8f7d\u6210\u529f\uff01");
            if (config.msg_reload_failed == null) config.msg_reload_failed = new MsgEntry(true, false, "\u914d\u7f6e\u6587\u4ef6\u91cd\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u65e5\u5fd7\uff01");

            LOGGER.info("[{}] \u6210\u529f\u52a0\u8f7d\u914d\u7f6e\u6587\u4ef6: {}", MOD_ID, CONFIG_FILE.getAbsolutePath());
            return config;
        } catch (Exception e) {
            LOGGER.error("[{}] \u52a0\u8f7d\u914d\u7f6e\u6587\u4ef6\u5931\u8d25: {}", MOD_ID, CONFIG_FILE.getAbsolutePath(), e);
            return currentConfig == null ? createDefaultConfig() : null;
        }
    }

    /**
     * Runs inside the requires predicates registered in onRegisterCommands. Besides deciding
     * access, it sends msg_no_permission to the source each time a predicate is tested and fails,
     * not only when a command is typed.
     */
    private boolean checkPermission(CommandSourceStack source, int requiredLevel) {
        // The result of m_6761_ for the given level is returned unchanged; the message is only a
        // side effect.
        boolean hasPerm = source.m_6761_(requiredLevel);
        if (!hasPerm && currentConfig.msg_no_permission.enabled) {
            sendMsg(source, currentConfig.msg_no_permission, currentConfig.msg_no_permission.text, false);
        }
        return hasPerm;
    }

    /**
     * Returns the group's own list, not a copy, or null when no group matches. Callers treat null
     * and an empty list alike, as an invalid group.
     */
    private List<Location> getLocationsByGroup(String groupId, FreeTPConfig cfg) {
        for (LocationGroup group : cfg.location_groups) {
            // Case is ignored, so "Main" finds a group whose id is "main"; when ids repeat, the
            // first group in file order wins.
            if (group.group_id.equalsIgnoreCase(groupId)) {
                return group.locations;
            }
        }
        return null;
    }

    /**
     * Builds the command tree on each RegisterCommandsEvent. Brigadier matches an unquoted word
     * against literal children before argument children, so reload, random and world in that
     * position always take the literal branch and are not read as a group id or a player selector.
     * Handlers return 1 after teleporting and 0 on most rejections.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // The lambdas below capture this PermissionConfig object. reloadConfig replaces
        // currentConfig but not this object, so changed levels in the file apply only once
        // onRegisterCommands runs again.
        PermissionConfig perm = currentConfig.permission_config;

        // The requires set on the freetp node itself must pass before any subcommand is reached,
        // so each subcommand needs both its own level and cmd_base. With the defaults, reload
        // needs 2 and 4, and world with players needs cmd_base, cmd_world_self and
        // cmd_world_other. integer(1) rejects counts below 1 while parsing, so randN's lower bound
        // test is not reached through this tree.
        d.register(Commands.m_82127_("freetp")
                .then(Commands.m_82127_("reload")
                        .requires(s -> checkPermission(s, perm.cmd_reload))
                        .executes(this::reloadConfigCommand))
                .requires(s -> checkPermission(s, perm.cmd_base))
                .executes(this::rand1AllGroups)
                .then(Commands.m_82129_("group", StringArgumentType.string())
                        .requires(s -> checkPermission(s, perm.cmd_group))
                        .executes(this::rand1ByGroup)
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .requires(s -> checkPermission(s, perm.cmd_group_player))
                                .executes(this::specifiedByGroup))
                        .then(Commands.m_82127_("random")
                                .requires(s -> checkPermission(s, perm.cmd_group_random))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(this::randNByGroup))))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .requires(s -> checkPermission(s, perm.cmd_global_player))
                        .executes(this::specifiedAllGroups))
                .then(Commands.m_82127_("random")
                        .requires(s -> checkPermission(s, perm.cmd_global_random))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                .executes(this::randNAllGroups)))
                .then(Commands.m_82127_("world")
                        .requires(s -> checkPermission(s, perm.cmd_world_self))
                        .executes(this::randomWorldTp)
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .requires(s -> checkPermission(s, perm.cmd_world_other))
                                .executes(this::randomWorldTpForPlayers)))
        );
    }

    /**
     * Reloads and reports. The message entry is read from currentConfig after the reload, so on
     * success the newly loaded msg_reload_success decides the flags and text, and on failure the
     * old config's msg_reload_failed does.
     */
    private int reloadConfigCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack s = ctx.getSource();
        boolean success = reloadConfig();

        if (success) {
            if (currentConfig.msg_reload_success.enabled) {
                sendMsg(s, currentConfig.msg_reload_success, currentConfig.msg_reload_success.text, true);
            }
        } else {
            if (currentConfig.msg_reload_failed.enabled) {
                sendMsg(s, currentConfig.msg_reload_failed, currentConfig.msg_reload_failed.text, false);
            }
        }

        // 1 or 0 becomes the command's result.
        return success ? 1 : 0;
    }

    /**
     * Plain /freetp: one random online player goes to a random location from all groups.
     */
    private int rand1AllGroups(CommandContext<CommandSourceStack> ctx) {
        return rand1(ctx, null);
    }

    /**
     * /freetp <group>: the same as rand1AllGroups, but limited to the named group's locations.
     */
    private int rand1ByGroup(CommandContext<CommandSourceStack> ctx) {
        return rand1(ctx, StringArgumentType.getString(ctx, "group"));
    }

    /**
     * Shared by both one-player forms; a null groupId means all groups. Locations are checked
     * before players, so with no locations and no players online, the location error is the one
     * shown.
     */
    private int rand1(CommandContext<CommandSourceStack> ctx, String groupId) {
        CommandSourceStack s = ctx.getSource();
        List<Location> locations = new ArrayList<>();

        if (groupId != null) {
            // The returned list is the config's own list and is only read below.
            locations = getLocationsByGroup(groupId, currentConfig);
            if (locations == null || locations.isEmpty()) {
                if (currentConfig.msg_invalid_group.enabled) {
                    String msg = currentConfig.msg_invalid_group.text.replace("{group}", groupId);
                    sendMsg(s, currentConfig.msg_invalid_group, msg, false);
                }
                return 0;
            }
        } else {
            // Groups are concatenated in file order and each location is equally likely, so a
            // group's chance grows with its size. With the defaults, 3 + 2 + 1 = 6 locations get
            // 1/6 each, and group "1" as a whole gets 3/6.
            for (LocationGroup group : currentConfig.location_groups) {
                locations.addAll(group.locations);
            }
            if (locations.isEmpty()) {
                if (currentConfig.msg_no_locations.enabled) {
                    sendMsg(s, currentConfig.msg_no_locations, currentConfig.msg_no_locations.text, false);
                }
                return 0;
            }
        }

        // Copies the list from m_81377_().m_6846_().m_11314_() before indexing it. Emptiness is
        // checked before nextInt, which rejects a bound of 0.
        List<ServerPlayer> list = new ArrayList<>(s.m_81377_().m_6846_().m_11314_());
        if (list.isEmpty()) {
            if (currentConfig.msg_no_players.enabled) {
                sendMsg(s, currentConfig.msg_no_players, currentConfig.msg_no_players.text, false);
            }
            return 0;
        }

        // Player and location are drawn independently; the player may be the command source or
        // anyone else online.
        ServerPlayer p = list.get(RANDOM.nextInt(list.size()));
        Location loc = locations.get(RANDOM.nextInt(locations.size()));
        // Every target is moved into the level that s.m_81372_() returns, whatever level the
        // player is in now.
        teleportPlayer(p, s.m_81372_(), loc.x, loc.y, loc.z);

        if (currentConfig.msg_tp_single.enabled) {
            // loc.x + "" prints the double the Java way, so x = 100 shows as "100.0" here, while
            // teleportPlayer's own message prints "100" using %.0f. With no group, {group} gets a
            // fixed label instead of an id.
            String t = currentConfig.msg_tp_single.text
                    .replace("{player}", p.m_7755_().getString())
                    .replace("{name}", loc.name)
                    .replace("{x}", loc.x + "")
                    .replace("{y}", loc.y + "")
                    .replace("{z}", loc.z + "")
                    .replace("{group}", groupId == null ? "\u5168\u90e8" : groupId);
            // success is true, so public_channel decides how sendMsg delivers this message.
            sendMsg(s, currentConfig.msg_tp_single, t, true);
        }
        return 1;
    }

    /**
     * /freetp <players>: the selected players go to one location drawn from all groups.
     */
    private int specifiedAllGroups(CommandContext<CommandSourceStack> ctx) {
        return specified(ctx, null);
    }

    /**
     * /freetp <group> <players>: the same, limited to the named group.
     */
    private int specifiedByGroup(CommandContext<CommandSourceStack> ctx) {
        return specified(ctx, StringArgumentType.getString(ctx, "group"));
    }

    /**
     * Like rand1, but the targets come from the players argument; a null groupId means all groups,
     * and locations are validated first.
     */
    private int specified(CommandContext<CommandSourceStack> ctx, String groupId) {
        CommandSourceStack s = ctx.getSource();
        List<Location> locations = new ArrayList<>();

        if (groupId != null) {
            locations = getLocationsByGroup(groupId, currentConfig);
            if (locations == null || locations.isEmpty()) {
                if (currentConfig.msg_invalid_group.enabled) {
                    String msg = currentConfig.msg_invalid_group.text.replace("{group}", groupId);
                    sendMsg(s, currentConfig.msg_invalid_group, msg, false);
                }
                return 0;
            }
        } else {
            for (LocationGroup group : currentConfig.location_groups) {
                locations.addAll(group.locations);
            }
            if (locations.isEmpty()) {
                if (currentConfig.msg_no_locations.enabled) {
                    sendMsg(s, currentConfig.msg_no_locations, currentConfig.msg_no_locations.text, false);
                }
                return 0;
            }
        }

        // Everything after the location check sits in this try, so an exception while resolving
        // the players argument or while teleporting ends in msg_select_fail and a log entry.
        try {
            Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "players");
            if (players.isEmpty()) {
                if (currentConfig.msg_no_players.enabled) {
                    sendMsg(s, currentConfig.msg_no_players, currentConfig.msg_no_players.text, false);
                }
                return 0;
            }

            // One location is drawn for the whole batch, so all targets land on the same point,
            // unlike randomWorldTpForPlayers, which draws one position per player.
            Location loc = locations.get(RANDOM.nextInt(locations.size()));
            List<String> names = new ArrayList<>();
            for (ServerPlayer p : players) {
                // If a teleport throws partway through, the players moved earlier stay moved and
                // no success message is sent.
                teleportPlayer(p, s.m_81372_(), loc.x, loc.y, loc.z);
                names.add(p.m_7755_().getString());
            }

            // {count} is players.size(), which equals names.size() once the loop has finished.
            if (currentConfig.msg_tp_multi.enabled) {
                String t = currentConfig.msg_tp_multi.text
                        .replace("{count}", players.size() + "")
                        .replace("{name}", loc.name)
                        .replace("{x}", loc.x + "")
                        .replace("{y}", loc.y + "")
                        .replace("{z}", loc.z + "")
                        .replace("{players}", String.join(", ", names))
                        .replace("{group}", groupId == null ? "\u5168\u90e8" : groupId);
                sendMsg(s, currentConfig.msg_tp_multi, t, true);
            }
        } catch (Exception ex) {
            if (currentConfig.msg_select_fail.enabled) {
                sendMsg(s, currentConfig.msg_select_fail, currentConfig.msg_select_fail.text, false);
            }
            LOGGER.error("[{}] \u6307\u5b9a\u73a9\u5bb6\u4f20\u9001\u5931\u8d25", MOD_ID, ex);
        }
        // Reached after both the success path and the catch, so a caught exception also gives 1.
        return 1;
    }

    /**
     * /freetp random <count>: draws from all groups.
     */
    private int randNAllGroups(CommandContext<CommandSourceStack> ctx) {
        return randN(ctx, null);
    }

    /**
     * /freetp <group> random <count>: draws from the named group.
     */
    private int randNByGroup(CommandContext<CommandSourceStack> ctx) {
        return randN(ctx, StringArgumentType.getString(ctx, "group"));
    }

    /**
     * Moves count different random online players to one random location. The checks run in order
     * (locations, online players, count range), and the first one that fails sends its message and
     * returns 0.
     */
    private int randN(CommandContext<CommandSourceStack> ctx, String groupId) {
        CommandSourceStack s = ctx.getSource();
        List<Location> locations = new ArrayList<>();

        if (groupId != null) {
            locations = getLocationsByGroup(groupId, currentConfig);
            if (locations == null || locations.isEmpty()) {
                if (currentConfig.msg_invalid_group.enabled) {
                    String msg = currentConfig.msg_invalid_group.text.replace("{group}", groupId);
                    sendMsg(s, currentConfig.msg_invalid_group, msg, false);
                }
                return 0;
            }
        } else {
            for (LocationGroup group : currentConfig.location_groups) {
                locations.addAll(group.locations);
            }
            if (locations.isEmpty()) {
                if (currentConfig.msg_no_locations.enabled) {
                    sendMsg(s, currentConfig.msg_no_locations, currentConfig.msg_no_locations.text, false);
                }
                return 0;
            }
        }

        List<ServerPlayer> online = new ArrayList<>(s.m_81377_().m_6846_().m_11314_());
        // Read here but only used after the online check.
        int need = IntegerArgumentType.getInteger(ctx, "count");

        if (online.isEmpty()) {
            if (currentConfig.msg_no_players.enabled) {
                sendMsg(s, currentConfig.msg_no_players, currentConfig.msg_no_players.text, false);
            }
            return 0;
        }
        // The count may not exceed the number of players online. With 3 online and count 5,
        // msg_invalid_number is sent with {max} replaced by "3" and the result is 0; count 3 moves
        // everyone.
        if (need < 1 || need > online.size()) {
            if (currentConfig.msg_invalid_number.enabled) {
                String t = currentConfig.msg_invalid_number.text.replace("{max}", online.size() + "");
                sendMsg(s, currentConfig.msg_invalid_number, t, false);
            }
            return 0;
        }

        // Shuffling the copy and taking the first need entries picks need different players with
        // no repeats; online is a copy, so the server's own list is not reordered.
        Collections.shuffle(online);
        // subList is a view of the shuffled copy and is only read by the loop below.
        List<ServerPlayer> selected = online.subList(0, need);
        Location loc = locations.get(RANDOM.nextInt(locations.size()));

        List<String> names = new ArrayList<>();
        for (ServerPlayer p : selected) {
            teleportPlayer(p, s.m_81372_(), loc.x, loc.y, loc.z);
            names.add(p.m_7755_().getString());
        }

        if (currentConfig.msg_tp_multi.enabled) {
            String t = currentConfig.msg_tp_multi.text
                    .replace("{count}", selected.size() + "")
                    .replace("{name}", loc.name)
                    .replace("{x}", loc.x + "")
                    .replace("{y}", loc.y + "")
                    .replace("{z}", loc.z + "")
                    .replace("{players}", String.join(", ", names))
                    .replace("{group}", groupId == null ? "\u5168\u90e8" : groupId);
            sendMsg(s, currentConfig.msg_tp_multi, t, true);
        }
        return 1;
    }

    /**
     * /freetp world moves the command source itself. The disabled and failure messages use
     * throwaway MsgEntry objects with enabled set, so they are always sent and cannot be changed
     * in the config.
     */
    private int randomWorldTp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack s = ctx.getSource();
        if (!currentConfig.random_world.enabled) {
            String msg = "\u9519\u8bef\uff1a\u5168\u56fe\u968f\u673a\u4f20\u9001\u529f\u80fd\u5df2\u7981\u7528\uff01";
            sendMsg(s, new MsgEntry(true, false, msg), msg, false);
            return 0;
        }

        try {
            // Inside the try, so if m_81375_ throws, the catch sends the generic failure message.
            ServerPlayer player = s.m_81375_();
            ServerLevel level = s.m_81372_();
            double[] randomPos = generateRandomPosition(level, currentConfig);

            if (randomPos == null) {
                String msg = "\u9519\u8bef\uff1a\u751f\u6210\u968f\u673a\u5750\u6807\u5931\u8d25\uff01";
                sendMsg(s, new MsgEntry(true, false, msg), msg, false);
                return 0;
            }

            // The source gets msg_tp_random_world below and, as the moved player, may also get
            // msg_tp_player from teleportPlayer, so two messages can arrive.
            teleportPlayer(player, level, randomPos[0], randomPos[1], randomPos[2]);

            if (currentConfig.msg_tp_random_world.enabled) {
                // %.0f rounds to whole numbers: x = -2500.7 prints as "-2501".
                String t = currentConfig.msg_tp_random_world.text
                        .replace("{x}", String.format("%.0f", randomPos[0]))
                        .replace("{y}", String.format("%.0f", randomPos[1]))
                        .replace("{z}", String.format("%.0f", randomPos[2]));
                sendMsg(s, currentConfig.msg_tp_random_world, t, true);
            }
        } catch (Exception e) {
            String msg = "\u9519\u8bef\uff1a\u4f20\u9001\u5931\u8d25\uff01";
            sendMsg(s, new MsgEntry(true, false, msg), msg, false);
            LOGGER.error("[{}] \u5168\u56fe\u968f\u673a\u4f20\u9001\u5931\u8d25", MOD_ID, e);
        }
        return 1;
    }

    /**
     * /freetp world <players>: each selected player gets a separate random position.
     */
    private int randomWorldTpForPlayers(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack s = ctx.getSource();
        if (!currentConfig.random_world.enabled) {
            String msg = "\u9519\u8bef\uff1a\u5168\u56fe\u968f\u673a\u4f20\u9001\u529f\u80fd\u5df2\u7981\u7528\uff01";
            sendMsg(s, new MsgEntry(true, false, msg), msg, false);
            return 0;
        }

        try {
            Collection<ServerPlayer> players = EntityArgument.m_91477_(ctx, "players");
            ServerLevel level = s.m_81372_();
            List<String> names = new ArrayList<>();

            for (ServerPlayer player : players) {
                // A null position skips that player without any message, and only players who were
                // actually moved are named.
                double[] randomPos = generateRandomPosition(level, currentConfig);
                if (randomPos != null) {
                    teleportPlayer(player, level, randomPos[0], randomPos[1], randomPos[2]);
                    names.add(player.m_7755_().getString());
                }
            }

            // Also reached when the selector resolves to no players, since names is then empty;
            // the same message as for a null position is sent.
            if (names.isEmpty()) {
                String msg = "\u9519\u8bef\uff1a\u751f\u6210\u968f\u673a\u5750\u6807\u5931\u8d25\uff01";
                sendMsg(s, new MsgEntry(true, false, msg), msg, false);
                return 0;
            }

            if (currentConfig.msg_tp_random_world.enabled) {
                // The template is fixed here; msg_tp_random_world contributes only its enabled and
                // public_channel flags, not its text.
                String t = "\u5df2\u5c06 {count} \u540d\u73a9\u5bb6\u4f20\u9001\u5230\u968f\u673a\u4f4d\u7f6e\uff1a{players}";
                t = t.replace("{count}", names.size() + "")
                        .replace("{players}", String.join(", ", names));
                sendMsg(s, currentConfig.msg_tp_random_world, t, true);
            }
        } catch (Exception e) {
            String msg = "\u9519\u8bef\uff1a\u4f20\u9001\u5931\u8d25\uff01";
            sendMsg(s, new MsgEntry(true, false, msg), msg, false);
            LOGGER.error("[{}] \u6279\u91cf\u5168\u56fe\u968f\u673a\u4f20\u9001\u5931\u8d25", MOD_ID, e);
        }
        return 1;
    }

    /**
     * Returns {x, y, z}, or null on any exception. x and z are drawn independently and uniformly
     * within radius of 0 on each axis, so the area covered is a square, not a circle.
     */
    private double[] generateRandomPosition(ServerLevel level, FreeTPConfig cfg) {
        try {
            RandomWorldConfig rwc = cfg.random_world;
            // Example with radius 5000: nextDouble 0.25 gives (0.25 - 0.5) * 2 * 5000 = -2500, and
            // the whole range is [-5000, 5000).
            double x = (RANDOM.nextDouble() - 0.5) * 2 * rwc.radius;
            double z = (RANDOM.nextDouble() - 0.5) * 2 * rwc.radius;

            // 先加载目标区块，再读取高度图
            ChunkPos chunkPos = new ChunkPos((int)x >> 4, (int)z >> 4);
            // The chunk coordinates are the int casts shifted right by 4. For x = -2500 that gives
            // -2500 >> 4 = -157, since the shift rounds -156.25 toward negative infinity.
            level.m_7726_().m_7587_(chunkPos.f_45578_, chunkPos.f_45579_, ChunkStatus.f_62326_, true);

            double y;
            // With safe_teleport on, y is the top of the ground or of the water over it, raised
            // to min_y; a top above max_y is kept, as a lower y would be inside the ground. With
            // it off, y is uniform in [min_y, max_y) and ignores the terrain.
            if (rwc.safe_teleport) {
                y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int)x, (int)z);
                if (y < rwc.min_y) y = rwc.min_y;
            } else {
                // Example: with min_y 60, max_y 80 and nextDouble 0.5, y = 60 + 0.5 * 20 = 70.
                y = rwc.min_y + RANDOM.nextDouble() * (rwc.max_y - rwc.min_y);
            }
            return new double[]{x, y, z};
        } catch (Exception e) {
            LOGGER.error("[{}] \u751f\u6210\u968f\u673a\u5750\u6807\u5931\u8d25", MOD_ID, e);
            // Both world handlers treat null as a failed position.
            return null;
        }
    }

    /**
     * Every teleport in the mod goes through here, so each moved player gets msg_tp_player when it
     * is enabled.
     */
    private void teleportPlayer(ServerPlayer p, ServerLevel level, double x, double y, double z) {
        // m_146908_ and m_146909_ are read from the player and passed on unchanged.
        p.m_8999_(level, x, y, z, p.m_146908_(), p.m_146909_());
        if (currentConfig.msg_tp_player.enabled) {
            // {name} always gets a fixed label, even for group teleports, never the Location's
            // name, and the coordinates are rounded with %.0f.
            String t = currentConfig.msg_tp_player.text
                    .replace("{x}", String.format("%.0f", x))
                    .replace("{y}", String.format("%.0f", y))
                    .replace("{z}", String.format("%.0f", z))
                    .replace("{name}", "\u968f\u673a\u4f4d\u7f6e");
            // Sent straight to the player with m_213846_ rather than through sendMsg, so
            // msg_tp_player's public_channel is never consulted.
            p.m_213846_(Component.m_237113_(t));
        }
    }

    /**
     * Routes a message to its channel. A failure always goes to the source through m_81352_. A
     * success goes to the server-wide m_240416_ when public_channel is set, and to m_288197_
     * otherwise.
     */
    private void sendMsg(CommandSourceStack s, MsgEntry entry, String text, boolean success) {
        // Most callers test enabled already; this check keeps a disabled entry silent even when a
        // caller does not test it.
        if (!entry.enabled) {
            LOGGER.debug("[{}] \u63d0\u793a\u5df2\u7981\u7528\uff1a{}", MOD_ID, text);
            return;
        }

        // The text is wrapped as literal content, so every placeholder must be replaced before
        // this call.
        Component comp = Component.m_237113_(text);

        if (!success) {
            s.m_81352_(comp);
        } else {
            if (entry.public_channel) {
                s.m_81377_().m_6846_().m_240416_(comp, false);
            } else {
                // The supplier returns the component built once above.
                s.m_288197_(() -> comp, true);
            }
        }
    }

    /**
     * Runs on the mod bus during common setup and only writes three info lines, one of them
     * holding the config file's absolute path; no config or command work happens here.
     */
    private void commonSetup(FMLCommonSetupEvent e) {
        LOGGER.info("[{}] \u968f\u5fc3\u4f20\u9001\u6a21\u7ec4\u5df2\u52a0\u8f7d - \u7248\u672c 2.5\uff08\u4ec5\u4e2d\u6587\u914d\u7f6e\uff09", MOD_ID);
        LOGGER.info("[{}] \u914d\u7f6e\u6587\u4ef6\u8def\u5f84\uff1a{}", MOD_ID, CONFIG_FILE.getAbsolutePath());
        LOGGER.info("[{}] \u914d\u7f6e\u70ed\u91cd\u8f7d\u6307\u4ee4\uff1a/freetp reload\uff08\u9700\u8981OP4\u6743\u9650\uff09", MOD_ID);
    }
}
