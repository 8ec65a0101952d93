// Stand-in for Minecraft 26.1's net.minecraft.client.Minecraft: the client singleton with its player, level, screen, task queue, HUD, toasts, textures, keyboard and font.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    /** GLFW code of F5, bound to switching between first- and third-person view. */
    private static final int KEY_F5 = 294;

    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Gui gui = new Gui();

    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final ToastManager toastManager = new ToastManager(font);
    private final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", KEY_F5, KeyMapping.Category.MISC);
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    private int runningTasks;
    private volatile boolean running = true;
    private GuiGraphicsExtractor lastFrame;

    private Minecraft() {
    }

    /** The client; the first call makes it, and its thread becomes the client thread. */
    public static synchronized Minecraft getInstance() {
        // Made on first call here; Minecraft builds the client at launch and getInstance only
        // returns it.
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public ToastManager getToastManager() { return toastManager; }

    /** The connection of the local player, or null outside a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now when on the client thread and not inside another task, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread() && runningTasks == 0) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    /**
     * Opens a screen (null closes it; without a world that shows the title screen) and lays it out
     * for the window.
     */
    public void setScreen(Screen screen) {
        if (screen == null && level == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One pass of the client loop: queued tasks, one tick, then one frame. */
    public void runTick() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            runningTasks++;
            try {
                task.run();
            } finally {
                runningTasks--;
            }
        }
        tick();
        extractFrame();
    }

    /** One client tick (mixin target). */
    public void tick() {
        gui.tick();
        if (player != null && screen == null) handleKeybinds();
        if (level != null) level.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void handleKeybinds() {
        while (keyTogglePerspective.consumeClick()) {
            // Toggles between two views here; Minecraft cycles first person, third person behind
            // and third person in front.
            gameRenderer.getMainCamera().setDetached(!gameRenderer.getMainCamera().isDetached());
        }
    }

    /** Draws the HUD (in a world), the open screen and the toasts into a new frame. */
    private void extractFrame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (level != null) gui.extractRenderState(graphics, DeltaTracker.ONE);
        if (screen != null) screen.extractRenderState(graphics, -1, -1, 1.0F);
        toastManager.extractRenderState(graphics);
        lastFrame = graphics;
    }

    /** What the last frame drew, or null before the first. */
    public GuiGraphicsExtractor getLastFrame() { return lastFrame; }

    /** Leaves the world: Fabric's disconnect event, then back to the title screen. */
    public void disconnect() {
        ClientPacketListener connection = getConnection();
        if (connection != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        }
        player = null;
        level = null;
        setScreen(null);
    }

    public boolean isRunning() { return running; }

    public void stop() {
        running = false;
    }
}
