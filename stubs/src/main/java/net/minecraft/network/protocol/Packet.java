// Stand-in for Minecraft 26.1's net.minecraft.network.protocol.Packet: a packet handled by a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
    void handle(T listener);
}
