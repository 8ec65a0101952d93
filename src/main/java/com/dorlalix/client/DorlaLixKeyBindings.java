/*
 * Registers an apostrophe-key mapping that opens the mod menu. The tick handler needs register to
 * have run first, since it reads the stored mapping.
 */
package com.dorlalix.client;

import com.dorlalix.client.screen.DorlaLixMenuScreen;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public final class DorlaLixKeyBindings {

    private static KeyMapping openMenuKey;

    private DorlaLixKeyBindings() {}

    public static void register() {
        openMenuKey = KeyMappingHelper.registerKeyMapping(
            new KeyMapping(
                "key.dorlalix.open_menu",
                GLFW.GLFW_KEY_APOSTROPHE,
                KeyMapping.Category.MISC
            )
        );
    }

    public static void handleTick(Minecraft client) {
        // Drains every press queued since the last tick. Once the menu is open, the screen is no
        // longer null, so any extra presses are discarded instead of carrying over.
        while (openMenuKey.consumeClick()) {
            if (client.screen == null) {
                client.setScreen(new DorlaLixMenuScreen(null));
            }
        }
    }
}
