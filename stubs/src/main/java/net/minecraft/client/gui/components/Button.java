// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a labelled button that runs
// its action when pressed; its bounds are accepted but nothing is laid out.
package net.minecraft.client.gui.components;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public class Button {
    private final Component message;
    private final OnPress onPress;

    private Button(Component message, OnPress onPress) {
        this.message = Objects.requireNonNull(message, "message");
        this.onPress = Objects.requireNonNull(onPress, "onPress");
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() {
        return message;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * Minecraft's builder keeps these four values as the built button's position and size, but
         * this stub drops them.
         */
        public Builder bounds(int x, int y, int width, int height) {
            return this;
        }

        public Button build() {
            return new Button(message, onPress);
        }
    }
}
