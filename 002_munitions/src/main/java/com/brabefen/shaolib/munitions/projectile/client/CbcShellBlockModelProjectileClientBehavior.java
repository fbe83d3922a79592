/*
 * Adapts a CbcShellClientSpec to the effect-aware block-model behavior's hooks. Each sound and
 * flight-particle hook resolves the projectile's munition properties through the resolver and
 * passes them to the matching factory in the spec. The block shown is the spec's block id with the
 * spec's fallback state. The trail-particle, embedded-particle and terminal-tick hooks are fixed
 * to do nothing here. Subclasses are left to supply isFlying and may override the fallback block.
 */
package com.brabefen.shaolib.munitions.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.EffectMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.block.state.BlockState;

public abstract class CbcShellBlockModelProjectileClientBehavior<P extends MunitionProperties & EffectMunitionProperties>
    extends EffectBlockModelProjectileClientBehavior {

    /**
     * Maps a projectile to its properties. Each hook calls it again, and this class caches
     * nothing.
     */
    private final MunitionPropertyResolver<P> propertyResolver;
    private final CbcShellClientSpec<P> clientSpec;

    /**
     * Uses the configured resolver for the given property type.
     */
    protected CbcShellBlockModelProjectileClientBehavior(MunitionPropertyType<P> propertyType, CbcShellClientSpec<P> clientSpec) {
        this(MunitionPropertyResolver.configured(propertyType), clientSpec);
    }

    protected CbcShellBlockModelProjectileClientBehavior(MunitionPropertyResolver<P> propertyResolver, CbcShellClientSpec<P> clientSpec) {
        this.propertyResolver = Objects.requireNonNull(propertyResolver, "propertyResolver");
        this.clientSpec = Objects.requireNonNull(clientSpec, "clientSpec");
    }

    @Override
    protected Optional<MunitionClientSound> spawnSound(
        ClientProjectileContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
        return clientSpec.spawnSound().create(context, projectile, state, properties(projectile));
    }

    @Override
    protected Optional<MunitionClientSound> impactSound(
        ClientProjectileContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
        return clientSpec.impactSound().create(context, projectile, state, properties(projectile));
    }

    @Override
    protected Optional<MunitionFlyingSound> flyingSound(
        ClientProjectileContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
        return clientSpec.flyingSound().create(context, projectile, state, properties(projectile));
    }

    @Override
    protected Optional<ParticleOptions> trailParticle(
        ClientProjectileContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
        // Trail smoke for these shells comes from the spec's flight-particle emitter instead, so
        // returning a particle here as well would double the trail.
        return Optional.empty();
    }

    @Override
    protected void emitFlightParticles(
        ClientProjectileContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
        // By default this is cbcTrailSmoke, which emits nothing when the resolved effects disable
        // trail smoke.
        clientSpec.flightParticles().emit(context, projectile, state, properties(projectile));
    }

    /**
     * Deliberately does nothing: embedded CBC shells emit no particles from this class.
     */
    @Override
    protected void emitEmbeddedParticles(
        ClientProjectileContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
    }

    /**
     * Deliberately does nothing on the terminal tick.
     */
    @Override
    protected void onTerminalTick(
        ClientProjectileContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
    }

    @Override
    protected BlockState blockState(
        ClientProjectileRenderContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
        // The fallback state is computed on every call, even when the registered block is found
        // and the fallback goes unused.
        return CbcMunitionClientEffects.cbcProjectileBlock(
            clientSpec.projectileBlockId(),
            fallbackBlockState(context, projectile, state)
        );
    }

    /**
     * Calls the spec's supplier on each call; subclasses can override it to choose the fallback
     * per projectile or state.
     */
    protected BlockState fallbackBlockState(
        ClientProjectileRenderContext context,
        ProjectileInstance projectile,
        MunitionClientState state
    ) {
        return clientSpec.fallbackBlockState().get();
    }

    protected P properties(ProjectileInstance projectile) {
        return propertyResolver.resolve(projectile);
    }

    /**
     * Convenience for reading only the effect flags; it resolves the full properties each time.
     */
    protected MunitionPropertyComponents.EffectProperties effects(ProjectileInstance projectile) {
        return properties(projectile).effects();
    }
}
