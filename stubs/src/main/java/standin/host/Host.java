// Part of the stand-in host: the start. Loads the mods, starts the integrated server with one flat
// overworld and one local player, runs ticks (server, payloads, bodies, client, one frame) and the
// console (main reads its lines from standard input; tests call command()).
package standin.host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Host {
    /** Chunks loaded around the player's chunk in each direction. */
    public static final int VIEW_DISTANCE = 3;
    /** How far the crosshair reaches, in blocks (creative). */
    private static final double REACH = 5.0;
    private static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");

    static {
        NeoForge.EVENT_BUS.addListener(GameCommands::register);
    }

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Camera camera = new Camera();
    private Vec3 pendingMove = Vec3.ZERO;

    private Host(MinecraftServer server) {
        this.server = server;
        ServerLevel level = server.overworld();
        player = new ServerPlayer(server, level, PROFILE);
        player.setGameMode(GameType.CREATIVE);
        server.getPlayerList().op(PROFILE);
        player.moveTo(8.5, ServerLevel.SURFACE_Y + 1, 8.5, 0.0F, 0.0F);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(level);
        minecraft.player = new LocalPlayer(minecraft.level, PROFILE);
        updateChunks();
    }

    /** Runs the console on standard input; the first argument is the world folder (default run/world). */
    public static void main(String[] args) throws IOException {
        Host host = start(Path.of(args.length > 0 ? args[0] : "run/world"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("quit")) {
            host.command(line.strip());
        }
        host.stop();
    }

    /**
     * Loads the mods (once per JVM), starts a server on the world folder and logs the player in.
     */
    public static Host start(Path world) throws IOException {
        for (ModContainer mod : Loader.loadMods()) {
            out("mod " + mod.getModId() + " loaded");
        }
        out("mixins applied: Explosion implements " + interfaces(Explosion.class) + ", Entity implements " + interfaces(Entity.class));
        Files.createDirectories(world);
        MinecraftServer server = new MinecraftServer(world);
        ServerLifecycleHooks.setCurrentServer(server);
        Loader.loadServerConfigs(world);
        reloadData(server);
        server.getCommands();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        Host host = new Host(server);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.getPlayerList().placeNewPlayer(host.player);
        host.syncClient();
        out("server started in " + world + ", " + PROFILE.getName() + " joined at " + host.player.position());
        return host;
    }

    /**
     * Loads tags and runs the reload listeners over the mods' data/ and world/datapacks/x/data/.
     */
    static void reloadData(MinecraftServer server) throws IOException {
        List<Path> roots = new ArrayList<>();
        for (ModFile file : ModFile.onClassPath()) {
            roots.add(file.root().resolve("data"));
        }
        Path packs = Files.createDirectories(server.getWorldPath(LevelResource.DATAPACK_DIR));
        try (Stream<Path> list = Files.list(packs)) {
            list.sorted().forEach(pack -> roots.add(pack.resolve("data")));
        }
        MultiPackResourceManager manager = new MultiPackResourceManager(roots);
        TagLoader.loadTags(manager);
        NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners().forEach(listener -> listener.reload(manager));
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /**
     * Runs one console line: a /command as the player, or player input, screen or tick words.
     */
    public void command(String line) {
        System.out.println("> " + line);
        String[] words = line.split("\\s+");
        double[] numbers = Arrays.copyOf(Arrays.stream(words).skip(1).mapToDouble(w -> w.matches("-?[0-9]*\\.?[0-9]+") ? Double.parseDouble(w) : 0).toArray(), 3);
        Minecraft minecraft = Minecraft.getInstance();
        switch (line.startsWith("/") ? "/" : words[0]) {
            case "/" -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            case "use" -> use(minecraft);
            case "attack" -> attack(minecraft);
            case "sneak" -> player.setShiftKeyDown(words.length > 1 && words[1].equals("on"));
            case "swap" -> {
                ItemStack main = player.getMainHandItem();
                player.setItemInHand(InteractionHand.MAIN_HAND, player.getOffhandItem());
                player.setItemInHand(InteractionHand.OFF_HAND, main);
            }
            case "move" -> pendingMove = pendingMove.add(numbers[0], numbers[1], numbers[2]);
            case "look" -> {
                player.setYRot((float) numbers[0]);
                player.setXRot((float) numbers[1]);
            }
            case "tick" -> tick(words.length > 1 ? (int) numbers[0] : 1);
            case "screen" -> screen(minecraft.screen);
            case "click" -> {
                List<Button> buttons = minecraft.screen == null ? List.of() : minecraft.screen.buttons();
                int index = (int) numbers[0];
                if (index < 1 || index > buttons.size()) {
                    out("no button " + index);
                } else {
                    out("click " + buttons.get(index - 1).getMessage().getString());
                    buttons.get(index - 1).onPress();
                    NetworkRegistry.deliverPending(server);
                }
            }
            case "" -> {
            }
            default -> out("unknown input: " + line);
        }
        syncClient();
        out(String.format(Locale.ROOT, "time %d, player at %.2f %.2f %.2f yaw %.1f pitch %.1f%s, hands %s %s", server.overworld().getGameTime(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), player.isShiftKeyDown() ? " sneaking" : "",
                player.getMainHandItem(), player.getOffhandItem()));
    }

    /**
     * Runs n game ticks: the server tick (with the player's move), bodies, chunks around the
     * player, payloads both ways, the client tick and one frame.
     */
    public void tick(int n) {
        Minecraft minecraft = Minecraft.getInstance();
        for (int i = 0; i < n; i++) {
            Vec3 move = pendingMove;
            pendingMove = Vec3.ZERO;
            if (move.lengthSqr() > 0) {
                server.execute(() -> player.move(MoverType.PLAYER, move));
            }
            server.tickServer();
            ServerSubLevelContainer bodies = SubLevelContainer.getContainer(server.overworld());
            if (bodies != null) {
                bodies.tick();
            }
            updateChunks();
            NetworkRegistry.deliverPending(server);
            syncClient();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            minecraft.getSoundManager().tick();
            NetworkRegistry.deliverPending(server);
            camera.setPosition(minecraft.player.getEyePosition());
            PoseStack poseStack = new PoseStack();
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, runsNormally -> 1.0F, camera));
            }
            minecraft.renderBuffers().bufferSource().endBatch();
        }
    }

    /**
     * Stops the server as the game does: ServerStoppingEvent, the player leaves, the server
     * halts, ServerStoppedEvent; the client leaves the world and ticks once without it.
     */
    public void stop() {
        out("stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.getPlayerList().remove(player);
        server.halt(true);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().player = null;
        // The client ticks on without a world, as the game's does on its title screen.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        out("server stopped");
    }

    /**
     * Right click: the client's key event, then (unless a mod cancels it) the item's use on the
     * client and on the server, whose resulting stack goes into the hand.
     */
    private void use(Minecraft minecraft) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(false, InteractionHand.MAIN_HAND)).isCanceled()) {
            out("use: canceled on the client");
            return;
        }
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) {
            out("use: nothing to use");
            return;
        }
        var client = stack.getItem().use(minecraft.level, minecraft.player, InteractionHand.MAIN_HAND);
        InteractionResultHolder<ItemStack> result = stack.getItem().use(player.serverLevel(), player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        out("use " + stack + ": client " + client.getResult() + ", server " + result.getResult());
    }

    /**
     * Left click: the client's key event, then (unless a mod cancels it) a creative player breaks
     * the block under the crosshair.
     */
    private void attack(Minecraft minecraft) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true, InteractionHand.MAIN_HAND)).isCanceled()) {
            out("attack: canceled on the client");
        } else if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            player.serverLevel().destroyBlock(hit.getBlockPos(), false, player);
            out("attack: broke " + hit.getBlockPos().toShortString());
        } else {
            out("attack: swing at air");
        }
    }

    /** Prints the open screen's title, the text one render draws and its buttons (numbered from 1). */
    private static void screen(Screen screen) {
        if (screen == null) {
            out("no screen open");
            return;
        }
        out("screen " + screen.getTitle().getString());
        screen.textLines().forEach(line -> out("  " + line));
        List<Button> buttons = screen.buttons();
        for (int i = 0; i < buttons.size(); i++) {
            out("  [" + (i + 1) + "] " + buttons.get(i).getMessage().getString());
        }
    }

    /** Loads the chunks within VIEW_DISTANCE of the player and unloads the rest, except body plots. */
    private void updateChunks() {
        ServerLevel level = server.overworld();
        int centerX = player.blockPosition().getX() >> 4;
        int centerZ = player.blockPosition().getZ() >> 4;
        SubLevelContainer bodies = SubLevelContainer.getContainer(level);
        for (LevelChunk chunk : level.getChunkSource().getLoadedChunks()) {
            int x = chunk.getPos().x;
            int z = chunk.getPos().z;
            if (Math.max(Math.abs(x - centerX), Math.abs(z - centerZ)) > VIEW_DISTANCE && (bodies == null || bodies.getPlot(x, z) == null)) {
                level.getChunkSource().unloadChunk(x, z);
            }
        }
        for (int x = centerX - VIEW_DISTANCE; x <= centerX + VIEW_DISTANCE; x++) {
            for (int z = centerZ - VIEW_DISTANCE; z <= centerZ + VIEW_DISTANCE; z++) {
                level.getChunk(x, z);
            }
        }
    }

    /** The client's player follows the server's; the crosshair target is recomputed. */
    private void syncClient() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player.syncFrom(player);
        Vec3 eye = minecraft.player.getEyePosition();
        minecraft.hitResult = minecraft.level.clip(new ClipContext(eye, eye.add(minecraft.player.getViewVector(1.0F).scale(REACH)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, minecraft.player));
    }

    private static List<String> interfaces(Class<?> type) {
        return Stream.of(type.getInterfaces()).map(Class::getSimpleName).toList();
    }

    private static void out(String line) {
        System.out.println("[host] " + line);
    }
}
