/*
 * Drives the client-side sounds and particles of a block-model munition by sorting each tick into
 * one of three states: embedded, flying or terminal (neither). Subclasses must say when the
 * projectile is flying, and may override hooks for the spawn sound, impact sound, flight sound,
 * trail particle and impact signature; every default is empty, so nothing plays unless a hook is
 * overridden. Impact effects are checked from tick, data sync and motion sync. MunitionClientState
 * remembers the last signature played, so a signature plays again only after a different one has
 * played. The looping flight sound is kept in that state and stopped on embedding, on leaving
 * flight and on removal.
 */
package com.brabefen.shaolib.munitions.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueryServices;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataValue;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

/**
 * Base behavior that fixes the per-projectile state type to MunitionClientState, so every subclass
 * shares the sound, terminal-tick and impact bookkeeping below.
 */
public abstract class EffectBlockModelProjectileClientBehavior extends BlockModelProjectileClientBehavior<MunitionClientState> {
    @Override
    public MunitionClientState createState(ClientProjectileContext context, ProjectileInstance projectile) {
        // Each projectile gets its own state, so flight sounds and impact signatures are never
        // shared between projectiles.
        return new MunitionClientState();
    }

    @Override
    public void onSpawn(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // Runs once at spawn, and plays nothing while spawnSound keeps its empty default.
        spawnSound(context, projectile, state)
                .ifPresent(sound -> playSound(context, sound, projectile.position()));
    }

    @Override
    public void tick(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // Embedding is tested before flight, so a projectile that reports both is handled as
        // embedded and loses its flight sound.
        if (isEmbedded(context, projectile, state)) {
            state.stopFlyingSound();
            // The projectile is moved onto its host first, so the impact sound and embedded
            // particles use the updated position.
            followEmbedded(context, projectile);
            triggerImpactEffects(context, projectile, state);
            emitEmbeddedParticles(context, projectile, state);
            return;
        }
        // The superclass tick runs only in this branch, so embedded and terminal projectiles skip
        // it.
        if (isFlying(context, projectile, state)) {
            super.tick(context, projectile, state);
            ensureFlyingSound(context, projectile, state);
            emitFlightParticles(context, projectile, state);
            triggerImpactEffects(context, projectile, state);
            return;
        }

        // The terminal branch counts ticks spent out of flight; markImpactEffectPlayed resets the
        // counter, so three terminal ticks with no new impact give onTerminalTick the values 1, 2
        // and 3.
        state.stopFlyingSound();
        state.incrementTerminalTicks();
        onTerminalTick(context, projectile, state);
        triggerImpactEffects(context, projectile, state);
    }

    @Override
    public void onDataSync(
            ClientProjectileContext context,
            ProjectileInstance projectile,
            MunitionClientState state,
            List<ProjectileDataValue> entries
    ) {
        // Synced data can change the impact signature between ticks, so effects fire as soon as
        // the data arrives; the stored signature keeps the next tick from repeating them.
        triggerImpactEffects(context, projectile, state);
    }

    @Override
    public void onMotionSync(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state, boolean snap) {
        triggerImpactEffects(context, projectile, state);
    }

    @Override
    public void onRemove(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state, String reason) {
        // Removal only ends the looping sound, whatever the reason; an impact effect not yet shown
        // is not played here.
        state.stopFlyingSound();
    }

    protected abstract boolean isFlying(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state);

    /**
     * Defaults to the projectile's own embedded flag; it is also re-read by the flight sound on
     * every sound tick.
     */
    protected boolean isEmbedded(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        return projectile.isEmbedded();
    }

    protected Optional<MunitionClientSound> spawnSound(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        return Optional.empty();
    }

    protected Optional<MunitionClientSound> impactSound(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        return Optional.empty();
    }

    protected Optional<MunitionFlyingSound> flyingSound(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        return Optional.empty();
    }

