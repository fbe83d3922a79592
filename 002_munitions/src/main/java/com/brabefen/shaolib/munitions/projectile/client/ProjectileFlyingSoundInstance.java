/*
 * A looping flight sound that follows a projectile each tick from a point behind it along its
 * velocity. Volume grows with speed and falls with the player's distance inside the radius, and it
 * fades in over 2 ticks. Pitch rises while the projectile heads toward the player and drops while
 * it heads away. A timeout counter grows while the projectile is nearly still, out of range or
 * moving away, and shrinks otherwise. It scales the volume down and finishes the sound at 20;
 * inactivity or a removed player jumps it straight to 20.
 */
package com.brabefen.shaolib.munitions.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class ProjectileFlyingSoundInstance extends AbstractTickableSoundInstance {
    private static final int FADE_IN_TICKS = 2;
    private static final int FADE_OUT_TICKS = 20;

    private final LocalPlayer player;
    private final ProjectileInstance projectile;
    private final MunitionFlyingSound settings;
    private final BooleanSupplier active;
    private final float basePitch;
    private int time;
    private int timeout;
    private boolean done;

    public ProjectileFlyingSoundInstance(
            LocalPlayer player,
            ProjectileInstance projectile,
            MunitionFlyingSound settings,
            BooleanSupplier active,
            RandomSource random
    ) {
        super(settings.event(), settings.source(), random);
        this.player = Objects.requireNonNull(player, "player");
        this.projectile = Objects.requireNonNull(projectile, "projectile");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.active = Objects.requireNonNull(active, "active");
        this.looping = true;
        // Pitch variation is rolled once here; per-tick pitch changes come only from speed and
        // direction.
        this.basePitch = Mth.clamp(settings.basePitch() + random.nextFloat() * settings.pitchVariation(), 0.0F, 2.0F);
        // Sets coordinates before the first play, so the sound never starts at the origin.
        updateSoundPosition();
    }

    @Override
    public void tick() {
        time++;

        if (done || player.isRemoved() || !active.getAsBoolean()) {
            // Setting the timeout to the maximum zeroes the fade factor and finishes the sound on
            // this same tick.
            timeout = FADE_OUT_TICKS;
            volume = 0.0F;
        } else {
            updateFromProjectile();
        }

        // A timeout of 5 keeps 1 - 5/20 = 0.75 of the volume.
        volume *= Mth.clamp(1.0F - timeout / (float) FADE_OUT_TICKS, 0.0F, 1.0F);
        if (timeout >= FADE_OUT_TICKS) {
            finish();
        }
    }

    public void finish() {
        if (!done) {
            done = true;
            stop();
        }
    }

    public boolean isDone() {
        return done;
    }

    private void updateFromProjectile() {
        Vec3 velocity = projectile.velocity();
        double speedSqr = velocity.lengthSqr();
        // Below a speed of 0.01 blocks per tick the sound goes silent and moves toward timing out,
        // without moving its position.
        if (speedSqr < 0.0001) {
            volume = 0.0F;
            timeout++;
            return;
        }

        Vec3 soundPos = updateSoundPosition();
        Vec3 playerDirection = player.position().subtract(projectile.position());
        double playerDirectionSqr = playerDirection.lengthSqr();
        // Cosine between the motion and the direction to the player: 1 when heading straight at
        // the player, -1 when heading straight away.
        double alignment = playerDirectionSqr > 1.0E-6 ? velocity.normalize().dot(playerDirection.normalize()) : 0.0;
        // Full volume needs a speed of 2; a squared speed of 2 gives 0.5.
        float velocityVolume = Mth.clamp((float) speedSqr / 4.0F, 0.0F, 1.0F);
        // With radius 32 and the player 16 blocks from the sound point, intensity is 1 - 256/1024
        // = 0.75.
        double intensity = 1.0 - player.distanceToSqr(soundPos) / settings.radius() / settings.radius();

        // An alignment below -0.5 means the projectile is moving away at more than 120 degrees
        // from the player's direction.
        if (intensity <= 0.0 || alignment < -0.5) {
            timeout++;
        } else if (timeout > 0) {
            timeout--;
        }

        volume = velocityVolume * settings.volume() * Mth.clamp((float) intensity, 0.0F, 1.0F);
        if (time < FADE_IN_TICKS) {
            volume *= time / (float) FADE_IN_TICKS;
        }

        // At speed 5 (squared 25) heading straight at the player, pitch rises by the full 1.0;
        // slower or oblique flight shifts it less.
        float pitchShift = Math.min((float) speedSqr / 25.0F, 1.0F) * (float) alignment;
        pitch = Mth.clamp(basePitch + pitchShift, 0.0F, 2.0F);
    }

    private Vec3 updateSoundPosition() {
        Vec3 position = projectile.position();
        Vec3 velocity = projectile.velocity();
        Vec3 soundPos = position;
        if (velocity.lengthSqr() > 1.0E-6) {
            // The offset behind the projectile equals the squared speed, capped at 100: at speed 3
            // the sound sits 9 blocks back.
            double wakeLength = Math.min(velocity.lengthSqr(), 100.0);
            soundPos = position.subtract(velocity.normalize().scale(wakeLength));
        }
        this.x = (float) soundPos.x;
        this.y = (float) soundPos.y;
        this.z = (float) soundPos.z;
        return soundPos;
    }
}
