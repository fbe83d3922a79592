// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the particles the mods
// spawn. Particles are only printed here, so these are plain named types.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType CRIT = register("crit");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType FIREWORK = register("firework");
    public static final SimpleParticleType SPLASH = register("splash");
    public static final SimpleParticleType BUBBLE = register("bubble");
    public static final SimpleParticleType SMALL_FLAME = register("small_flame");
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark");
    public static final SimpleParticleType FLAME = register("flame");
    private ParticleTypes() {
    }

    private static SimpleParticleType register(String name) {
        // Builds the type with no override-limiter flag, which Minecraft's SimpleParticleType
        // takes in its constructor.
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, new SimpleParticleType());
    }
}
