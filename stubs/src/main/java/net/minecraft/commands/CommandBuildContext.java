// Stand-in for Minecraft 26.1's net.minecraft.commands.CommandBuildContext: registry access handed to command registration.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
