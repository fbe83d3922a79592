// Stand-in for Minecraft's net.minecraft.client.Minecraft: the one client, whose fields the host
// sets when the player joins and the project reads.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /**
     * The client's level, or null outside a world.
     */
    public ClientLevel level;
    /**
     * The client's player, or null outside a world.
     */
    public LocalPlayer player;
    /**
     * The open screen, or null.
     */
    public Screen screen;
    /**
     * What the crosshair points at, or null.
     */
    public HitResult hitResult;
    public final Font font = new Font();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /**
     * Opens the screen at a GUI size of 427 x 240 scaled pixels, or closes the open one for null;
     * either is printed.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen == null) {
            System.out.println("[client] screen closed");
            return;
        }
        screen.init(this, 427, 240);
        System.out.println("[client] screen opened: " + screen.getTitle().getString());
    }
}
