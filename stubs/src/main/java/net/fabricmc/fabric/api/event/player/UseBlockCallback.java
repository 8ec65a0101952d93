// Stand-in for Fabric API's UseBlockCallback: a player right-clicks a block; the first result other than PASS wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

@FunctionalInterface
public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = EventFactory.createArrayBacked(UseBlockCallback.class,
        listeners -> (player, world, hand, hit) -> {
            for (UseBlockCallback l : listeners) {
                InteractionResult result = l.interact(player, world, hand, hit);
                if (result != InteractionResult.PASS) return result;
            }
            return InteractionResult.PASS;
        });

    InteractionResult interact(Player player, Level world, InteractionHand hand, BlockHitResult hitResult);
}
