// Stand-in for the Minecraft game that Fabric runs in (client main loop + integrated server): starts the mods' entry points and plays them by typed lines.
package standin.host;

import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game on one thread: the thread that makes the Host is the client and server thread, and
 * every call must come from it. {@link #run} executes one typed line and returns what it printed;
 * {@link #tick} is one server tick and one client tick. The working directory is the run
 * directory (the mods read config/ relative to it); the world file is runDir/world.json.
 */
public final class Host implements AutoCloseable {
    public static final String LOCAL_PLAYER = "Player";
    private static final String PLACED_BLOCK = "dorlalix:display";
    private static final int KEY_ESCAPE = 256;

    static { plainLogging(); }

    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private static boolean modsInitialized;

    private final Path worldFile;
    private final Minecraft mc;
    private MinecraftServer server;
    private Commands commands;
    private ServerPlayer localPlayer;
    private boolean quit;

    /** slf4j-simple in a plain format on standard output, unless already set. */
    public static void plainLogging() {
        setIfAbsent("org.slf4j.simpleLogger.logFile", "System.out");
        setIfAbsent("org.slf4j.simpleLogger.showThreadName", "false");
        setIfAbsent("org.slf4j.simpleLogger.levelInBrackets", "true");
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    /** Starts the game: the mods' entry points (once per JVM), then the title screen. */
    public Host(Path runDir) {
        Capture.install();
        this.worldFile = runDir.toAbsolutePath().resolve("world.json");
        this.mc = Minecraft.getInstance();
        checkThread();
        initializeMods();
        mc.setScreen(null);
    }

    public Minecraft minecraft() { return mc; }

    /** The integrated server while playing, else null. */
    public MinecraftServer server() { return server; }

    /** False after `quit` or the title screen's Quit Game. */
    public boolean isRunning() { return !quit && mc.isRunning(); }

    private static synchronized void initializeMods() {
        if (modsInitialized) return;
        modsInitialized = true;
        for (String kind : List.of("main", "client")) {
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                for (String className : mod.entrypoints().getOrDefault(kind, List.of())) {
                    Object entrypoint;
                    try {
                        entrypoint = Class.forName(className).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create entrypoint " + className + " of " + mod.getMetadata().getId(), e);
                    }
                    if (entrypoint instanceof ModInitializer m && kind.equals("main")) m.onInitialize();
                    if (entrypoint instanceof ClientModInitializer c && kind.equals("client")) c.onInitializeClient();
                }
            }
        }
    }

    // ------------------------------------------------------------------ lines and ticks

    /** Executes one typed line on the game thread and returns everything printed meanwhile. */
    public String run(String line) {
        checkThread();
        int mark = Capture.begin();
        try {
            Screen before = mc.screen;
            execute(line.strip());
            if (mc.screen != before) System.out.println("Screen: " + describe(mc.screen));
        } catch (NumberFormatException e) {
            System.out.println("Not a number: " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
            e.printStackTrace(System.out);
        } finally {
            if (!mc.isRunning() && !quit) quit();
        }
        return Capture.end(mark);
    }

    /** One game tick: the server's (while playing), then the client's with its frame. */
    public void tick() {
        checkThread();
        // The server tick runs inline on the game thread here. In Minecraft the integrated server
        // ticks on a thread of its own.
        if (server != null) server.tickServer();
        mc.runTick();
        if (!mc.isRunning() && !quit) quit();
    }

    /**
     * Ticks at 20 per second until the output printed since the call contains expected or the
     * timeout passes; returns that output. For replies that arrive from other threads.
     */
    public String tickUntil(String expected, Duration timeout) {
        checkThread();
        int mark = Capture.begin();
        long end = System.nanoTime() + timeout.toNanos();
        try {
            while (System.nanoTime() < end && !Capture.since(mark).contains(expected) && isRunning()) {
                tick();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return Capture.end(mark);
    }

    /** Leaves the world (saving it) if playing; the game itself stays for another Host. */
    @Override
    public void close() {
        if (server != null) disconnect();
    }

    private void execute(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).strip();
        switch (w[0]) {
            case "play" -> play();
            case "disconnect" -> { if (requirePlaying()) disconnect(); }
            case "quit" -> quit();
            case "console" -> { if (requirePlaying()) command(new CommandSourceStack(server, null, Commands.LEVEL_OWNERS), rest); }
            case "as" -> {
                ServerPlayer player = w.length > 2 ? player(w[1]) : null;
                if (player != null) command(player.createCommandSourceStack(), rest.substring(w[1].length()).strip());
                else if (w.length <= 2) usage("as <name> /<command>");
            }
            case "join" -> join(w);
            case "leave" -> {
                ServerPlayer player = w.length == 2 ? player(w[1]) : null;
                if (player == localPlayer && player != null) disconnect();
                else if (player != null) removePlayer(player);
                else if (w.length != 2) usage("leave <name>");
            }
            case "tp" -> teleport(w);
            case "key" -> {
                if (w.length != 2) { usage("key <glfw code>"); return; }
                mc.keyboardHandler.keyPress(Integer.parseInt(w[1]));
                tick();
            }
            case "screen" -> dumpScreen();
            case "click" -> click(rest);
            case "esc" -> mc.keyboardHandler.keyPress(KEY_ESCAPE);
            case "place" -> place(w);
            case "use" -> use(w);
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n && isRunning(); i++) tick();
            }
            default -> {
                if (line.startsWith("/")) {
                    if (requirePlaying()) command(localPlayer.createCommandSourceStack(), line);
                } else {
                    System.out.println("Unknown line. Lines: play | disconnect | quit | /<command> | console /<command>"
                        + " | as <name> /<command> | join <name> [x y z] | leave <name> | tp <name> x y z | tp <name> <level>"
                        + " | key <glfw code> | screen | click <label start> | esc | place x y z | use x y z | tick [n]");
                }
            }
        }
    }

    private static void usage(String form) { System.out.println("Usage: " + form); }

    private boolean requirePlaying() {
        if (server == null) System.out.println("Not in a world: type play first");
        return server != null;
    }

    private ServerPlayer player(String name) {
        if (!requirePlaying()) return null;
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) System.out.println("No player " + name + " on the server");
        return player;
    }

    private void command(CommandSourceStack source, String command) {
        if (!command.startsWith("/")) { usage("/<command>"); return; }
        commands.performPrefixedCommand(source, command);
    }

    // ------------------------------------------------------------------ server start and stop

    private void play() {
        if (server != null) { System.out.println("Already in a world"); return; }
        LOGGER.info("Starting integrated server");
        MinecraftServer started = new MinecraftServer("127.0.0.1", 25565);
        commands = new Commands();
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext() {},
            Commands.CommandSelection.INTEGRATED);
        try {
            WorldFile.load(started, worldFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = started;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        localPlayer = addPlayer(LOCAL_PLAYER, Commands.LEVEL_OWNERS, new Vec3(0.5, 64, 0.5), true);
    }

    /**
     * What the client sent so far is handled, the client leaves, then the integrated server stops:
     * SERVER_STOPPING, every player disconnected, world saved.
     */
    private void disconnect() {
        server.runAllTasks();
        mc.disconnect();
        LOGGER.info("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        if (localPlayer != null) removePlayer(localPlayer);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) removePlayer(player);
        try {
            WorldFile.save(server, worldFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            server = null;
            commands = null;
            localPlayer = null;
        }
    }

    private void quit() {
        if (server != null) disconnect();
        quit = true;
    }

    // ------------------------------------------------------------------ players

    private void join(String[] w) {
        if (w.length != 2 && w.length != 5) { usage("join <name> [x y z]"); return; }
        if (!requirePlaying()) return;
        if (server.getPlayerList().getPlayerByName(w[1]) != null) { System.out.println(w[1] + " is already on the server"); return; }
        Vec3 pos = w.length == 5 ? new Vec3(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]))
            : new Vec3(0.5, 64, 0.5);
        addPlayer(w[1], Commands.LEVEL_ALL, pos, false);
    }

    /** A player logs in; with a client, the local client joins through encoded bytes both ways. */
    private ServerPlayer addPlayer(String name, int permission, Vec3 pos, boolean withClient) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile, permission);
        player.setPos(pos.x(), pos.y(), pos.z());
        server.getPlayerList().add(player);
        level.addFreshEntity(player);
        LOGGER.info("{} joined the game", name);
        if (!withClient) {
            player.connection.setClient(new NoClient(name));
            return player;
        }
        ClientPacketListener listener = new ClientPacketListener(mc, profile, new ServerEnd(player));
        player.connection.setClient(new ClientEnd(listener));
        mc.execute(() -> {
            listener.handleLogin(new ClientboundLoginPacket(player.getId(), level.dimension()));
            mc.player.setPos(pos.x(), pos.y(), pos.z());
        });
        // The level's blocks, as chunk data would bring them.
        for (var e : level.getBlockStates().entrySet()) {
            BlockEntity be = level.getBlockEntity(e.getKey());
            player.connection.sendBlockUpdate(e.getKey(), e.getValue(), be != null ? be.getUpdatePacket() : null);
        }
        return player;
    }

    private void removePlayer(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        server.getPlayerList().remove(player);
        player.level().removeEntity(player);
        player.connection.setClient(null);
        LOGGER.info("{} left the game", player.getGameProfile().name());
    }

    private void teleport(String[] w) {
        if (w.length != 3 && w.length != 5) { usage("tp <name> x y z | tp <name> overworld|nether"); return; }
        ServerPlayer player = player(w[1]);
        if (player == null) return;
        if (w.length == 3) {
            String name = w[2].equals("nether") ? "the_nether" : w[2];
            ServerLevel target = server.getLevel(name.contains(":") ? name : "minecraft:" + name);
            if (target == null) { System.out.println("No level " + w[2]); return; }
            if (player == localPlayer) { System.out.println("The local player cannot change level here"); return; }
            player.level().removeEntity(player);
            target.addFreshEntity(player);
            System.out.println(w[1] + " is now in " + target.dimension());
            return;
        }
        double x = Double.parseDouble(w[2]), y = Double.parseDouble(w[3]), z = Double.parseDouble(w[4]);
        player.setPos(x, y, z);
        if (player == localPlayer) mc.execute(() -> { if (mc.player != null) mc.player.setPos(x, y, z); });
        System.out.println(w[1] + " is now at " + x + " " + y + " " + z + " in " + player.level().dimension());
    }

    // ------------------------------------------------------------------ blocks

    private BlockPos blockPos(String[] w, String form) {
        if (w.length != 4) { usage(form); return null; }
        return new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
    }

    /** Puts the display block in the local player's level through the server, which tells the clients. */
    private void place(String[] w) {
        BlockPos pos = blockPos(w, "place x y z");
        if (pos == null || !requirePlaying()) return;
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(PLACED_BLOCK)).orElse(null);
        if (block == null) { System.out.println("No block " + PLACED_BLOCK + " is registered"); return; }
        ServerLevel level = localPlayer != null ? localPlayer.level() : server.overworld();
        // The block's default state is set directly, without the item use that a player's
        // placement goes through in the game.
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        System.out.println("Placed " + PLACED_BLOCK + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    /** A right click: the client's use-block callbacks with the client level; when they pass, the server's. */
    private void use(String[] w) {
        BlockPos pos = blockPos(w, "use x y z");
        if (pos == null || !requirePlaying()) return;
        if (mc.player == null) { System.out.println("No local player"); return; }
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), pos);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(mc.player, mc.level, InteractionHand.MAIN_HAND, hit);
        if (result == InteractionResult.PASS) {
            result = UseBlockCallback.EVENT.invoker().interact(localPlayer, localPlayer.level(), InteractionHand.MAIN_HAND, hit);
        }
        if (result == InteractionResult.PASS) System.out.println("Nothing happens (" + mc.level.getBlockState(pos) + ")");
    }

    // ------------------------------------------------------------------ screens

    private static String describe(Screen screen) {
        return screen == null ? "none (in the world)" : screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")";
    }

    /** Title, widgets with label and active flag, the other texts the screen draws, and the toasts. */
    private void dumpScreen() {
        Screen screen = mc.screen;
        System.out.println("Screen: " + describe(screen));
        List<String> labels = new ArrayList<>();
        if (screen != null) {
            for (AbstractWidget widget : screen.children()) {
                if (!widget.visible) continue;
                String label = widget.getMessage().getString();
                labels.add(label);
                System.out.println("  [" + label + "]" + (widget.active ? "" : " (inactive)"));
            }
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
            screen.extractRenderState(graphics, -1, -1, 1.0F);
            for (String text : graphics.texts()) {
                if (!labels.remove(text)) System.out.println("  " + text);
            }
        }
        GuiGraphicsExtractor toasts = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        mc.getToastManager().extractRenderState(toasts);
        if (!toasts.texts().isEmpty()) System.out.println("Toasts: " + String.join(" | ", toasts.texts()));
    }

    private void click(String label) {
        Screen screen = mc.screen;
        if (screen == null || label.isEmpty()) { System.out.println(screen == null ? "No screen is open" : "Usage: click <label start>"); return; }
        for (AbstractWidget widget : screen.children()) {
            String text = widget.getMessage().getString();
            if (!widget.visible || !text.regionMatches(true, 0, label, 0, label.length())) continue;
            if (!widget.active) { System.out.println("[" + text + "] is inactive"); return; }
            screen.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                widget.getY() + widget.getHeight() / 2.0, 0), false);
            return;
        }
        System.out.println("No widget starts with \"" + label + "\"");
    }

    private void checkThread() {
        if (!mc.isSameThread()) throw new IllegalStateException("The host runs on the game thread only");
    }

    // ------------------------------------------------------------------ the connection's two ends

    /** The server's view of the local client: payload bytes, block updates and chat go to the client thread. */
    private final class ClientEnd implements ServerGamePacketListenerImpl.ClientLink {
        private final ClientPacketListener listener;

        ClientEnd(ClientPacketListener listener) { this.listener = listener; }

        private boolean connected() { return mc.getConnection() == listener; }

        @Override
        public boolean canReceive(Identifier payloadId) { return ClientPlayNetworking.hasReceiver(payloadId); }

        @Override
        public void receivePayload(Identifier payloadId, byte[] bytes) {
            mc.execute(() -> { if (connected()) ClientPlayNetworking.receive(payloadId, bytes); });
        }

        @Override
        public void receiveBlockUpdate(BlockPos pos, BlockState state, Packet<ClientGamePacketListener> blockEntityData) {
            mc.execute(() -> {
                if (!connected()) return;
                mc.level.setBlock(pos, state, 3);
                if (blockEntityData != null) blockEntityData.handle(listener);
            });
        }

        @Override
        public void receiveChat(Component message) {
            mc.execute(() -> { if (connected()) mc.gui.getChat().addMessage(message); });
        }
    }

    /** The client's view of the server: payload bytes go to the server's receivers for this player. */
    private final class ServerEnd implements ClientPacketListener.ServerLink {
        private final ServerPlayer player;

        ServerEnd(ServerPlayer player) { this.player = player; }

        @Override
        public boolean canReceive(Identifier payloadId) { return ServerPlayNetworking.hasReceiver(payloadId); }

        @Override
        public void receivePayload(Identifier payloadId, byte[] bytes) {
            if (server != null && server.getPlayerList().getPlayers().contains(player)) {
                ServerPlayNetworking.receive(player, payloadId, bytes);
            }
        }
    }

    /** A player with no client here: it can receive no payloads, and its chat is printed. */
    private record NoClient(String name) implements ServerGamePacketListenerImpl.ClientLink {
        @Override public boolean canReceive(Identifier payloadId) { return false; }
        @Override public void receivePayload(Identifier payloadId, byte[] bytes) {}
        @Override public void receiveBlockUpdate(BlockPos pos, BlockState state, Packet<ClientGamePacketListener> data) {}
        @Override public void receiveChat(Component message) { System.out.println("[chat to " + name + "] " + message.getString()); }
    }

    // ------------------------------------------------------------------ output capture

    /** Standard output and error also go to a buffer while a line or ticks run, for run()'s result. */
    private static final class Capture extends OutputStream {
        private static final ByteArrayOutputStream BUFFER = new ByteArrayOutputStream();
        private static int depth;
        private static boolean installed;
        private final PrintStream target;

        private Capture(PrintStream target) { this.target = target; }

        static synchronized void install() {
            if (installed) return;
            installed = true;
            System.setOut(new PrintStream(new Capture(System.out), true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(new Capture(System.err), true, StandardCharsets.UTF_8));
        }

        static int begin() {
            synchronized (BUFFER) {
                if (depth++ == 0) BUFFER.reset();
                return BUFFER.size();
            }
        }

        static String since(int mark) {
            synchronized (BUFFER) {
                byte[] all = BUFFER.toByteArray();
                return new String(Arrays.copyOfRange(all, mark, all.length), StandardCharsets.UTF_8);
            }
        }

        static String end(int mark) {
            synchronized (BUFFER) {
                String out = since(mark);
                depth--;
                return out;
            }
        }

        @Override
        public void write(int b) {
            target.write(b);
            synchronized (BUFFER) { if (depth > 0) BUFFER.write(b); }
        }

        @Override
        public void write(byte[] b, int off, int len) {
            target.write(b, off, len);
            synchronized (BUFFER) { if (depth > 0) BUFFER.write(b, off, len); }
        }

        @Override
        public void flush() { target.flush(); }
    }
}
