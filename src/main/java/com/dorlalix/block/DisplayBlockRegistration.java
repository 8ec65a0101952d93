package com.dorlalix.block;

import com.dorlalix.DorlaLix;
import com.dorlalix.DorlaLixConstants;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers the display block, its item and its block entity type under "dorlalix:display".
 */
public final class DisplayBlockRegistration {

    /**
     * One id is shared by the block, its item and its block entity type, so all three register as
     * "dorlalix:display".
     */
    private static final Identifier DISPLAY_ID =
        DorlaLixVersionAdapter.INSTANCE.createId(DorlaLixConstants.MOD_ID, "display");

    /**
     * Static fields initialise in source order, so the block is registered before the item and the
     * block entity type that reference it.
     */
    public static final DisplayBlock DISPLAY_BLOCK = Registry.register(
        BuiltInRegistries.BLOCK, DISPLAY_ID,
        new DisplayBlock(BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, DISPLAY_ID))
            .strength(1.5f)));

    public static final BlockItem DISPLAY_ITEM = Registry.register(
        BuiltInRegistries.ITEM, DISPLAY_ID,
        new BlockItem(DISPLAY_BLOCK, new Item.Properties()
            .setId(ResourceKey.create(Registries.ITEM, DISPLAY_ID))
            .useBlockDescriptionPrefix()));

    public static final BlockEntityType<DisplayBlockEntity> DISPLAY_BLOCK_ENTITY = Registry.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE, DISPLAY_ID,
        new BlockEntityType<>(DisplayBlockEntity::new, Set.of(DISPLAY_BLOCK)));

    private DisplayBlockRegistration() {}

    /** Loading this class registers everything above; called once from DorlaLix.onInitialize. */
    public static void initialize() {
        // The log call exists only so calling this loads the class; the static fields above do the
        // registering.
        DorlaLix.LOGGER.info("Registered display block {}", DISPLAY_ID);
    }
}
