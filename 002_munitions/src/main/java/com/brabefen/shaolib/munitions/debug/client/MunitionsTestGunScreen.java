/*
 * Client screen that lays out every test gun mode as a centred grid of buttons and sends the
 * chosen mode to the server. init builds one button per mode and tints the current mode's label,
 * while render draws the title and the current mode above the grid. Picking a button sends a
 * serverbound payload carrying that mode's serialized name and then closes the screen.
 */
package com.brabefen.shaolib.munitions.debug.client;

import com.brabefen.shaolib.munitions.debug.MunitionsTestGunItem;
import com.brabefen.shaolib.munitions.network.ServerboundMunitionsTestGunSelectPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public final class MunitionsTestGunScreen extends Screen {
    private static final int MIN_BUTTON_WIDTH = 92;
    private static final int MAX_BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 6;
    private static final int HORIZONTAL_MARGIN = 20;

    private final MunitionsTestGunItem.Mode currentMode;

    public MunitionsTestGunScreen(MunitionsTestGunItem.Mode currentMode) {
        super(Component.literal("Munitions test gun"));
        this.currentMode = currentMode;
    }

    @Override
    protected void init() {
        MunitionsTestGunItem.Mode[] modes = MunitionsTestGunItem.Mode.values();
        // Columns are as many minimum-width buttons plus gaps as fit inside the margins, held
        // between 1 and 4; e.g. width 427 gives (427-40+6)/98 = 4 columns, and the next line gives
        // a button width of (387-18)/4 = 92.
        int columns = Math.max(1, Math.min(4, (width - HORIZONTAL_MARGIN * 2 + GAP) / (MIN_BUTTON_WIDTH + GAP)));
        int buttonWidth = Math.min(MAX_BUTTON_WIDTH, (width - HORIZONTAL_MARGIN * 2 - GAP * (columns - 1)) / columns);
        int gridWidth = columns * buttonWidth + (columns - 1) * GAP;
        // The left edge centres the grid, so when buttons hit the 150 cap the spare width becomes
        // equal side margins.
        int startX = (width - gridWidth) / 2;
        int startY = 42;

        for (int i = 0; i < modes.length; i++) {
            MunitionsTestGunItem.Mode mode = modes[i];
            // Buttons fill row by row: with 4 columns, index 5 lands in column 1 of row 1.
            int column = i % columns;
            int row = i / columns;
            Component label = Component.literal(mode.label());
            if (mode == currentMode) {
                label = label.copy().withStyle(ChatFormatting.AQUA);
            }
            addRenderableWidget(Button.builder(label, button -> select(mode))
                    .bounds(startX + column * (buttonWidth + GAP), startY + row * (BUTTON_HEIGHT + GAP), buttonWidth, BUTTON_HEIGHT)
                    .build());
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFFF);
        guiGraphics.drawCenteredString(font, Component.literal("Current: " + currentMode.label()), width / 2, 28, 0xA0D8FF);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open.
        return false;
    }

    private void select(MunitionsTestGunItem.Mode mode) {
        // Only the serialized name is sent, and the screen closes right away, so it never shows
        // whether the server accepted the choice.
        PacketDistributor.sendToServer(new ServerboundMunitionsTestGunSelectPayload(mode.serializedName()));
        onClose();
    }
}
