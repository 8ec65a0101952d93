// Stand-in for Minecraft 26.1's net.minecraft.network.protocol.common.custom.CustomPacketPayload: a mod's payload, named by its Type.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {}
}
