// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text as plain strings.
package net.minecraft.network.chat;

public interface Component {
    /**
     * The text as shown to the player, without formatting.
     */
    String getString();

    /**
     * A new component with the same text, to style without changing this one.
     */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
