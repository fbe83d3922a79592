// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: a sound named by its id.
package net.minecraft.sounds;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = Objects.requireNonNull(location, "location");
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
