// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text as plain strings.
package net.minecraft.network.chat;

public interface Component {
    /**
     * The text as shown to the player, without formatting.
     */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
