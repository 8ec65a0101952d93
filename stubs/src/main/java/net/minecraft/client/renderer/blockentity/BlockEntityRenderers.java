// Stand-in for Minecraft 26.1's net.minecraft.client.renderer.blockentity.BlockEntityRenderers: the registry of block entity renderer providers.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new ConcurrentHashMap<>();

    private BlockEntityRenderers() {}

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(
            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        PROVIDERS.put(type, provider);
    }

    /** One renderer per registered type, as the game builds them when resources load. */
    public static Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> createEntityRenderers(
            BlockEntityRendererProvider.Context context) {
        Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();
        // A failing provider's exception escapes as is; the game wraps it, naming the type.
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        return renderers;
    }
}
