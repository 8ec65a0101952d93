// Stand-in for Minecraft 26.1's net.minecraft.world.level.block.state.BlockBehaviour: block settings and the scheduled-tick hook.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        if (properties.id == null) throw new IllegalStateException("Block id not set");
        this.properties = properties;
    }

    /** Runs when a tick scheduled for this block at pos comes due. */
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A block without scheduled behaviour lets the tick pass.
    }

    public static class Properties {
        private ResourceKey<Block> id;
        private float strength;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties strength(float value) {
            this.strength = value;
            return this;
        }

        public ResourceKey<Block> id() { return id; }
        public float strength() { return strength; }
    }
}
