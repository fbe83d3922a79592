// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: a particle type that
// is its own options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
