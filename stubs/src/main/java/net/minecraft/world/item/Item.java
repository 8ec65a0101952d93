// Stand-in for Minecraft 26.1's net.minecraft.world.item.Item: an item type with its settings.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;

public class Item {
    protected final Properties properties;

    public Item(Properties properties) {
        if (properties.id == null) throw new IllegalStateException("Item id not set");
        this.properties = properties;
    }


    public static class Properties {
        private ResourceKey<Item> id;
        private boolean blockDescriptionPrefix;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /**
         * The flag is stored, but nothing reads it here. In Minecraft it gives the item the
         * block's description id.
         */
        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }
    }
}
