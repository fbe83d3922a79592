// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: a sound with
// fixed settings.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    /**
     * delay is in ticks; attenuation and relative are accepted but not used, as nothing is heard.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random, boolean looping,
            int delay, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        super(location, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
