// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: a loaded mod, its metadata and its entrypoint classes by name.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

public record ModContainer(ModMetadata getMetadata, Map<String, List<String>> entrypoints, List<String> mixinConfigs) {}
