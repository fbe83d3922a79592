// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: the text a screen draws is
// recorded in order, not drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<String> lines = new ArrayList<>();

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        lines.add(text.getString());
    }

    /**
     * The text drawn so far, one entry per call.
     */
    public List<String> lines() {
        return List.copyOf(lines);
    }
}
