// Stand-in for Minecraft's world save (level storage and region files): one JSON file with each level's blocks, their state values and block-entity data.
package standin.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {"minecraft:overworld": [{"pos": "x y z", "block": "dorlalix:display", "state": {"streaming": "false"},
 * "blockEntity": {"DisplayWidth": 5, "Brightness": 1.0, "AudioMode": "POSITIONAL", "AutoConnect": true}}]}.
 * Block-entity values keep their tag types: a number with a point is a float, without one an int.
 */
final class WorldFile {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private WorldFile() {}

    /** Puts the saved blocks into the server's levels and loads their block entities through ValueInput. */
    static void load(MinecraftServer server, Path file) throws IOException {
        if (!Files.exists(file)) {
            LOGGER.info("No {} yet: a new world", file.getFileName());
            return;
        }
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        int blocks = 0, entities = 0;
        for (ServerLevel level : server.getAllLevels()) {
            if (!root.has(level.dimension())) continue;
            for (JsonElement element : root.getAsJsonArray(level.dimension())) {
                JsonObject entry = element.getAsJsonObject();
                String[] p = entry.get("pos").getAsString().split(" ");
                BlockPos pos = new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                Identifier id = Identifier.parse(entry.get("block").getAsString());
                Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
                if (block == null) {
                    LOGGER.warn("Unknown block {} at {} skipped", id, pos);
                    continue;
                }
                BlockState state = block.defaultBlockState();
                JsonObject values = entry.has("state") ? entry.getAsJsonObject("state") : new JsonObject();
                for (Property<?> property : block.getStateDefinition().getProperties()) {
                    if (values.has(property.getName())) state = withValue(state, property, values.get(property.getName()).getAsString());
                }
                level.setBlock(pos, state, 2);
                blocks++;
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null && entry.has("blockEntity")) {
                    be.loadCustomOnly(toTag(entry.getAsJsonObject("blockEntity")));
                    entities++;
                }
            }
        }
        LOGGER.info("Loaded {} blocks ({} block entities) from {}", blocks, entities, file.getFileName());
    }

    /** Writes every level's blocks, and their block entities through ValueOutput. */
    static void save(MinecraftServer server, Path file) throws IOException {
        JsonObject root = new JsonObject();
        int blocks = 0, entities = 0;
        for (ServerLevel level : server.getAllLevels()) {
            JsonArray list = new JsonArray();
            var sorted = level.getBlockStates().entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<BlockPos, BlockState> e) -> e.getKey().asLong())).toList();
            for (Map.Entry<BlockPos, BlockState> e : sorted) {
                BlockPos pos = e.getKey();
                BlockState state = e.getValue();
                JsonObject entry = new JsonObject();
                entry.addProperty("pos", pos.getX() + " " + pos.getY() + " " + pos.getZ());
                entry.addProperty("block", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
                JsonObject values = new JsonObject();
                for (Property<?> property : state.getBlock().getStateDefinition().getProperties()) {
                    values.addProperty(property.getName(), valueName(state, property));
                }
                entry.add("state", values);
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    entry.add("blockEntity", toJson(be.saveCustomOnly()));
                    entities++;
                }
                list.add(entry);
                blocks++;
            }
            if (!list.isEmpty()) root.add(level.dimension(), list);
        }
        Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        LOGGER.info("Saved {} blocks ({} block entities) to {}", blocks, entities, file.getFileName());
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        for (T value : property.getPossibleValues()) {
            if (property.getName(value).equals(name)) return state.setValue(property, value);
        }
        LOGGER.warn("Unknown value {} of {} kept at default", name, property.getName());
        return state;
    }

    private static JsonObject toJson(CompoundTag tag) {
        JsonObject json = new JsonObject();
        for (String key : tag.keySet()) {
            Object value = tag.get(key);
            // Only string, boolean, float and int tag values can be written here, and any other
            // value throws, whereas Minecraft's own saves keep every NBT tag type.
            switch (value) {
                case String s -> json.addProperty(key, s);
                case Boolean b -> json.addProperty(key, b);
                case Float f -> json.addProperty(key, f);
                case Integer i -> json.addProperty(key, i);
                default -> throw new IllegalStateException("Unsupported tag value " + value);
            }
        }
        return json;
    }

    private static CompoundTag toTag(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            JsonPrimitive value = e.getValue().getAsJsonPrimitive();
            if (value.isBoolean()) {
                tag.putBoolean(e.getKey(), value.getAsBoolean());
            } else if (value.isString()) {
                tag.putString(e.getKey(), value.getAsString());
            } else if (value.getAsString().matches("-?\\d+")) {
                tag.putInt(e.getKey(), value.getAsInt());
            } else {
                tag.putFloat(e.getKey(), value.getAsFloat());
            }
        }
        return tag;
    }
}
