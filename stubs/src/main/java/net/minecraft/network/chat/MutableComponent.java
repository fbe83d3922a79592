// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: literal text; the
// formatting is accepted but not shown.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    /**
     * Ignores the formatting; Minecraft's withStyle applies it to this component's style.
     */
    public MutableComponent withStyle(ChatFormatting formatting) {
        return this;
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(text);
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
