// Stand-in for Minecraft 26.1's net.minecraft.client.model.player.PlayerModel: the player model, which has no parts to draw without GL.
package net.minecraft.client.model.player;

public class PlayerModel {
}
