/*
 * Client-side handling for all eight test projectile types, through one shared behavior instance.
 * Per-projectile TestClientState records whether the terminal effect has played and how many ticks
 * have passed outside flight. Each tick, embedded projectiles are pinned to their host body's
 * position and velocity. Flying states run the default tick and emit a trail, while other states
 * count terminal ticks. A change to the synced state field, or a snap motion sync, fires the
 * one-shot terminal sound and particles. Rendering draws a colored line box, plus orientation axes
 * for the embed type.
 */
package com.brabefen.shaolib.debug.projectile.test.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.body.ProjectileBodyQueryServices;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataValue;
import com.brabefen.shaolib.api.projectile.render.ProjectileBodyRenderQueryServices;
import com.brabefen.shaolib.debug.projectile.test.TestProjectiles;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehavior;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehaviors;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileState;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class TestProjectileClient {
    private TestProjectileClient() {
    }

    /**
     * One instance can serve every type because all per-projectile data lives in the
     * TestClientState built by createState.
     */
    public static void register() {
        TestClientBehavior behavior = new TestClientBehavior();
        ClientProjectileBehaviors.register(TestProjectiles.TEST_KINETIC, behavior);
        ClientProjectileBehaviors.register(TestProjectiles.TEST_FUZE, behavior);
        ClientProjectileBehaviors.register(TestProjectiles.TEST_GUIDED, behavior);
        ClientProjectileBehaviors.register(TestProjectiles.TEST_EMBED, behavior);
        ClientProjectileBehaviors.register(TestProjectiles.TEST_AP, behavior);
        ClientProjectileBehaviors.register(TestProjectiles.TEST_WATER_BOUNCER, behavior);
        ClientProjectileBehaviors.register(TestProjectiles.TEST_SHRAPNEL_BURST, behavior);
        ClientProjectileBehaviors.register(TestProjectiles.TEST_SHRAPNEL_PELLET, behavior);
    }

    private static final class TestClientState implements ClientProjectileState {
        /**
         * Set on the first terminal effect, so that a data sync and a snap motion sync for the
         * same change do not play it twice.
         */
        private boolean terminalPlayed;
        /**
         * Counts ticks spent outside flying states. terminal resets it to zero when the effect
         * fires, and render uses it to grow the detonated box.
         */
        private int terminalTicks;
    }

    private static final class TestClientBehavior implements ClientProjectileBehavior<TestClientState> {
        @Override
        public TestClientState createState(ClientProjectileContext context, ProjectileInstance projectile) {
            return new TestClientState();
        }

        @Override
        public void onSpawn(ClientProjectileContext context, ProjectileInstance projectile, TestClientState state) {
            Vec3 position = projectile.position();
            context.level().playLocalSound(
                    position.x,
                    position.y,
                    position.z,
                    SoundEvents.ARROW_SHOOT,
                    SoundSource.PLAYERS,
                    0.35F,
                    spawnPitch(projectile),
                    false
            );
        }

        @Override
        public void tick(ClientProjectileContext context, ProjectileInstance projectile, TestClientState state) {
            int projectileState = projectile.get(TestProjectiles.STATE);
            // Either the synced state or the instance's own embedded flag is enough. Embedded
            // projectiles skip both the trail and the terminal tick count.
            if (projectileState == TestProjectiles.STATE_EMBEDDED || projectile.isEmbedded()) {
                followEmbedded(context, projectile);
                anchoredParticles(context, projectile);
                return;
            }
            // The interface's default tick runs only for flying states; every other state only
            // advances terminalTicks.
            if (isFlyingState(projectileState)) {
                ClientProjectileBehavior.super.tick(context, projectile, state);
                trail(context, projectile);
            } else {
                state.terminalTicks++;
            }
        }

        @Override
        public void onDataSync(ClientProjectileContext context, ProjectileInstance projectile, TestClientState state, List<ProjectileDataValue> entries) {
            // Only an entry whose accessor id matches STATE counts; syncs that change only color,
            // radius or trail velocity are ignored.
            boolean stateChanged = entries.stream().anyMatch(entry -> entry.accessorId() == TestProjectiles.STATE.id());
            if (!stateChanged) {
                return;
            }
            terminal(context, projectile, state);
        }

        @Override
        public void onMotionSync(ClientProjectileContext context, ProjectileInstance projectile, TestClientState state, boolean snap) {
            // Snap syncs also try the terminal effect. terminal returns early for flying states or
            // once it has played, so repeated calls are harmless.
            if (snap) {
                terminal(context, projectile, state);
            }
        }

        @Override
        public void onRemove(ClientProjectileContext context, ProjectileInstance projectile, TestClientState state, String reason) {
            // The burst effect needs both the burst type and exactly the "shrapnel_burst" reason;
            // other removals show nothing.
            if (projectile.type() == TestProjectiles.TEST_SHRAPNEL_BURST && "shrapnel_burst".equals(reason)) {
                burstParticles(context, projectile.position());
            }
        }

        @Override
        public void render(ClientProjectileRenderContext context, ProjectileInstance projectile, TestClientState state) {
            Vec3 position = renderPosition(context, projectile);
            float baseRadius = projectile.get(TestProjectiles.RADIUS);
            int projectileState = projectile.get(TestProjectiles.STATE);
            // State 3 grows the box over the terminal ticks
            float radius = projectileState == TestProjectiles.STATE_DETONATED
                    ? baseRadius + Math.min(1.4F, 0.18F * state.terminalTicks)
                    : baseRadius;
            // The box is shifted by the negated camera position, giving camera-relative
            // coordinates like the axes origin in renderAxes. For a detonated projectile, radius
            // grows 0.18 per terminal tick: after 5 ticks it is base + 0.9, and from tick 8 on it
            // is capped at base + 1.4.
            AABB box = new AABB(
                    position.x - radius, position.y - radius, position.z - radius,
                    position.x + radius, position.y + radius, position.z + radius
            ).move(-context.cameraPosition().x, -context.cameraPosition().y, -context.cameraPosition().z);
            int color = projectile.get(TestProjectiles.COLOR);
            // Color is packed as ARGB, with alpha in the top byte. Example: 0x80FF0000 gives alpha
            // 128/255 ≈ 0.502, red 1, green 0 and blue 0.
            float alpha = ((color >>> 24) & 0xFF) / 255.0F;
            float red = ((color >>> 16) & 0xFF) / 255.0F;
            float green = ((color >>> 8) & 0xFF) / 255.0F;
            float blue = (color & 0xFF) / 255.0F;
            // The box and the embed axes are written into the same lines buffer.
            VertexConsumer lines = context.bufferSource().getBuffer(RenderType.lines());
            LevelRenderer.renderLineBox(context.poseStack(), lines, box, red, green, blue, alpha);
            if (projectile.type() == TestProjectiles.TEST_EMBED) {
                renderAxes(context, projectile, lines, position);
            }
        }

        /**
         * Only these five states count as flying; any other value, including unknown ones, is
         * treated as terminal by tick and terminal.
         */
        private static boolean isFlyingState(int projectileState) {
            return projectileState == TestProjectiles.STATE_FLYING
                    || projectileState == TestProjectiles.STATE_BOUNCED
                    || projectileState == TestProjectiles.STATE_RELEASED
                    || projectileState == TestProjectiles.STATE_PENETRATED
                    || projectileState == TestProjectiles.STATE_RICOCHET;
        }

        /**
         * Sets the launch sound pitch by type; types not listed use 1.1.
         */
        private static float spawnPitch(ProjectileInstance projectile) {
            if (projectile.type() == TestProjectiles.TEST_GUIDED) {
                return 1.6F;
            }
            if (projectile.type() == TestProjectiles.TEST_SHRAPNEL_PELLET) {
                return 1.8F;
            }
            if (projectile.type() == TestProjectiles.TEST_AP) {
                return 0.85F;
            }
            return 1.1F;
        }

        /**
         * Embedded projectiles ask the body render query for their position and fall back to plain
         * interpolation when it returns nothing.
         */
        private static Vec3 renderPosition(ClientProjectileRenderContext context, ProjectileInstance projectile) {
            if (!projectile.isEmbedded()) {
                return projectile.interpolatedPosition(context.partialTicks());
            }
            return projectile.embeddedRenderPosition(context.level(), ProjectileBodyRenderQueryServices.get(), context.partialTicks())
                    .orElseGet(() -> projectile.interpolatedPosition(context.partialTicks()));
        }

        private static void followEmbedded(ClientProjectileContext context, ProjectileInstance projectile) {
            // Each value is replaced only when its lookup is present; an empty lookup leaves the
            // instance's last position or velocity unchanged.
            projectile.embeddedWorldPosition(context.level(), ProjectileBodyQueryServices.get()).ifPresent(projectile::setPosition);
            projectile.embeddedWorldVelocity(context.level(), ProjectileBodyQueryServices.get()).ifPresent(projectile::setVelocity);
        }

        private static void trail(ClientProjectileContext context, ProjectileInstance projectile) {
            Vec3 position = projectile.position();
            // The trail is aimed using the synced TRAIL_VELOCITY, not the instance's velocity.
            Vec3 velocity = projectile.get(TestProjectiles.TRAIL_VELOCITY);
            int projectileState = projectile.get(TestProjectiles.STATE);
            ParticleOptions particle = trailParticle(projectile, projectileState);
            // Particles drift backward at 2.5% of the trail velocity, plus 0.02 upward while
            // bounced. Example: (0.44, 0.368, 0) when bounced gives (-0.011, 0.0108, 0).
            context.level().addParticle(
                    particle,
                    position.x,
                    position.y,
                    position.z,
                    -velocity.x * 0.025,
                    -velocity.y * 0.025 + (projectileState == TestProjectiles.STATE_BOUNCED ? 0.02 : 0.0),
                    -velocity.z * 0.025
            );
            // A bounced water bouncer adds an extra splash on even ages, so every second tick.
            if (projectile.type() == TestProjectiles.TEST_WATER_BOUNCER && projectileState == TestProjectiles.STATE_BOUNCED && projectile.ageTicks() % 2 == 0) {
                context.level().addParticle(ParticleTypes.SPLASH, position.x, position.y, position.z, 0.0, 0.02, 0.0);
            }
        }

        /**
         * The particle is chosen by type first, then by state for the AP and water bouncer types;
         * unlisted types use crit.
         */
        private static ParticleOptions trailParticle(ProjectileInstance projectile, int projectileState) {
            if (projectile.type() == TestProjectiles.TEST_GUIDED) {
                return ParticleTypes.END_ROD;
            }
            if (projectile.type() == TestProjectiles.TEST_AP) {
                return projectileState == TestProjectiles.STATE_RICOCHET ? ParticleTypes.FIREWORK : ParticleTypes.CRIT;
            }
            if (projectile.type() == TestProjectiles.TEST_WATER_BOUNCER) {
                return projectileState == TestProjectiles.STATE_BOUNCED ? ParticleTypes.SPLASH : ParticleTypes.BUBBLE;
            }
            if (projectile.type() == TestProjectiles.TEST_SHRAPNEL_PELLET) {
                return ParticleTypes.SMALL_FLAME;
            }
            return ParticleTypes.CRIT;
        }

        private static void anchoredParticles(ClientProjectileContext context, ProjectileInstance projectile) {
            // Sparks appear only on ages divisible by 4, which thins them to one every fourth
            // tick.
            if (projectile.ageTicks() % 4 != 0) {
                return;
            }
            Vec3 position = projectile.position();
            context.level().addParticle(ParticleTypes.ELECTRIC_SPARK, position.x, position.y, position.z, 0.0, 0.0, 0.0);
        }

        private static void renderAxes(ClientProjectileRenderContext context, ProjectileInstance projectile, VertexConsumer lines, Vec3 position) {
            Quaterniond orientation;
            // An embedded projectile with no body orientation draws no axes. A free one falls back
            // to an orientation derived from its velocity.
            if (projectile.isEmbedded()) {
                Optional<Quaterniond> embeddedOrientation = projectile.embeddedRenderOrientation(
                        context.level(),
                        ProjectileBodyRenderQueryServices.get(),
                        context.partialTicks()
                );
                if (embeddedOrientation.isEmpty()) {
                    return;
                }
                orientation = embeddedOrientation.orElseThrow();
            } else {
                orientation = projectile.interpolatedOrientation(context.partialTicks())
                        .orElseGet(() -> orientationFromVelocity(projectile.velocity()));
            }
            // Axes start at the camera-relative position and are 0.65 long: red for local x, green
            // for y and blue for z.
            Vec3 origin = position.subtract(context.cameraPosition());
            double axisLength = 0.65;
            drawAxis(context.poseStack().last(), lines, origin, axis(orientation, 1.0, 0.0, 0.0, axisLength), 1.0F, 0.15F, 0.15F);
            drawAxis(context.poseStack().last(), lines, origin, axis(orientation, 0.0, 1.0, 0.0, axisLength), 0.15F, 1.0F, 0.15F);
            drawAxis(context.poseStack().last(), lines, origin, axis(orientation, 0.0, 0.0, 1.0, axisLength), 0.2F, 0.45F, 1.0F);
        }

        private static Quaterniond orientationFromVelocity(Vec3 velocity) {
            // A near-zero velocity has no direction, so the identity orientation is returned
            // instead of normalizing a zero vector.
            if (velocity.lengthSqr() < 1.0e-8) {
                return new Quaterniond();
            }
            Vec3 direction = velocity.normalize();
            // Rotates local +z onto the flight direction, so the blue axis points along the
            // velocity.
            return new Quaterniond().rotationTo(0.0, 0.0, 1.0, direction.x, direction.y, direction.z);
        }

        private static Vec3 axis(Quaterniond orientation, double x, double y, double z, double scale) {
            // Rotates the unit axis by the orientation, then scales it to the drawn length.
            Vector3d axis = orientation.transform(new Vector3d(x, y, z)).mul(scale);
            return new Vec3(axis.x, axis.y, axis.z);
        }

        private static void drawAxis(PoseStack.Pose pose, VertexConsumer lines, Vec3 origin, Vec3 axis, float red, float green, float blue) {
            Vec3 end = origin.add(axis);
            // Line vertices need a normal, so the axis direction is used, falling back to straight
            // up for a zero-length axis.
            Vec3 normal = axis.lengthSqr() > 1.0e-8 ? axis.normalize() : new Vec3(0.0, 1.0, 0.0);
            lines.addVertex(pose, (float) origin.x, (float) origin.y, (float) origin.z)
                    .setColor(red, green, blue, 1.0F)
                    .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
            lines.addVertex(pose, (float) end.x, (float) end.y, (float) end.z)
                    .setColor(red, green, blue, 1.0F)
                    .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        }

        private static void terminal(ClientProjectileContext context, ProjectileInstance projectile, TestClientState state) {
            int projectileState = projectile.get(TestProjectiles.STATE);
            // Only a non-flying state that has not yet played its effect continues.
            if (isFlyingState(projectileState) || state.terminalPlayed) {
                return;
            }
            state.terminalPlayed = true;
            state.terminalTicks = 0;
            Vec3 position = projectile.position();
            // Detonation plays an explosion and then burstParticles, which adds its own firework
            // sound.
            if (projectileState == TestProjectiles.STATE_DETONATED) {
                context.level().playLocalSound(
                        position.x,
                        position.y,
                        position.z,
                        SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS,
                        0.75F,
                        1.0F,
                        false
                );
                burstParticles(context, position);
                return;
            }
            // An uncertain state gets a low bass note with smoke. Other terminal states get an
            // arrow-hit sound with end-rod particles. Shrapnel pellets play at 0.18 volume.
            context.level().playLocalSound(
                    position.x,
                    position.y,
                    position.z,
                    projectileState == TestProjectiles.STATE_UNCERTAIN
                            ? SoundEvents.NOTE_BLOCK_BASS.value()
                            : SoundEvents.ARROW_HIT_PLAYER,
                    SoundSource.PLAYERS,
                    projectile.type() == TestProjectiles.TEST_SHRAPNEL_PELLET ? 0.18F : 0.45F,
                    projectileState == TestProjectiles.STATE_UNCERTAIN ? 0.6F : 1.2F,
                    false
            );
            // Twelve particles, each with a random velocity between -0.05 and 0.05 on every axis.
            for (int i = 0; i < 12; i++) {
                double spread = 0.1;
                context.level().addParticle(
                        projectileState == TestProjectiles.STATE_UNCERTAIN ? ParticleTypes.SMOKE : ParticleTypes.END_ROD,
                        position.x,
                        position.y,
                        position.z,
                        (context.level().random.nextDouble() - 0.5) * spread,
                        (context.level().random.nextDouble() - 0.5) * spread,
                        (context.level().random.nextDouble() - 0.5) * spread
                );
            }
        }

        private static void burstParticles(ClientProjectileContext context, Vec3 position) {
            context.level().playLocalSound(
                    position.x,
                    position.y,
                    position.z,
                    SoundEvents.FIREWORK_ROCKET_BLAST,
                    SoundSource.PLAYERS,
                    0.6F,
                    1.2F,
                    false
            );
            // 42 particles, where every fourth index (11 of them) is smoke and the rest are flame.
            // Horizontal speeds range over ±0.16, and vertical speed over -0.064 to 0.256 because
            // y subtracts 0.2 instead of 0.5.
            for (int i = 0; i < 42; i++) {
                double spread = 0.32;
                context.level().addParticle(
                        i % 4 == 0 ? ParticleTypes.SMOKE : ParticleTypes.FLAME,
                        position.x,
                        position.y,
                        position.z,
                        (context.level().random.nextDouble() - 0.5) * spread,
                        (context.level().random.nextDouble() - 0.2) * spread,
                        (context.level().random.nextDouble() - 0.5) * spread
                );
            }
        }
    }
}
