// Stand-in for Minecraft's net.minecraft.client.Minecraft: the one client, whose fields the host
// sets when the player joins and the project reads.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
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
    private final RenderBuffers renderBuffers = new RenderBuffers();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
