/*
 * Describes how an autocannon-type munition looks and sounds on the client: a billboard texture
 * and scale, a tracer thickness with two ARGB colors, a factory for the flyby sound and a per-tick
 * particle emitter. The machineGun and autocannon presets supply ready values, and callers adjust
 * them with the with* copy methods. Each copy method builds a new record through the compact
 * constructor, so its clamps and null checks run again. The sound and particle hooks receive the
 * client context, the projectile, its MunitionClientState and the resolved properties.
 */
package com.brabefen.shaolib.munitions.projectile.autocannon.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.AutocannonMunitionProperties;
import com.brabefen.shaolib.munitions.projectile.client.CbcMunitionClientEffects;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.client.MunitionFlyingSound;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import rbasamoyai.createbigcannons.index.CBCSoundEvents;

public record AutocannonClientSpec<P extends AutocannonMunitionProperties>(
        ResourceLocation billboardTexture,
        float billboardScale,
        float tracerThickness,
        int tracerCoreColor,
        int tracerGlowColor,
        FlyingSoundFactory<P> flyingSound,
        FlightParticleEmitter<P> flightParticles
) {
    /**
     * Shared by both presets; a different texture needs withBillboard.
     */
    public static final ResourceLocation DEFAULT_BILLBOARD_TEXTURE = ResourceLocation.fromNamespaceAndPath("createbigcannons", "textures/entity/shrapnel.png");

    /**
     * Rejects a null texture, sound factory or particle emitter. It clamps the two sizes to a
     * small positive floor instead of rejecting them, so a scale of 0 or -2 becomes 0.01 and a
     * thickness of 0 becomes 0.001. Both colors are stored unchecked.
     */
    public AutocannonClientSpec {
        billboardTexture = Objects.requireNonNull(billboardTexture, "billboardTexture");
        billboardScale = Math.max(0.01f, billboardScale);
        tracerThickness = Math.max(0.001f, tracerThickness);
        flyingSound = Objects.requireNonNull(flyingSound, "flyingSound");
        flightParticles = Objects.requireNonNull(flightParticles, "flightParticles");
    }

    /**
     * Half-block billboard and a tracer half as thick as the autocannon preset's. Its sound
     * factory never returns empty, so every flying round gets a flyby sound once a player exists.
     */
    public static <P extends AutocannonMunitionProperties> AutocannonClientSpec<P> machineGun() {
        return new AutocannonClientSpec<>(
                DEFAULT_BILLBOARD_TEXTURE,
                0.5f,
                0.03125f,
                0xFFFFD800,
                0xFFFF5000,
                (context, projectile, state, properties) -> Optional.of(new MunitionFlyingSound(
                        CBCSoundEvents.MACHINE_GUN_ROUND_FLYBY.getMainEvent(),
                        SoundSource.NEUTRAL,
                        4.0d,
                        0.85f,
                        0.95f,
                        0.2f
                )),
                AutocannonClientSpec::emitTrailSmoke
        );
    }

    /**
     * Differs from machineGun only in billboard scale, tracer thickness, the flyby sound event and
     * the first two numeric sound arguments.
     */
    public static <P extends AutocannonMunitionProperties> AutocannonClientSpec<P> autocannon() {
        return new AutocannonClientSpec<>(
                DEFAULT_BILLBOARD_TEXTURE,
                1.0f,
                0.0625f,
                0xFFFFD800,
                0xFFFF5000,
                (context, projectile, state, properties) -> Optional.of(new MunitionFlyingSound(
                        CBCSoundEvents.AUTOCANNON_ROUND_FLYBY.getMainEvent(),
                        SoundSource.NEUTRAL,
                        6.0d,
                        1.0f,
                        0.95f,
                        0.2f
                )),
                AutocannonClientSpec::emitTrailSmoke
        );
    }

    /**
     * The scale passes through the constructor clamp, so withBillboard(texture, 0f) stores 0.01.
     */
    public AutocannonClientSpec<P> withBillboard(ResourceLocation texture, float scale) {
        return new AutocannonClientSpec<>(texture, scale, tracerThickness, tracerCoreColor, tracerGlowColor, flyingSound, flightParticles);
    }

    public AutocannonClientSpec<P> withTracer(float thickness, int coreColor, int glowColor) {
        return new AutocannonClientSpec<>(billboardTexture, billboardScale, thickness, coreColor, glowColor, flyingSound, flightParticles);
    }

    public AutocannonClientSpec<P> withFlyingSound(FlyingSoundFactory<P> flyingSound) {
        return new AutocannonClientSpec<>(billboardTexture, billboardScale, tracerThickness, tracerCoreColor, tracerGlowColor, flyingSound, flightParticles);
    }

    public AutocannonClientSpec<P> withFlightParticles(FlightParticleEmitter<P> flightParticles) {
        return new AutocannonClientSpec<>(billboardTexture, billboardScale, tracerThickness, tracerCoreColor, tracerGlowColor, flyingSound, flightParticles);
    }

    /**
     * The particle hook shared by both presets. It ignores the client state and hands only the
     * effects section of the resolved properties to the trail-smoke helper.
     */
    private static <P extends AutocannonMunitionProperties> void emitTrailSmoke(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state,
            P properties
    ) {
        CbcMunitionClientEffects.emitTrailSmoke(context, projectile, properties.effects());
    }

    /**
     * An empty result starts no sound on that tick. The behaviour asks again on later ticks for as
     * long as no sound is active.
     */
    @FunctionalInterface
    public interface FlyingSoundFactory<P extends AutocannonMunitionProperties> {
        Optional<MunitionFlyingSound> create(
                ClientProjectileContext context,
                ProjectileInstance projectile,
                MunitionClientState state,
                P properties
        );
    }

    /**
     * Called on every client tick in which the projectile is flying, after its motion has been
     * advanced, so it sees the new position.
     */
    @FunctionalInterface
    public interface FlightParticleEmitter<P extends AutocannonMunitionProperties> {
        void emit(
                ClientProjectileContext context,
                ProjectileInstance projectile,
                MunitionClientState state,
                P properties
        );
    }
}
