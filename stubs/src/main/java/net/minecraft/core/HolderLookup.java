// Stand-in for Minecraft 26.1's net.minecraft.core.HolderLookup: the registry access handed to update tags.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {};
    }
}
