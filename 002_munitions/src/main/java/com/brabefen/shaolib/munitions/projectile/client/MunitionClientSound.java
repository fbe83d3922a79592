/*
 * Settings for a one-shot positioned sound, normalized on construction so that volume is at least
 * 0, pitch lies in 0 to 2 and variation is at least 0. create turns them into a non-looping sound
 * with linear distance attenuation at the given point, and its pitch is raised by a random amount
 * of up to pitchVariation.
 */
package com.brabefen.shaolib.munitions.projectile.client;

import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public record MunitionClientSound(
        SoundEvent event,
        SoundSource source,
        float volume,
        float pitch,
        float pitchVariation
) {
    public MunitionClientSound {
        event = Objects.requireNonNull(event, "event");
        source = Objects.requireNonNull(source, "source");
        volume = Math.max(0.0F, volume);
        pitch = Mth.clamp(pitch, 0.0F, 2.0F);
        pitchVariation = Math.max(0.0F, pitchVariation);
    }

    public SoundInstance create(ClientLevel level, Vec3 position) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        // A new generator seeded from the level's random gives each instance its own pitch roll
        // and sound variant.
        RandomSource random = RandomSource.create(level.random.nextLong());
        return new SimpleSoundInstance(
                event.getLocation(),
                source,
                volume,
                randomizedPitch(random),
                random,
                false,
                0,
                SoundInstance.Attenuation.LINEAR,
                position.x,
                position.y,
                position.z,
                false
        );
    }

    private float randomizedPitch(RandomSource random) {
        // Variation only raises the pitch: with pitch 1.8, variation 0.5 and a roll of 0.8 the
        // result is 2.2, which is clamped to 2.0.
        return Mth.clamp(pitch + random.nextFloat() * pitchVariation, 0.0F, 2.0F);
    }
}
