// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: the sound categories the project uses.
package net.minecraft.sounds;

public enum SoundSource {
    NEUTRAL,
    PLAYERS
}
