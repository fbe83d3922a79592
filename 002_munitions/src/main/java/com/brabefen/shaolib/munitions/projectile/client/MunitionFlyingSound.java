/*
 * Settings for a looping flight sound, normalized so the falloff radius is at least 1 (it is a
 * divisor, so never zero), volume and pitch variation are never negative, and base pitch stays
 * between 0 and 2.
 */
package com.brabefen.shaolib.munitions.projectile.client;

import java.util.Objects;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

public record MunitionFlyingSound(
        SoundEvent event,
        SoundSource source,
        double radius,
        float volume,
        float basePitch,
        float pitchVariation
) {
    public MunitionFlyingSound {
        event = Objects.requireNonNull(event, "event");
        source = Objects.requireNonNull(source, "source");
        radius = Math.max(1.0, radius);
        volume = Math.max(0.0F, volume);
        basePitch = Mth.clamp(basePitch, 0.0F, 2.0F);
        pitchVariation = Math.max(0.0F, pitchVariation);
    }
}
