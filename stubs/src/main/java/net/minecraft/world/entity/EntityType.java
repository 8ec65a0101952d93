// Stand-in for Minecraft 26.1's net.minecraft.world.entity.EntityType: the kinds of entity the mod renders for.
package net.minecraft.world.entity;

public record EntityType<T extends Entity>(String id) {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("minecraft:player");
}
