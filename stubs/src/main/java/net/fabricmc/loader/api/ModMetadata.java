// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata (flattened here): a mod's id and version.
package net.fabricmc.loader.api;

public record ModMetadata(String getId, Version getVersion) {}
