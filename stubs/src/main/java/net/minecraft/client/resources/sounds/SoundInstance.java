// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a sound the client's
// sound manager plays (prints).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    boolean isLooping();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    /**
     * How the volume falls off with distance.
     */
    enum Attenuation {
        NONE,
        LINEAR
    }
}