    protected Optional<ParticleOptions> trailParticle(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        return Optional.empty();
    }

    /**
     * Trail particles move against this vector, so by default they drift backwards from the
     * current motion.
     */
    protected Vec3 trailVelocity(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        return projectile.velocity();
    }

    protected double trailParticleVelocityScale(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        // With velocity (0, 0, 3) and this scale, the trail particle gets velocity (0, 0, -0.06).
        return 0.02;
    }

    protected void emitFlightParticles(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        emitTrailParticle(context, projectile, state);
    }

    /**
     * An empty result means no impact effect yet; any integer works, and effects fire when the
     * value differs from the last one marked in the state.
     */
    protected OptionalInt impactEffectSignature(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        return OptionalInt.empty();
    }

    protected void emitImpactParticles(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
    }

    protected void emitEmbeddedParticles(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
    }

    protected void onTerminalTick(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
    }

    /**
     * Builds a new sound instance on every call, so each impact or spawn sound gets its own
     * randomized pitch.
     */
    protected void playSound(ClientProjectileContext context, MunitionClientSound sound, Vec3 position) {
        context.minecraft().getSoundManager().play(sound.create(context.level(), position));
    }

    /**
     * Starts a flight sound only when none is active; once an earlier instance has faded out and
     * finished, the next flying tick can start a new one.
     */
    private void ensureFlyingSound(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        if (state.hasActiveFlyingSound()) {
            return;
        }

        LocalPlayer player = context.minecraft().player;
        // Without a local player there is no listener for the sound to track, so nothing starts.
        if (player == null) {
            return;
        }

        flyingSound(context, projectile, state).ifPresent(settings -> {
            // The supplier is checked by the sound on each of its ticks, so the sound fades out by
            // itself once the projectile stops flying or embeds, even before the state stops it.
            ProjectileFlyingSoundInstance instance = new ProjectileFlyingSoundInstance(
                    player,
                    projectile,
                    settings,
                    () -> isFlying(context, projectile, state) && !isEmbedded(context, projectile, state),
                    context.level().random
            );
            context.minecraft().getSoundManager().play(instance);
            state.playFlyingSound(instance);
        });
    }

    private void triggerImpactEffects(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        OptionalInt signature = impactEffectSignature(context, projectile, state);
        // Skips when there is no signature or when it equals the last one played, so repeated
        // calls in the same state are no-ops.
        if (signature.isEmpty() || state.hasPlayedImpactEffect(signature.orElseThrow())) {
            return;
        }

        // Marking first also resets the terminal tick counter, so terminal timing restarts from
        // each new impact.
        state.markImpactEffectPlayed(signature.orElseThrow());
        impactSound(context, projectile, state).ifPresent(sound -> playSound(context, sound, projectile.position()));
        emitImpactParticles(context, projectile, state);
    }

    private void emitTrailParticle(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state) {
        Optional<ParticleOptions> particle = trailParticle(context, projectile, state);
        if (particle.isEmpty()) {
            return;
        }

        Vec3 position = projectile.position();
        Vec3 velocity = trailVelocity(context, projectile, state);
        double scale = trailParticleVelocityScale(context, projectile, state);
        // A single particle per flying tick, placed at the projectile's current position.
        context.level().addParticle(
                particle.orElseThrow(),
                position.x,
                position.y,
                position.z,
                -velocity.x * scale,
                -velocity.y * scale,
                -velocity.z * scale
        );
    }

    /**
     * Position and velocity are looked up separately, and an empty result leaves that value as it
     * was.
     */
    private static void followEmbedded(ClientProjectileContext context, ProjectileInstance projectile) {
        projectile.embeddedWorldPosition(context.level(), ProjectileBodyQueryServices.get())
                .ifPresent(projectile::setPosition);
        projectile.embeddedWorldVelocity(context.level(), ProjectileBodyQueryServices.get())
                .ifPresent(projectile::setVelocity);
    }
}
