// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: an open screen with a title.
package net.minecraft.client.gui.screens;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = Objects.requireNonNull(title, "title");
    }

    public Component getTitle() {
        return title;
    }
}
