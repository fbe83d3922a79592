/*
 * Gives the debug bolt projectile its client-side feedback: a launch sound on spawn, a backward
 * particle trail while it flies, a one-time impact sound and particle burst, and a wireframe box
 * drawn each frame. An impact can be reported by a data sync that carries the state value or by a
 * snapping motion sync. Both paths call impact, and a per-projectile state object records whether
 * it already played, so one bolt never gets the effects twice.
 */
package com.brabefen.shaolib.debug.projectile.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataValue;
import com.brabefen.shaolib.debug.projectile.DebugProjectiles;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehavior;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehaviors;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileState;

import java.util.List;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Example Shaolib client-side projectile rule set.
 *
 * <p>This class contains only projectile-specific client feedback.</p>
 */
public final class DebugProjectileClient {
    private DebugProjectileClient() {
    }

    /**
     * Binds the debug bolt type to one behavior instance shared by every bolt, so anything that
     * must be kept per projectile goes in the state object instead.
     */
    public static void register() {
        ClientProjectileBehaviors.register(DebugProjectiles.DEBUG_BOLT, new DebugBoltClientBehavior());
    }

    private static final class DebugBoltClientState implements ClientProjectileState {
        /**
         * Set the first time impact plays its effects and never cleared, so each bolt plays its
         * impact feedback at most once.
         */
        private boolean impactPlayed;
    }

    private static final class DebugBoltClientBehavior implements ClientProjectileBehavior<DebugBoltClientState> {
        @Override
        public DebugBoltClientState createState(ClientProjectileContext context, ProjectileInstance projectile) {
            // Each projectile gets a fresh state, so impactPlayed starts false.
            return new DebugBoltClientState();
        }

        @Override
        public void onSpawn(ClientProjectileContext context, ProjectileInstance projectile, DebugBoltClientState state) {
            Vec3 position = projectile.position();
            // Plays on this client only, at volume 0.35 and pitch 1.35; the final false turns off
            // distance delay.
            context.level().playLocalSound(position.x, position.y, position.z, SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 0.35f, 1.35f, false);
        }

        @Override
        public void tick(ClientProjectileContext context, ProjectileInstance projectile, DebugBoltClientState state) {
            // Only a flying bolt runs the default tick and leaves a trail, so the trail stops as
            // soon as a synced state says it left flight.
            if (projectile.get(DebugProjectiles.STATE) == DebugProjectiles.STATE_FLYING) {
                ClientProjectileBehavior.super.tick(context, projectile, state);
                Vec3 position = projectile.position();
                Vec3 velocity = projectile.velocity();
                // Particle velocity is the bolt's velocity reversed and scaled by 0.04, so the
                // trail drifts backward; a velocity of (10, 0, 0) gives (-0.4, 0, 0).
                context.level().addParticle(ParticleTypes.END_ROD, position.x, position.y, position.z, -velocity.x * 0.04, -velocity.y * 0.04, -velocity.z * 0.04);
            }
        }

        @Override
        public void onDataSync(ClientProjectileContext context, ProjectileInstance projectile, DebugBoltClientState clientState, List<ProjectileDataValue> entries) {
            // Syncs that do not include the STATE accessor return early, so unrelated data changes
            // never trigger the impact.
            if (entries.stream().noneMatch(entry -> entry.accessorId() == DebugProjectiles.STATE.id())) {
                return;
            }
            int state = projectile.get(DebugProjectiles.STATE);
            // Only hit and uncertain states play the impact here; other non-flying states play it
            // on a snapping motion sync.
            if (state == DebugProjectiles.STATE_HIT || state == DebugProjectiles.STATE_UNCERTAIN) {
                impact(context, projectile, clientState, state);
            }
        }

        @Override
        public void onMotionSync(ClientProjectileContext context, ProjectileInstance projectile, DebugBoltClientState state, boolean snap) {
            // Any non-flying state on a snap counts as an impact and passes the current state
            // along; impact drops repeats through impactPlayed.
            if (snap && projectile.get(DebugProjectiles.STATE) != DebugProjectiles.STATE_FLYING) {
                impact(context, projectile, state, projectile.get(DebugProjectiles.STATE));
            }
        }

        @Override
        public void render(ClientProjectileRenderContext context, ProjectileInstance projectile, DebugBoltClientState state) {
            // Interpolating by partial ticks makes the box move smoothly between ticks.
            Vec3 position = projectile.interpolatedPosition(context.partialTicks());
            float radius = projectile.get(DebugProjectiles.RADIUS);
            // Builds a cube of half-width RADIUS around the bolt and shifts it by minus the camera
            // position, because line rendering is camera-relative; a radius of 0.25 gives a box
            // 0.5 wide.
            AABB box = new AABB(position.x - radius, position.y - radius, position.z - radius, position.x + radius, position.y + radius, position.z + radius)
                    .move(-context.cameraPosition().x, -context.cameraPosition().y, -context.cameraPosition().z);
            int color = projectile.get(DebugProjectiles.COLOR);
            // COLOR is packed ARGB, and each 8-bit channel is scaled to 0..1, so 0x80FF0000 gives
            // alpha of about 0.50 and pure red.
            float alpha = ((color >>> 24) & 0xFF) / 255.0f;
            float red = ((color >>> 16) & 0xFF) / 255.0f;
            float green = ((color >>> 8) & 0xFF) / 255.0f;
            float blue = (color & 0xFF) / 255.0f;
            VertexConsumer lines = context.bufferSource().getBuffer(RenderType.lines());
            LevelRenderer.renderLineBox(context.poseStack(), lines, box, red, green, blue, alpha);
        }

        private static void impact(ClientProjectileContext context, ProjectileInstance projectile, DebugBoltClientState clientState, int state) {
            // Returns at once for a flying state or an impact that already played, so sound and
            // burst happen once even when both sync paths fire.
            if (state == DebugProjectiles.STATE_FLYING || clientState.impactPlayed) {
                return;
            }
            clientState.impactPlayed = true;
            Vec3 position = projectile.position();
            // An uncertain state plays a low bass note at pitch 0.6, and any other state plays the
            // arrow-hit sound at pitch 1.0, both at volume 0.45.
            context.level().playLocalSound(position.x, position.y, position.z, state == DebugProjectiles.STATE_UNCERTAIN ? SoundEvents.NOTE_BLOCK_BASS.value() : SoundEvents.ARROW_HIT_PLAYER, SoundSource.PLAYERS, 0.45f, state == DebugProjectiles.STATE_UNCERTAIN ? 0.6f : 1.0f, false);
            // Eight particles, smoke for uncertain and crit otherwise, each with a random velocity
            // between -0.04 and 0.04 per axis (nextDouble minus 0.5, times 0.08).
            for (int i = 0; i < 8; i++) {
                double spread = 0.08;
                context.level().addParticle(state == DebugProjectiles.STATE_UNCERTAIN ? ParticleTypes.SMOKE : ParticleTypes.CRIT, position.x, position.y, position.z,
                        (context.level().random.nextDouble() - 0.5) * spread,
                        (context.level().random.nextDouble() - 0.5) * spread,
                        (context.level().random.nextDouble() - 0.5) * spread);
            }
        }
    }
}
