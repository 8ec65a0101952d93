// Stand-in for Minecraft 26.1's net.minecraft.world.entity.player.Player: an entity with a game profile and a chat inbox.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final GameProfile gameProfile;
    private final List<Component> receivedMessages = new CopyOnWriteArrayList<>();

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.id());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    @Override
    public void sendSystemMessage(Component message) { receivedMessages.add(message); }

    /** Every system message this player received, oldest first. */
    public List<Component> getReceivedMessages() { return receivedMessages; }
}
