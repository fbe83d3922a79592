// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: sounds are printed when they
// start and stop, not heard; tickable sounds are ticked until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<AbstractTickableSoundInstance> ticking = new ArrayList<>();

    public void play(SoundInstance sound) {
        System.out.println(String.format(Locale.ROOT, "[client] play sound %s at %.2f %.2f %.2f volume %.2f pitch %.2f%s", sound.getLocation(),
                sound.getX(), sound.getY(), sound.getZ(), sound.getVolume(), sound.getPitch(), sound.isLooping() ? " looping" : ""));
        if (sound instanceof AbstractTickableSoundInstance tickable && !tickable.isStopped()) {
            ticking.add(tickable);
        }
    }

    /**
     * Ticks each playing tickable sound once and drops those that stopped; the host calls this
     * once per client tick.
     */
    public void tick() {
        for (AbstractTickableSoundInstance sound : List.copyOf(ticking)) {
            if (!sound.isStopped()) {
                sound.tick();
            }
            if (sound.isStopped()) {
                ticking.remove(sound);
                System.out.println("[client] stop sound " + sound.getLocation());
            }
        }
    }
}
