// Stand-in for Minecraft 26.1's net.minecraft.client.KeyMapping: a named key binding that queues its presses until consumed.
package net.minecraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    /** key: a GLFW key code. */
    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.put(name, this);
    }

    public String getName() { return name; }

    /** Queues one press on every mapping bound to the key. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key == key) {
                synchronized (mapping) {
                    mapping.clickCount++;
                }
            }
        }
    }

    /** Takes one queued press; false when none is left. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The group a mapping is listed under in the controls screen. */
    public record Category(Identifier id) {
        public static final Category MISC = new Category(Identifier.fromNamespaceAndPath("minecraft", "misc"));
    }
}
