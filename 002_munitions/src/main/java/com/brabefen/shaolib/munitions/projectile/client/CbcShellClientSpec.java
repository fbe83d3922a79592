/*
 * Describes how one CBC-style shell looks and sounds on the client: a block id with a fallback
 * state, spawn and impact sound factories, a flying-sound factory and a flight-particle emitter.
 * The compact constructor rejects a null for every component. cbc(...) builds the default set: no
 * spawn or impact sound, the CBC flyby sound and trail smoke. The with... methods return a copy
 * with one component replaced and leave the receiver unchanged. Every factory and emitter receives
 * the context, the projectile, the client state and the already-resolved munition properties.
 */
package com.brabefen.shaolib.munitions.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.EffectMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record CbcShellClientSpec<P extends MunitionProperties & EffectMunitionProperties>(
    ResourceLocation projectileBlockId,
    Supplier<BlockState> fallbackBlockState,
    CbcShellClientSpec.ClientSoundFactory<P> spawnSound,
    CbcShellClientSpec.ClientSoundFactory<P> impactSound,
    CbcShellClientSpec.FlyingSoundFactory<P> flyingSound,
    CbcShellClientSpec.FlightParticleEmitter<P> flightParticles
) {

    public CbcShellClientSpec {
        projectileBlockId = Objects.requireNonNull(projectileBlockId, "projectileBlockId");
        fallbackBlockState = Objects.requireNonNull(fallbackBlockState, "fallbackBlockState");
        spawnSound = Objects.requireNonNull(spawnSound, "spawnSound");
        impactSound = Objects.requireNonNull(impactSound, "impactSound");
        flyingSound = Objects.requireNonNull(flyingSound, "flyingSound");
        flightParticles = Objects.requireNonNull(flightParticles, "flightParticles");
    }

    /**
     * Uses an iron block as the fallback when the caller gives none.
     */
    public static <P extends MunitionProperties & EffectMunitionProperties> CbcShellClientSpec<P> cbc(ResourceLocation projectileBlockId) {
        return cbc(projectileBlockId, Blocks.IRON_BLOCK::defaultBlockState);
    }

    public static <P extends MunitionProperties & EffectMunitionProperties> CbcShellClientSpec<P> cbc(ResourceLocation projectileBlockId, Supplier<BlockState> fallbackBlockState
    ) {
        return new CbcShellClientSpec<>(
            projectileBlockId,
            fallbackBlockState,
            ClientSoundFactory.none(),
            ClientSoundFactory.none(),
            cbcFlyingSound(),
            cbcTrailSmoke()
        );
    }

    /**
     * Returns a new spec with only the spawn sound replaced, so specs can be shared as constants
     * and customised per use.
     */
    public CbcShellClientSpec<P> withSpawnSound(ClientSoundFactory<P> spawnSound) {
        return new CbcShellClientSpec<>(
            projectileBlockId,
            fallbackBlockState,
            spawnSound,
            impactSound,
            flyingSound,
            flightParticles
        );
    }

    public CbcShellClientSpec<P> withImpactSound(ClientSoundFactory<P> impactSound) {
        return new CbcShellClientSpec<>(
            projectileBlockId,
            fallbackBlockState,
            spawnSound,
            impactSound,
            flyingSound,
            flightParticles
        );
    }

    public CbcShellClientSpec<P> withFlyingSound(FlyingSoundFactory<P> flyingSound) {
        return new CbcShellClientSpec<>(
            projectileBlockId,
            fallbackBlockState,
            spawnSound,
            impactSound,
            flyingSound,
            flightParticles
        );
    }

    public CbcShellClientSpec<P> withFlightParticles(FlightParticleEmitter<P> flightParticles) {
        return new CbcShellClientSpec<>(
            projectileBlockId,
            fallbackBlockState,
            spawnSound,
            impactSound,
            flyingSound,
            flightParticles
        );
    }

    /**
     * Keeps the current emitter and runs the extra one after it; appending X to a cbc(...) spec
     * emits trail smoke first, then X.
     */
    public CbcShellClientSpec<P> appendFlightParticles(FlightParticleEmitter<P> extraParticles) {
        return withFlightParticles(combine(flightParticles, extraParticles));
    }

    /**
     * Uses only the effect properties, so the flyby sound is present exactly when
     * effects().flybySound() is true.
     */
    public static <P extends MunitionProperties & EffectMunitionProperties> FlyingSoundFactory<P> cbcFlyingSound() {
        return (context, projectile, state, properties) -> CbcMunitionClientEffects.shellFlyingSound(properties.effects());
    }

    /**
     * Emits only when effects().trailSmoke() is true; the check happens in emitTrailSmoke on each
     * call.
     */
    public static <P extends MunitionProperties & EffectMunitionProperties> FlightParticleEmitter<P> cbcTrailSmoke() {
        return (context, projectile, state, properties) -> CbcMunitionClientEffects.emitTrailSmoke(context, projectile, properties.effects());
    }

    /**
     * Nulls are rejected when the emitters are combined, not later when they emit, and the
     * emitters always run in the order first, then second, with the same arguments.
     */
    public static <P extends MunitionProperties & EffectMunitionProperties> FlightParticleEmitter<P> combine(FlightParticleEmitter<P> first, FlightParticleEmitter<P> second) {
        FlightParticleEmitter<P> checkedFirst = Objects.requireNonNull(first, "first");
        FlightParticleEmitter<P> checkedSecond = Objects.requireNonNull(second, "second");
        return (context, projectile, state, properties) -> {
            checkedFirst.emit(context, projectile, state, properties);
            checkedSecond.emit(context, projectile, state, properties);
        };
    }

    @FunctionalInterface
    public interface ClientSoundFactory<P extends MunitionProperties & EffectMunitionProperties> {
        Optional<MunitionClientSound> create(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state,
            P properties
        );

        /**
         * Factory that never produces a sound; cbc(...) uses it for both spawn and impact.
         */
        static <P extends MunitionProperties & EffectMunitionProperties> ClientSoundFactory<P> none() {
            return (context, projectile, state, properties) -> Optional.empty();
        }
    }

    @FunctionalInterface
    public interface FlyingSoundFactory<P extends MunitionProperties & EffectMunitionProperties> {
        Optional<MunitionFlyingSound> create(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state,
            P properties
        );
    }

    @FunctionalInterface
    public interface FlightParticleEmitter<P extends MunitionProperties & EffectMunitionProperties> {
        void emit(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state,
            P properties
        );
    }
}
