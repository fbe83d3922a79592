// Stand-in for Create Big Cannons' rbasamoyai.createbigcannons.effects.particles.smoke.TrailSmokeParticleData:
// a puff of shell trail smoke lasting lifetime ticks (particles are only printed).
package rbasamoyai.createbigcannons.effects.particles.smoke;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

import rbasamoyai.createbigcannons.CreateBigCannons;

public record TrailSmokeParticleData(int lifetime) implements ParticleOptions {
    public static final ParticleType<TrailSmokeParticleData> TYPE = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
            CreateBigCannons.resource("trail_smoke"), new ParticleType<TrailSmokeParticleData>() {
            });

    @Override
    public ParticleType<?> getType() {
        return TYPE;
    }
}
