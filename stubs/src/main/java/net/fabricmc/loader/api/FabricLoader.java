// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: the config dir (config/ of the run directory) and the mods found as fabric.mod.json on the class path, plus "minecraft" 26.1.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    public static final String MINECRAFT_VERSION = "26.1";

    private static FabricLoader instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
        mods.put("minecraft", new ModContainer(new ModMetadata("minecraft", new Version(MINECRAFT_VERSION)), Map.of(), List.of()));
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    ModContainer mod = read(JsonParser.parseReader(reader).getAsJsonObject());
                    mods.putIfAbsent(mod.getMetadata().getId(), mod);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods' fabric.mod.json", e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    private static ModContainer read(JsonObject json) {
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement c : e.getValue().getAsJsonArray()) {
                    classes.add(c.isJsonObject() ? c.getAsJsonObject().get("value").getAsString() : c.getAsString());
                }
                entrypoints.put(e.getKey(), classes);
            }
        }
        List<String> mixins = new ArrayList<>();
        JsonArray mixinArray = json.has("mixins") ? json.getAsJsonArray("mixins") : new JsonArray();
        for (JsonElement m : mixinArray) {
            mixins.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
        }
        return new ModContainer(new ModMetadata(json.get("id").getAsString(), new Version(json.get("version").getAsString())),
            entrypoints, mixins);
    }

    /** config/ under the working directory, which is the run directory. */
    public Path getConfigDir() { return Path.of("config").toAbsolutePath(); }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    /**
     * This live view allows removal, unlike Fabric Loader, which returns an unmodifiable
     * collection.
     */
    public Collection<ModContainer> getAllMods() { return mods.values(); }

}
