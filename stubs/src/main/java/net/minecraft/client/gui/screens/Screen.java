// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: an open screen with a title, the
// text its render draws and its buttons, which the host's console prints and presses.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    /** GUI width in scaled pixels, set when the screen opens. */
    public int width;
    protected Font font;
    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.title = Objects.requireNonNull(title, "title");
    }

    public Component getTitle() {
        return title;
    }

    /**
     * Called by Minecraft.setScreen: sets the width and font, then lets the screen add its buttons.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.font = minecraft.font;
        buttons.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        buttons.add(Objects.requireNonNull(widget, "widget"));
        return widget;
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * The text one render draws, in order.
     */
    public List<String> textLines() {
        GuiGraphics guiGraphics = new GuiGraphics();
        render(guiGraphics, 0, 0, 0.0F);
        return guiGraphics.lines();
    }

    /**
     * The buttons in the order the screen added them.
     */
    public List<Button> buttons() {
        return List.copyOf(buttons);
    }
}
