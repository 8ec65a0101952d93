// Stand-in for Minecraft 26.1's net.minecraft.util.StringRepresentable: a value with a serialized name (block-state enum values).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
