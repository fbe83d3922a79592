// Stand-in for Minecraft's net.minecraft.client.gui.Font: no glyphs, text is recorded as strings.
package net.minecraft.client.gui;

public class Font {
}
